/*
 * Turns a server reply into a CertEncryptResult and hands it to the callback. onSuccess forwards
 * its message under rtnCode_network. onFailure parses the JSON body, reads rtnCode, rtnMsg and
 * encData, and remaps some codes before it delivers the result.
 */
package com.ixnetia.sts.api

import android.app.Activity
import android.text.TextUtils
import com.ixnetia.sts.StsCodeTable
import com.ixnetia.sts.models.CertEncryptResult
import com.ixnetia.sts.util.StsCacheUtil
import org.json.JSONException
import org.json.JSONObject

class CertEncryptCallback(
    private val activity: Activity,
    private val callback: (CertEncryptResult) -> Unit
)  : ResultListener {
    override fun onSuccess(msg: String) {
        callback(CertEncryptResult(StsCodeTable.rtnCode_network, msg, ""))
    }

    override fun onFailure(json: String) {
        val result = CertEncryptResult()
        try {
            val rootObject =JSONObject(json)
            // A missing rtnCode falls back to rtnCode_error. A rtnCode that is present but not an
            // integer throws JSONException, which the catch below handles.
            result.resultCode = if (rootObject.has("rtnCode")) rootObject.getInt("rtnCode") else StsCodeTable.rtnCode_error
            result.resultMsg = if (rootObject.has("rtnMsg")) rootObject.getString(
                "rtnMsg"
            ) else "服务返回参数为空"

            result.encryptData = if (rootObject.has("encData")) rootObject.getString("encData") else ""
            // Code 1 without encData is downgraded: {"rtnCode":1,"rtnMsg":"ok"} ends as
            // rtnCode_service_data_empty and its message is replaced.
            if (result.resultCode == 1 && TextUtils.isEmpty(result.encryptData)) {
                result.resultCode = StsCodeTable.rtnCode_service_data_empty
                result.resultMsg = "服务返回数据为空"

            } else if (result.resultCode == 323 || result.resultCode == 392 || result.resultCode == 451) {
                // For codes 323, 392 or 451, the cache is cleared before the code is rewritten to
                // rtnCode_cert_not_exist. Any encData already read stays in the result.
                StsCacheUtil.clearCache(activity)
                result.resultCode = StsCodeTable.rtnCode_cert_not_exist
                result.resultMsg =  "证书异常，已重置，请重新申请证书"
            }
        } catch (e: JSONException) {
            e.printStackTrace()
            CertApi.logError(activity,  "JSONException e：" + e.message)
            result.resultCode = StsCodeTable.rtnCode_service
            result.resultMsg =  "服务异常"
        }
        callback(result)
    }
}
