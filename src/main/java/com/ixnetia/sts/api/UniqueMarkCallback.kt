/*
 * Reads a uniqueMark value from a response and passes code, message and mark to a three-argument
 * lambda. onSuccess and JSON errors both pass an empty mark.
 */
package com.ixnetia.sts.api

import android.app.Activity
import com.ixnetia.sts.StsCodeTable
import org.json.JSONException
import org.json.JSONObject

internal class UniqueMarkCallback(
    private val callback: (Int, String, String) -> Unit,
    private val activity: Activity
) : ResultListener {
    override fun onSuccess(msg: String) {
        callback.invoke(StsCodeTable.rtnCode_network, msg, "")
    }

    override fun onFailure(json: String) {
        try {
            val jsonObject = JSONObject(json)
            val rtnCode: Int = if (jsonObject.has("rtnCode")) jsonObject.getInt("rtnCode") else StsCodeTable.rtnCode_error
            val rtnMsg = (if (jsonObject.has("rtnMsg")) jsonObject.getString("rtnMsg") else "服务返回参数为空")
            // The mark is passed on for any rtnCode and is never checked for emptiness, so an
            // empty mark can arrive together with code 1.
            val uniqueMark = if (jsonObject.has("uniqueMark")) jsonObject.getString("uniqueMark") else ""
            callback.invoke(rtnCode, rtnMsg, uniqueMark)
        } catch (e: JSONException) {
            e.printStackTrace()
            CertApi.logError(activity, "JSONException e：" + e.message)
            callback.invoke(StsCodeTable.rtnCode_service, "服务异常", "")
        }
    }
}
