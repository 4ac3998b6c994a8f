/*
 * Maps a request outcome into one CommonResult that is handed to the callback. onSuccess wraps its
 * message with rtnCode_network. onFailure copies rtnCode and rtnMsg from the JSON body, then
 * overrides both for three specific codes after wiping the cached data.
 */
package com.ixnetia.sts.api

import android.app.Activity

import com.ixnetia.sts.StsCodeTable
import com.ixnetia.sts.models.CommonResult
import com.ixnetia.sts.util.StsCacheUtil

import org.json.JSONException
import org.json.JSONObject

internal class CommonResultCallback2(
    private val activity: Activity,
    private val callback: (CommonResult) -> Unit
) : ResultListener {
    override fun onSuccess(msg: String) {
        val commonResult = CommonResult()
        commonResult.resultCode = StsCodeTable.rtnCode_network
        commonResult.resultMsg = msg
        callback(commonResult)
    }

    override fun onFailure(json: String) {
        val commonResult = CommonResult()
        try {
            val jo = JSONObject(json)
            // A rtnCode that is present but not numeric makes getInt throw, so control jumps to
            // the catch.
            val rtnCode = if (jo.has("rtnCode")) jo.getInt("rtnCode") else StsCodeTable.rtnCode_error
            commonResult.resultCode = rtnCode
            val rtnMsg = if (jo.has("rtnMsg")) jo.getString("rtnMsg") else "服务返回参数为空"
            commonResult.resultMsg = rtnMsg
            // Certificate rejected by the server: reset the local cache
            if (rtnCode == 323 || rtnCode == 392 || rtnCode == 451) {
                // The cache is cleared before the callback runs, so the receiver already sees it
                // empty. For example, rtnCode 392 arrives as rtnCode_cert_not_exist with the fixed
                // message in place of the server's text.
                StsCacheUtil.clearCache(activity)
                commonResult.resultCode = StsCodeTable.rtnCode_cert_not_exist
                commonResult.resultMsg = "证书异常，已重置，请重新申请证书"
            }
        } catch (e: JSONException) {
            e.printStackTrace()
            CertApi.logError(activity, "JSONException e：${e.message}")
            commonResult.resultCode = StsCodeTable.rtnCode_service
            commonResult.resultMsg = "服务异常"
        }
        // This call sits after the try/catch, so it runs once on both paths. A field filled in
        // before an exception is overwritten by the catch.
        callback(commonResult)
    }
}
