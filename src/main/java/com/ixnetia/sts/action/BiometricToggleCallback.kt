/*
 * Gates a fingerprint on/off request behind an earlier result. Once a PIN is cached and that
 * result is rtnCode_cert_exist, it checks whether biometrics are available. It rejects a request
 * that matches the stored flag, closes biometrics directly, or initialises the keyboard before
 * opening them. Results reach the caller only through the wrapped callback, and the stored flag is
 * set to the requested value only after the biometric call reports success.
 */
package com.ixnetia.sts.action

import android.app.Activity
import android.text.TextUtils
import com.ixnetia.sts.StsCodeTable
import com.ixnetia.sts.models.CommonResult
import com.ixnetia.sts.util.StsBiometricUtil
import com.ixnetia.sts.util.StsCacheUtil
import com.ixnetia.sts.util.StsKeyboardUtil

/**
 * 描述：指纹开关变更回调
 *
 */
internal class BiometricToggleCallback(val activity: Activity, val callback: (CommonResult) -> Unit, val open: Boolean) :
        (CommonResult) -> Unit {

    override fun invoke(result: CommonResult) {
        // The PIN check runs before the incoming result is read, so a missing PIN yields
        // rtnCode_not_set_pin even when result carries some other code.
        if (TextUtils.isEmpty(StsCacheUtil.getPIN(activity))) {
            callback.invoke(CommonResult(StsCodeTable.rtnCode_not_set_pin, "未设置PIN码"))
            return
        }

        if (result.resultCode == StsCodeTable.rtnCode_cert_exist) {
            // Both flags must be true to change the switch; otherwise the stored flag is forced
            // off and 10305 is returned with the util's message.
            StsBiometricUtil.isBiometricEnable(activity) { isBiometricEnable, reset, msg ->
                if (isBiometricEnable && reset) {
                    val isOpen = StsCacheUtil.getFingerprintFlag(activity)
                    // Example: stored flag true and open true means no biometric call is made and
                    // rtnCode_repeated is returned.
                    if (isOpen == open) {
                        callback.invoke(CommonResult(StsCodeTable.rtnCode_repeated, "状态未更改，传入标识与之前重复"))
                    } else {
                        // Shared by the open and close paths. On failure it resets biometric
                        // status only when the util asks for it, then reports the util's message
                        // under rtnCode_fingerprint_init_failed.
                        val biometricCallback: (Boolean, Boolean, String) -> Unit = { success, resetStatus, msg ->
                            if (success) {
                                StsCacheUtil.setFingerprintFlag(activity, open)
                                callback.invoke(CommonResult(StsCodeTable.rtnCode_success, "成功"))
                            } else {
                                if (resetStatus) StsBiometricUtil.resetBiometricStatus(activity)
                                callback.invoke(CommonResult(StsCodeTable.rtnCode_fingerprint_init_failed, msg))
                            }
                        }
                        if (!open) {
                            StsBiometricUtil.closeBiometric(activity, biometricCallback)
                        } else {
                            // Opening needs a successful keyboard init first; a failed init result
                            // is passed through unchanged and openBiometric is not called.
                            StsKeyboardUtil.init(activity) { initResult ->
                                if (initResult.resultCode == StsCodeTable.rtnCode_success) {
                                    StsBiometricUtil.openBiometric(activity, biometricCallback)
                                } else {
                                    callback.invoke(initResult)
                                }
                            }
                        }
                    }
                } else {
                    StsCacheUtil.setFingerprintFlag(activity, false)
                    callback.invoke(CommonResult(StsCodeTable.rtnCode_fingerprint_init_failed, msg))
                }
            }
        } else {
            // Any result other than rtnCode_cert_exist is forwarded as is.
            callback.invoke(result)
        }
    }
}
