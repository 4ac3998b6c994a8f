/*
 * Routes the outcome of a certificate-existence check for a VH holder either to a fresh
 * application through VhCertApplier or straight back to the caller. The caller's own callback is
 * what VhCertApplier is given to report through, so both paths answer the same function.
 */
package com.ixnetia.sts.action

import android.app.Activity
import com.ixnetia.sts.StsCodeTable
import com.ixnetia.sts.apply.VhCertApplier
import com.ixnetia.sts.models.ApplyCertResult
import com.ixnetia.sts.models.CommonResult
import com.ixnetia.sts.models.StsVHInfo
import com.ixnetia.sts.util.StsCacheUtil

/**
 * VH (干系人) certificate variant: 10502 hands off to VhCertApplier, 10503 returns cached
 * certificates, other codes return just the code and message.
 */
internal class ApplyVHCertCallback(
        private val activity: Activity,
        private val stsVHInfo: StsVHInfo,
        private val callback: (ApplyCertResult) -> Unit) : (CommonResult) -> Unit {
    override fun invoke(it: CommonResult) {
        if (it.resultCode == StsCodeTable.rtnCode_cert_not_exist) {
            VhCertApplier.applyCert(activity, stsVHInfo, callback)
        } else {
            // Built fresh on each call, so nothing is shared between invocations of this handler.
            val applyCertResult = ApplyCertResult()
            applyCertResult.resultCode = it.resultCode
            applyCertResult.resultMsg = it.resultMsg
            if (it.resultCode == StsCodeTable.rtnCode_cert_exist) {
                applyCertResult.signCert = StsCacheUtil.getSignCert(activity)
                applyCertResult.enCert = StsCacheUtil.getEncCert(activity)
                applyCertResult.stsCertInfo = StsCacheUtil.getSignCertInfo(activity)
            }
            callback.invoke(applyCertResult)
        }
    }
}
