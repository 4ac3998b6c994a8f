/*
 * Handles a scanned code once a certificate is known to exist: the scanned URL is checked against
 * the cached base URL, then callPreprocess runs for the scan's pn, and on success ScanUtFlow.start
 * takes over with the scan info, the caller's callback and the preprocess result. Every earlier
 * exit reports through the same callback, and the original result is passed through unchanged when
 * no certificate exists.
 */
package com.ixnetia.sts.action

import android.app.Activity
import com.ixnetia.sts.StsCodeTable
import com.ixnetia.sts.apply.ScanUtFlow
import com.ixnetia.sts.models.CommonResult
import com.ixnetia.sts.models.StsScanInfo
import com.ixnetia.sts.util.StsCacheUtil

internal class ScanCertCallback(private val scanInfo: StsScanInfo,
                                private val activity: Activity,
                                private val callback: (CommonResult) -> Unit) : (CommonResult) -> Unit  {
    
    override fun invoke(it: CommonResult) {
        if (it.resultCode == StsCodeTable.rtnCode_cert_exist) {
            // The scanned URL must begin with the cached base URL and a path, otherwise the code is
            // rejected with 10512 before any preprocessing.
            if (!scanInfo.url.startsWith(StsCacheUtil.getBaseUrl(activity) + "/")) {
                callback.invoke(CommonResult(StsCodeTable.rtnCode_qr_code_error, "二维码错误"))
            } else {
                // Reached only when the url starts with the base URL plus a slash; a url equal to
                // the bare base URL fails that test.
                StsFacade.instance.callPreprocess(activity, scanInfo.pn,
                        { preprocessedResult ->
                            if (preprocessedResult.resultCode == StsCodeTable.rtnCode_success) {
                                ScanUtFlow.start(activity,
                                        scanInfo,
                                        callback, preprocessedResult)
                            } else {
                                callback.invoke(CommonResult(preprocessedResult.resultCode,
                                        preprocessedResult.resultMsg))
                            }
                        })
            }
        } else {
            callback.invoke(it)
        }
    }

}
