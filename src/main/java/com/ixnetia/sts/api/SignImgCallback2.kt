/*
 * Converts the signature-image reply into a SignImgResult. onSuccess reports its message under
 * rtnCode_network. onFailure parses the reply and takes the image from data.data_base64 on code 1.
 * On codes 323, 392 and 451 it clears the cache and reports rtnCode_cert_not_exist.
 */
package com.ixnetia.sts.api

import android.app.Activity
import com.ixnetia.sts.StsCodeTable
import com.ixnetia.sts.models.SignImgResult
import com.ixnetia.sts.util.StsCacheUtil
import org.json.JSONException
import org.json.JSONObject

class SignImgCallback2(
    private val activity: Activity,
    private val callback: (SignImgResult) -> Unit
)  : ResultListener {
    override fun onSuccess(msg: String) {
        val result = SignImgResult()
        result.resultCode = StsCodeTable.rtnCode_network
        result.resultMsg = msg
        callback(result)
    }

    override fun onFailure(json: String) {
        val result = SignImgResult()
        try {
            val rootObject = JSONObject(json)
            result.resultCode = if (rootObject.has("rtnCode")) rootObject.getInt("rtnCode") else StsCodeTable.rtnCode_error
            result.resultMsg = if (rootObject.has("rtnMsg")) rootObject.getString(
                "rtnMsg"
            ) else "服务返回参数为空"

            if (result.resultCode == 1) {
                // getJSONObject needs data to exist and be an object; otherwise JSONException
                // routes the result to rtnCode_service. For example, {"rtnCode":1} ends as "服务异常"
                // rather than as code 1.
                val dataObject = rootObject.getJSONObject("data")
                // A data object without data_base64 keeps code 1 with an empty signImg.
                result.signImg = if (dataObject.has("data_base64")) dataObject.getString("data_base64") else ""
            } else if (result.resultCode == 323 || result.resultCode == 392 || result.resultCode == 451) {
                StsCacheUtil.clearCache(activity)
                result.resultCode = StsCodeTable.rtnCode_cert_not_exist
                result.resultMsg =  "证书异常，已重置，请重新申请证书"
            }
        } catch (e: JSONException) {
            e.printStackTrace()
            CertApi.logError(activity,  "JSONException e：" + e.message)
            result.resultCode = StsCodeTable.rtnCode_service
            result.resultMsg = "服务异常"

        }

        callback(result)
    }
}
