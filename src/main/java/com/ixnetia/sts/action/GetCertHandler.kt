/*
 * Routes a certificate-existence result to one of three outcomes for certType. A missing
 * certificate opens the download flow with phoneNum and departmentNo. An existing one is read
 * locally through StsFacade. Any other code is returned as a GetCertResult.
 */
package com.ixnetia.sts.action

import android.app.Activity
import com.ixnetia.sts.StsCodeTable
import com.ixnetia.sts.apply.DownloadCertRouter
import com.ixnetia.sts.models.CommonResult
import com.ixnetia.sts.models.GetCertResult

internal class GetCertHandler(private val callback: (GetCertResult) -> Unit,
                              private val activity: Activity,
                              private val certType: Int,
                              private val phoneNum: String,
                              private val departmentNo: String ) :
    (CommonResult) -> Unit {

    override fun invoke(commonResult: CommonResult) {
        when (commonResult.resultCode) {
            // The download router receives the callback, so the router, not this handler, reports
            // the final result on this path.
            StsCodeTable.rtnCode_cert_not_exist -> DownloadCertRouter.openDownloadCert(
                activity,
                phoneNum,
                departmentNo,
                certType,
                callback
            )
            StsCodeTable.rtnCode_cert_exist -> callback.invoke(
                StsFacade.instance.getLocalCert(
                    activity,
                    certType
                )
            )
            else -> callback.invoke(GetCertResult(commonResult.resultCode, commonResult.resultMsg))
        }
    }
}
