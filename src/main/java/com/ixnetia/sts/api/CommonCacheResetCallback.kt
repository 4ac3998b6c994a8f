/*
 * Passes a generic response on as a CommonResult and clears the local cache when the server
 * reports one of the certificate error codes. Code 1 gets no extra check and causes no cache
 * writes. onSuccess wraps its text with rtnCode_network.
 */
package com.ixnetia.sts.api

import android.app.Activity
import com.ixnetia.sts.StsCodeTable
import com.ixnetia.sts.models.CommonResult
import com.ixnetia.sts.util.StsCacheUtil
import org.json.JSONException
import org.json.JSONObject

class CommonCacheResetCallback(private val activity: Activity, private val callback: (CommonResult) -> Unit) :
    ResultListener {
    override fun onSuccess(msg: String) {
        callback.invoke(CommonResult(StsCodeTable.rtnCode_network, msg))
    }

    override fun onFailure(json: String) {
        val commonResult = CommonResult()
        try {
            val jsonObject = JSONObject(json)
            val rtnCode: Int = if (jsonObject.has("rtnCode")) jsonObject.getInt("rtnCode") else StsCodeTable.rtnCode_error
            val rtnMsg = (if (jsonObject.has("rtnMsg")) jsonObject.getString("rtnMsg") else "服务返回参数为空")
            commonResult.resultCode = rtnCode
            commonResult.resultMsg = rtnMsg

            // For example, rtnCode 451 clears the cache and returns rtnCode_cert_not_exist with
            // the reset message. rtnCode 1, or any other value, is passed through with the
            // server's message.
            if (rtnCode == 323 || rtnCode == 392 || rtnCode == 451) {
                StsCacheUtil.clearCache(activity)
                commonResult.resultCode = StsCodeTable.rtnCode_cert_not_exist
                commonResult.resultMsg = "证书异常，已重置，请重新申请证书"
            }
        } catch (e: JSONException) {
            e.printStackTrace()
            CertApi.logError(activity, "JSONException e：" + e.message)
            commonResult.resultCode = StsCodeTable.rtnCode_service
            commonResult.resultMsg = "服务异常"
        }
        callback.invoke(commonResult)
    }
}
