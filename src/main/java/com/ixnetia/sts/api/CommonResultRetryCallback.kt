/*
 * Adapts a ResultListener into a single CommonResult callback. The parsed keys, the defaults and
 * the cache reset match CommonResultCallback2 line for line, so a change to that mapping has to be
 * repeated here to keep both in step.
 */
package com.ixnetia.sts.api

import android.app.Activity

import com.ixnetia.sts.StsCodeTable
import com.ixnetia.sts.models.CommonResult
import com.ixnetia.sts.util.StsCacheUtil

import org.json.JSONException
import org.json.JSONObject

/**
 * The same mapping as CommonResultCallback2.
 */
internal class CommonResultRetryCallback(
    private val activity: Activity,
    private val callback: (CommonResult) -> Unit
) : ResultListener {
    /**
     * No reply body is parsed here: resultCode becomes rtnCode_network and the raw message becomes
     * resultMsg.
     */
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
            // A non-numeric rtnCode makes getInt throw, and the catch then turns the result into
            // rtnCode_service.
            val rtnCode = if (jo.has("rtnCode")) jo.getInt("rtnCode") else StsCodeTable.rtnCode_error
            commonResult.resultCode = rtnCode
            val rtnMsg = if (jo.has("rtnMsg")) jo.getString("rtnMsg") else "服务返回参数为空"
            commonResult.resultMsg = rtnMsg
            // Certificate rejected by the server: reset the local cache
            if (rtnCode == 323 || rtnCode == 392 || rtnCode == 451) {
                // The wipe comes first and the override second, so whoever receives the callback
                // finds no cached data left.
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
        // Reached after either the try or the catch, so the callback fires exactly once per
        // onFailure.
        callback(commonResult)
    }
}
