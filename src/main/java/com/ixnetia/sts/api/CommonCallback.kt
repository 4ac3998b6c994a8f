/*
 * Reduces a server reply to a plain CommonResult of code and message, with no cache access and no
 * remapping of codes. onSuccess forwards its message under rtnCode_network, and onFailure parses
 * the JSON body.
 */
package com.ixnetia.sts.api

import android.app.Activity
import com.ixnetia.sts.StsCodeTable
import com.ixnetia.sts.models.CommonResult
import org.json.JSONException
import org.json.JSONObject

class CommonCallback(
    private val callback : (CommonResult)->Unit,
    private val activity: Activity
): ResultListener {
    override fun onSuccess(msg: String) {
        callback(CommonResult(StsCodeTable.rtnCode_network, msg))
    }

    override fun onFailure(json: String) {
        try {
            val rootObject = JSONObject(json)
            // Every parsed code reaches the callback unchanged, including 323, 392 and 451. Only a
            // missing rtnCode becomes rtnCode_error.
            val code = if (rootObject.has("rtnCode")) rootObject.getInt("rtnCode") else StsCodeTable.rtnCode_error
            callback(CommonResult(code,   if (rootObject.has("rtnMsg")) rootObject.getString(
                "rtnMsg"
            ) else "服务返回参数为空"))
        } catch (e: JSONException) {
            e.printStackTrace()
            CertApi.logError(activity, "JSONException e：" + e.message)
            callback(CommonResult(StsCodeTable.rtnCode_service, "服务异常"))

        }
    }
}
