/*
 * Handles the answer to a certificate-existence check for a user without a PIN. A not-exist code
 * starts CertApplyFlow.preprocess with the user info and the caller's callback; all other codes
 * become an ApplyCertResult that copies code and message.
 */
package com.ixnetia.sts.action

import android.app.Activity
import com.ixnetia.sts.StsCodeTable
import com.ixnetia.sts.apply.CertApplyFlow
import com.ixnetia.sts.models.ApplyCertResult
import com.ixnetia.sts.models.CommonResult
import com.ixnetia.sts.models.StsUserInfo
import com.ixnetia.sts.util.StsCacheUtil

internal class ApplyUserCertCallback(
        private val activity: Activity,
        private val stsUserInfo: StsUserInfo,
        private val callback: (ApplyCertResult) -> Unit) : (CommonResult) -> Unit {
    override fun invoke(it: CommonResult) {
        if (it.resultCode == StsCodeTable.rtnCode_cert_not_exist) {
            CertApplyFlow.preprocess(activity, stsUserInfo, callback)
        } else {
            val applyCertResult = ApplyCertResult()
            applyCertResult.resultCode = it.resultCode
            applyCertResult.resultMsg = it.resultMsg
            // Exists code: fill the result with the signing certificate, encryption certificate
            // and signing-certificate info read from the cache.
            if (it.resultCode == StsCodeTable.rtnCode_cert_exist) {
                applyCertResult.signCert = StsCacheUtil.getSignCert(activity)
                applyCertResult.enCert = StsCacheUtil.getEncCert(activity)
                applyCertResult.stsCertInfo = StsCacheUtil.getSignCertInfo(activity)
            }
            callback.invoke(applyCertResult)
        }
    }
}
