/*
 * Continues a scan. After an rtnCode_cert_exist result it validates the scanned URL against the
 * cached base URL and runs preprocessing for scanInfo.pn. It starts ScanInitFlow with the
 * preprocessed data only when preprocessing succeeds; every other outcome ends in a CommonResult
 * to the caller.
 */
package com.ixnetia.sts.action

import android.app.Activity
import com.ixnetia.sts.StsCodeTable
import com.ixnetia.sts.apply.ScanInitFlow
import com.ixnetia.sts.models.CommonResult
import com.ixnetia.sts.models.PreprocessedResult
import com.ixnetia.sts.models.StsScanInfo
import com.ixnetia.sts.util.StsCacheUtil

/**
 * 描述：扫码回调，校验二维码地址后进行预处理
 *
 */
internal class ScanInfoCallback(val scanInfo: StsScanInfo, val activity: Activity, val callback: (CommonResult) -> Unit) : (CommonResult) -> Unit {

    override fun invoke(result: CommonResult) {
        if (result.resultCode == StsCodeTable.rtnCode_cert_exist) {
            // The scanned URL must begin with the cached base URL and a path, otherwise 10512 is
            // returned and no preprocessing happens.
            if (!scanInfo.url.startsWith(StsCacheUtil.getBaseUrl(activity) + "/")) {
                callback.invoke(CommonResult(StsCodeTable.rtnCode_qr_code_error, "二维码错误"))
                return
            }
            // Reached only when the prefix check passes; a URL exactly equal to the base URL fails
            // that check because the trailing slash is required.
            StsFacade.instance.callPreprocess(activity, scanInfo.pn) { preprocessedResult: PreprocessedResult ->
                if (preprocessedResult.resultCode == StsCodeTable.rtnCode_success) {
                    ScanInitFlow.start(activity, scanInfo, callback, preprocessedResult)
                } else {
                    // A failed preprocess is converted to a CommonResult carrying the same code
                    // and message.
                    callback.invoke(CommonResult(preprocessedResult.resultCode, preprocessedResult.resultMsg))
                }
            }
        } else {
            // Results other than rtnCode_cert_exist skip URL validation entirely.
            callback.invoke(result)
        }
    }
}
