/*
 * Handles the answer to a certificate-existence check keyed by a qcid string. A not-exist code
 * forwards the qcid and the caller's callback to CertApplyManager.preprocess, which then owns the
 * reply; every other code is answered here immediately.
 */
package com.ixnetia.sts.action

import android.app.Activity
import com.ixnetia.sts.StsCodeTable
import com.ixnetia.sts.apply.CertApplyManager
import com.ixnetia.sts.models.ApplyCertResult
import com.ixnetia.sts.models.CommonResult
import com.ixnetia.sts.util.StsCacheUtil

internal class ApplyQcidCertCallback(private val activity: Activity,
                                     private val qcid: String,
                                     private val callback: (ApplyCertResult) -> Unit)
    : (CommonResult) -> Unit {
    override fun invoke(it: CommonResult) {
        if (it.resultCode == StsCodeTable.rtnCode_cert_not_exist) {
            CertApplyManager.preprocess(activity, qcid, callback)
        } else {
            val applyCertResult = ApplyCertResult()
            applyCertResult.resultCode = it.resultCode
            applyCertResult.resultMsg = it.resultMsg
            if (it.resultCode == StsCodeTable.rtnCode_cert_exist) {
                applyCertResult.signCert = StsCacheUtil.getSignCert(activity)
                applyCertResult.enCert = StsCacheUtil.getEncCert(activity)
                applyCertResult.stsCertInfo = StsCacheUtil.getSignCertInfo(activity)
            }
            // The caller is notified here for every code except not-exist, whose notification is
            // left to the preprocess step.
            callback.invoke(applyCertResult)
        }
    }
}
