/*
 * Maps a certificate login response to a CertLoginResult for the caller's lambda. onSuccess only
 * sets rtnCode_network and its text. onFailure parses the JSON body and copies the sign data, sign
 * certificate and token into the result. It then adjusts the code for empty data or certificate
 * error codes and invokes the lambda once. The constructor is internal, so only this module
 * creates instances.
 */
package com.ixnetia.sts.api

import android.app.Activity
import android.text.TextUtils
import com.ixnetia.sts.StsCodeTable
import com.ixnetia.sts.models.CertLoginResult
import com.ixnetia.sts.util.StsCacheUtil
import org.json.JSONException
import org.json.JSONObject

class CertLoginCallback internal constructor(private val activity: Activity, private val callback: (CertLoginResult) -> Unit) :
    ResultListener {
    override fun onSuccess(msg: String) {
        val certLoginResult = CertLoginResult()
        certLoginResult.resultCode = StsCodeTable.rtnCode_network
        certLoginResult.resultMsg = msg
        callback.invoke(certLoginResult)
    }

    override fun onFailure(json: String) {
        val certLoginResult = CertLoginResult()
        try {
            val jsonObject = JSONObject(json)
            val rtnCode: Int = if (jsonObject.has("rtnCode")) jsonObject.getInt("rtnCode") else StsCodeTable.rtnCode_error
            val rtnMsg = (if (jsonObject.has("rtnMsg")) jsonObject.getString("rtnMsg") else "服务返回参数为空")
            certLoginResult.resultCode = rtnCode
            certLoginResult.resultMsg = rtnMsg

            val signData = if (jsonObject.has("signData")) jsonObject.getString("signData") else ""
            val signCert = if (jsonObject.has("signCert")) jsonObject.getString("signCert") else ""
            // The token is read from the key token2.
            val token = if (jsonObject.has("token2")) jsonObject.getString("token2") else ""
            certLoginResult.signData = signData
            certLoginResult.signCert = signCert
            certLoginResult.token = token

            if (rtnCode == 1) {
                // The data-empty result needs both signData and signCert to be empty. For example,
                // empty signData with signCert "abc" keeps code 1.
                if (TextUtils.isEmpty(signData) && TextUtils.isEmpty(signCert)) {
                    certLoginResult.resultCode = StsCodeTable.rtnCode_service_data_empty
                    certLoginResult.resultMsg = "服务返回数据为空"
                }
            } else if (rtnCode == 323 || rtnCode == 392 || rtnCode == 451) {
                StsCacheUtil.clearCache(activity)
                certLoginResult.resultCode = StsCodeTable.rtnCode_cert_not_exist
                certLoginResult.resultMsg = "证书异常，已重置，请重新申请证书"
            }
        } catch (e: JSONException) {
            e.printStackTrace()
            CertApi.logError(activity, "JSONException e：" + e.message)
            certLoginResult.resultCode = StsCodeTable.rtnCode_service
            certLoginResult.resultMsg = "服务异常"
        }
        callback.invoke(certLoginResult)
    }
}
