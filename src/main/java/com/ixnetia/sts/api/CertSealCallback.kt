/*
 * Converts a seal response into a CertSealResult carrying a token for the caller's lambda.
 * onSuccess only wraps its text with rtnCode_network. onFailure parses the JSON, reads and checks
 * the token, maps the certificate error codes, and then calls the lambda once after the try/catch.
 */
package com.ixnetia.sts.api

import android.app.Activity
import android.text.TextUtils
import com.ixnetia.sts.StsCodeTable
import com.ixnetia.sts.models.CertSealResult
import com.ixnetia.sts.util.StsCacheUtil
import org.json.JSONException
import org.json.JSONObject

class CertSealCallback(private val activity: Activity, private val callback: (CertSealResult) -> Unit) :
    ResultListener {
    override fun onSuccess(msg: String) {
        callback.invoke(CertSealResult(StsCodeTable.rtnCode_network, msg))
    }

    override fun onFailure(json: String) {
        val certSealResult = CertSealResult()
        try {
            val jsonObject = JSONObject(json)
            val rtnCode: Int = if (jsonObject.has("rtnCode")) jsonObject.getInt("rtnCode") else StsCodeTable.rtnCode_error
            val rtnMsg = (if (jsonObject.has("rtnMsg")) jsonObject.getString("rtnMsg") else "服务返回参数为空")
            certSealResult.resultCode = rtnCode
            certSealResult.resultMsg = rtnMsg

            // The token arrives under the key tokens. An absent key yields an empty string, which
            // together with rtnCode 1 becomes rtnCode_service_data_empty.
            val token = if (jsonObject.has("tokens")) jsonObject.getString("tokens") else ""
            certSealResult.token = token

            if (rtnCode == 1) {
                if (TextUtils.isEmpty(token)) {
                    certSealResult.resultCode = StsCodeTable.rtnCode_service_data_empty
                    certSealResult.resultMsg = "服务返回数据为空"
                }
            } else if (rtnCode == 323 || rtnCode == 392 || rtnCode == 451) {
                StsCacheUtil.clearCache(activity)
                certSealResult.resultCode = StsCodeTable.rtnCode_cert_not_exist
                certSealResult.resultMsg = "证书异常，已重置，请重新申请证书"
            }
        } catch (e: JSONException) {
            e.printStackTrace()
            CertApi.logError(activity, "JSONException e：" + e.message)
            // Invalid JSON, or a non-numeric rtnCode, ends here with rtnCode_service. The lambda
            // still runs below.
            certSealResult.resultCode = StsCodeTable.rtnCode_service
            certSealResult.resultMsg = "服务异常"
        }
        callback.invoke(certSealResult)
    }
}
