/*
 * Handles the answer to a certificate-existence check for a user who supplied a PIN. When no
 * certificate exists, the PIN, the biometric flag and the user info go to
 * CertApplyFlow.preprocessWithPin along with the caller's callback; otherwise the result is built
 * here from the incoming code and message.
 */
package com.ixnetia.sts.action

import android.app.Activity
import com.ixnetia.sts.StsCodeTable
import com.ixnetia.sts.apply.CertApplyFlow
import com.ixnetia.sts.models.ApplyCertResult
import com.ixnetia.sts.models.CommonResult
import com.ixnetia.sts.models.StsUserInfo
import com.ixnetia.sts.util.StsCacheUtil

internal class ApplyUserBiometricCertCallback(
        private val activity: Activity,
        private val pin: String,
        private val biometricFlag: Boolean,
        private val stsUserInfo: StsUserInfo,
        private val callback: (ApplyCertResult) -> Unit) : (CommonResult) -> Unit {
    override fun invoke(it: CommonResult) {
        if (it.resultCode == StsCodeTable.rtnCode_cert_not_exist) {
            CertApplyFlow.preprocessWithPin(activity, pin, biometricFlag, stsUserInfo, callback)
        } else {
            val applyCertResult = ApplyCertResult()
            applyCertResult.resultCode = it.resultCode
            applyCertResult.resultMsg = it.resultMsg
            // Certificates are copied from the cache only on the exists code, so other codes leave
            // them at their defaults.
            if (it.resultCode == StsCodeTable.rtnCode_cert_exist) {
                applyCertResult.signCert = StsCacheUtil.getSignCert(activity)
                applyCertResult.enCert = StsCacheUtil.getEncCert(activity)
                applyCertResult.stsCertInfo = StsCacheUtil.getSignCertInfo(activity)
            }
            callback.invoke(applyCertResult)
        }
    }
}
