/*
 * Relays a response as a CommonResult with no cache side effects. onSuccess uses rtnCode_network,
 * and onFailure copies rtnCode and rtnMsg from the JSON body. Unlike most sibling callbacks, the
 * constructor takes the lambda before the Activity.
 */
package com.ixnetia.sts.api

import android.app.Activity
import com.ixnetia.sts.StsCodeTable
import com.ixnetia.sts.models.CommonResult
import org.json.JSONException
import org.json.JSONObject

internal class CommonResultCallback(
    private val callback: (CommonResult) -> Unit,
    private val activity: Activity
) : ResultListener {
    override fun onSuccess(msg: String) {
        callback.invoke(CommonResult(StsCodeTable.rtnCode_network, msg))
    }

    override fun onFailure(json: String) {
        try {
            val jsonObject = JSONObject(json)
            val rtnCode: Int = if (jsonObject.has("rtnCode")) jsonObject.getInt("rtnCode") else StsCodeTable.rtnCode_error
            // Missing keys fall back to rtnCode_error and a fixed message, so an empty JSON object
            // {} still produces a result instead of an exception.
            val rtnMsg = (if (jsonObject.has("rtnMsg")) jsonObject.getString("rtnMsg") else "服务返回参数为空")
            callback.invoke(CommonResult(rtnCode, rtnMsg))
        } catch (e: JSONException) {
            e.printStackTrace()
            CertApi.logError(activity, "JSONException e：" + e.message)
            callback.invoke(CommonResult(StsCodeTable.rtnCode_service, "服务异常"))
        }
    }
}
