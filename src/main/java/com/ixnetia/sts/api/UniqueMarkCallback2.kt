/*
 * Reports the uniqueMark reply to a lambda as three plain values, with no result object and no
 * cache access. onSuccess passes its message under rtnCode_network with an empty mark, and
 * onFailure parses the JSON.
 */
package com.ixnetia.sts.api

import android.app.Activity
import com.ixnetia.sts.StsCodeTable
import org.json.JSONException
import org.json.JSONObject

/**
 * 获取服务端返回的uniqueMark
 *
 */
class UniqueMarkCallback2(
    private val callback: (code:Int, msg:String, uniqueMark:String)-> Unit,
    private val activity: Activity
)  : ResultListener {
    override fun onSuccess(msg: String) {
        callback(StsCodeTable.rtnCode_network, msg, "")
    }

    override fun onFailure(json: String) {
        try {
            val rootObject =JSONObject(json)
            val code = if (rootObject.has("rtnCode")) rootObject.getInt("rtnCode") else StsCodeTable.rtnCode_error
            val msg = if (rootObject.has("rtnMsg")) rootObject.getString(
                "rtnMsg"
            ) else "服务返回参数为空"
            // uniqueMark is read for every code and no code is remapped, so an error reply that
            // carries a mark still delivers that mark.
            val uniqMark = if (rootObject.has("uniqueMark")) rootObject.getString("uniqueMark") else ""
            callback(code, msg, uniqMark)
        } catch (e: JSONException){
            e.printStackTrace()
            CertApi.logError(activity, "JSONException e：" + e.message)
            callback(StsCodeTable.rtnCode_service, "服务异常", "")
        }
    }
}
