/*
 * Handles the answer to a certificate-existence check for a company. A not-exist code passes the
 * company info and the caller's callback on to CertApplier, so the final answer comes from there;
 * every other code is answered here at once.
 */
package com.ixnetia.sts.action

import android.app.Activity
import com.ixnetia.sts.StsCodeTable
import com.ixnetia.sts.apply.CertApplier
import com.ixnetia.sts.models.ApplyCertResult
import com.ixnetia.sts.models.CommonResult
import com.ixnetia.sts.models.StsCompanyInfo
import com.ixnetia.sts.util.StsCacheUtil

internal class ApplyCompanyCertCallback(
        private val activity: Activity,
        private val stsCompanyInfo: StsCompanyInfo,
        private val callback: (ApplyCertResult) -> Unit) : (CommonResult) -> Unit {
    override fun invoke(it: CommonResult) {
        if (it.resultCode == StsCodeTable.rtnCode_cert_not_exist) {
            CertApplier.applyCert(activity, stsCompanyInfo, callback)
        } else {
            val applyCertResult = ApplyCertResult()
            applyCertResult.resultCode = it.resultCode
            applyCertResult.resultMsg = it.resultMsg
            // Only the exists code pulls the cached sign and encryption certificates; error codes
            // return code and message alone.
            if (it.resultCode == StsCodeTable.rtnCode_cert_exist) {
                applyCertResult.signCert = StsCacheUtil.getSignCert(activity)
                applyCertResult.enCert = StsCacheUtil.getEncCert(activity)
                applyCertResult.stsCertInfo = StsCacheUtil.getSignCertInfo(activity)
            }
            callback.invoke(applyCertResult)
        }
    }
}
