/*
 * Builds a PKCacheResult from a request outcome, carrying a token from the reply body in addition
 * to the code and message. onFailure applies the same defaults and certificate-code cache reset as
 * the CommonResult callbacks. On every path, it sets the PK cache dialog hint flag to false before
 * invoking the callback.
 */
package com.ixnetia.sts.api

import android.app.Activity

import com.ixnetia.sts.StsCodeTable
import com.ixnetia.sts.models.PKCacheResult
import com.ixnetia.sts.util.StsCacheUtil

import org.json.JSONException
import org.json.JSONObject

internal class PKCacheCallback(
    private val activity: Activity,
    private val callback: (PKCacheResult) -> Unit
) : ResultListener {
    override fun onSuccess(msg: String) {
        // The result is built directly from code and message, so token keeps whatever value
        // PKCacheResult assigns by default.
        callback(PKCacheResult(StsCodeTable.rtnCode_network, msg))
    }

    override fun onFailure(json: String) {
        val pkCacheResult = PKCacheResult()
        try {
            val jo = JSONObject(json)
            val rtnCode = if (jo.has("rtnCode")) jo.getInt("rtnCode") else StsCodeTable.rtnCode_error
            pkCacheResult.resultCode = rtnCode
            val rtnMsg = if (jo.has("rtnMsg")) jo.getString("rtnMsg") else "服务返回参数为空"
            pkCacheResult.resultMsg = rtnMsg
            // A missing token is stored as an empty string. It is kept even when one of the three
            // codes below replaces the code and message.
            val token = if (jo.has("token")) jo.getString("token") else ""
            pkCacheResult.token = token
            // Certificate rejected by the server: reset the local cache
            if (rtnCode == 323 || rtnCode == 392 || rtnCode == 451) {
                StsCacheUtil.clearCache(activity)
                pkCacheResult.resultCode = StsCodeTable.rtnCode_cert_not_exist
                pkCacheResult.resultMsg = "证书异常，已重置，请重新申请证书"
            }
        } catch (e: JSONException) {
            e.printStackTrace()
            CertApi.logError(activity, "JSONException e：${e.message}")
            pkCacheResult.resultCode = StsCodeTable.rtnCode_service
            pkCacheResult.resultMsg = "服务异常"
        }
        // This runs after both the parsed path and the exception path, but onSuccess never reaches
        // it. Only onFailure sets the hint flag to false.
        StsCacheUtil.setPKCacheDialogHintFlag(activity, false)
        callback(pkCacheResult)
    }
}
