/*
 * Builds a CertDecryptResult from a decrypt response and hands it to the caller's lambda.
 * onSuccess wraps its text with rtnCode_network and empty decrypted data. onFailure parses the
 * JSON body and then may replace the server's code and message with a local one.
 */
package com.ixnetia.sts.api

import android.app.Activity
import android.text.TextUtils
import com.ixnetia.sts.StsCodeTable
import com.ixnetia.sts.models.CertDecryptResult
import com.ixnetia.sts.util.StsCacheUtil
import org.json.JSONException
import org.json.JSONObject

class CertDecryptCallback(private val activity: Activity, private val callback: (CertDecryptResult) -> Unit) :
    ResultListener {
    override fun onSuccess(msg: String) {
        callback.invoke(CertDecryptResult(StsCodeTable.rtnCode_network, msg, ""))
    }

    override fun onFailure(json: String) {
        // One result object is filled step by step and delivered once at the end, whatever path is
        // taken. Later branches therefore overwrite the server's code and message set just below.
        val certDecryptResult = CertDecryptResult()
        try {
            val jsonObject = JSONObject(json)
            val rtnCode: Int = if (jsonObject.has("rtnCode")) jsonObject.getInt("rtnCode") else StsCodeTable.rtnCode_error
            val rtnMsg = (if (jsonObject.has("rtnMsg")) jsonObject.getString("rtnMsg") else "服务返回参数为空")
            certDecryptResult.resultCode = rtnCode
            certDecryptResult.resultMsg = rtnMsg

            // decData is copied even when rtnCode is not 1, so a failure result still carries
            // whatever data the server sent.
            val decryptData = if (jsonObject.has("decData")) jsonObject.getString("decData") else ""
            certDecryptResult.decryptData = decryptData

            if (rtnCode == 1) {
                if (TextUtils.isEmpty(decryptData)) {
                    certDecryptResult.resultCode = StsCodeTable.rtnCode_service_data_empty
                    certDecryptResult.resultMsg = "服务返回数据为空"
                }
            } else if (rtnCode == 323 || rtnCode == 392 || rtnCode == 451) {
                StsCacheUtil.clearCache(activity)
                certDecryptResult.resultCode = StsCodeTable.rtnCode_cert_not_exist
                certDecryptResult.resultMsg = "证书异常，已重置，请重新申请证书"
            }
        } catch (e: JSONException) {
            e.printStackTrace()
            CertApi.logError(activity, "JSONException e：" + e.message)
            certDecryptResult.resultCode = StsCodeTable.rtnCode_service
            certDecryptResult.resultMsg = "服务异常"
        }
        callback.invoke(certDecryptResult)
    }
}
