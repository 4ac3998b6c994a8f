/*
 * Runs one user verification for a request. Face is used when sfi is "1", biometrics when the
 * cached fingerprint flag is set, and the PIN keyboard otherwise. A failure falls down the chain
 * from face to biometrics to keyboard. Success at any step, and any keyboard outcome, ends in the
 * subclass's onResult.
 */
package com.ixnetia.sts.apply

import android.app.Activity
import android.content.Intent
import com.ixnetia.sts.StsCodeTable
import com.ixnetia.sts.models.CommonResult
import com.ixnetia.sts.models.PreprocessedResult
import com.ixnetia.sts.util.StsBiometricUtil
import com.ixnetia.sts.util.StsCacheUtil
import com.ixnetia.sts.util.StsKeyboardUtil
import com.ixnetia.sts.util.StsToastUtil
import com.ixnetia.sts.view.StsFaceAuthActivity

/**
 * 请求验证流程：人脸、生物识别或PIN码键盘
 */
abstract class VerifyFlow {

    abstract fun onResult(activity: Activity, result: CommonResult)

    fun dispatchAuth(activity: Activity, preprocessed: PreprocessedResult) {
        if (preprocessed.sfi == "1") {
            initFaceAuth(activity)
        } else if (StsCacheUtil.getFingerprintFlag(activity)) {
            initBiometric(activity)
        } else {
            initKeyboard(activity)
        }
    }

    private fun initBiometric(activity: Activity) {
        // On failure, needClear first resets the stored biometric status. The message is then
        // shown as a long toast and the keyboard takes over.
        StsBiometricUtil.verifyBiometric(activity) { resultCode, needClear, msg ->
            if (resultCode) {
                onResult(activity, CommonResult(StsCodeTable.rtnCode_success, "成功"))
            } else {
                if (needClear) {
                    StsBiometricUtil.resetBiometricStatus(activity)
                }
                StsToastUtil.showToastLongTime(activity, msg)
                initKeyboard(activity)
            }
        }
    }

    private fun initFaceAuth(activity: Activity) {
        // The callback is a static field on the activity class and is set before launch. A non-1
        // face result goes to biometrics even when the fingerprint flag is off.
        StsFaceAuthActivity.callback = {
            if (it.resultCode == 1) {
                onResult(activity, it)
            } else {
                initBiometric(activity)
            }
        }
        activity.startActivity(Intent(activity, StsFaceAuthActivity::class.java))
    }

    /**
     * The keyboard result is passed on whatever its code, so a failed PIN entry also reaches
     * onResult.
     */
    private fun initKeyboard(activity: Activity) {
        StsKeyboardUtil.init(
            activity = activity,
            callback = {
                onResult(activity, it)
            }
        )
    }

}
