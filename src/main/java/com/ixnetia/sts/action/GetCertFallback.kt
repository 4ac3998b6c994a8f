/*
 * Returns the local certificate of certType when a prior check reports rtnCode_cert_exist.
 * Otherwise it turns that result into a GetCertResult with the same code and message. Unlike
 * GetCertHandler, it starts no download when the certificate is missing.
 */
package com.ixnetia.sts.action

import android.app.Activity
import com.ixnetia.sts.StsCodeTable
import com.ixnetia.sts.models.CommonResult
import com.ixnetia.sts.models.GetCertResult

internal class GetCertFallback(private val callback: (GetCertResult) -> Unit,
                               private val activity: Activity,
                               private val certType: Int): (CommonResult) -> Unit {

    override fun invoke(commonResult: CommonResult) {
        if (commonResult.resultCode == StsCodeTable.rtnCode_cert_exist) {
            callback.invoke(
                StsFacade.instance.getLocalCert(
                    activity,
                    certType
                )
            )
        } else {
            callback.invoke(GetCertResult(commonResult.resultCode, commonResult.resultMsg))
        }
    }
}
