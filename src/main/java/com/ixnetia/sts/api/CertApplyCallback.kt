/*
 * Turns a certificate-apply response into a (code, message) pair for the caller's lambda, and on
 * code 1 stores the returned certificate values through StsCacheUtil. onSuccess forwards its text
 * unchanged under StsCodeTable.rtnCode_network, while onFailure parses its text as a JSON object.
 * Every set call is made before the lambda is invoked with code 1.
 */
package com.ixnetia.sts.api

import android.app.Activity
import com.ixnetia.sts.StsCodeTable
import com.ixnetia.sts.util.StsCacheUtil
import org.json.JSONException
import org.json.JSONObject

class CertApplyCallback(private val activity: Activity, private val callback: (Int, String) -> Unit) :
    ResultListener {
    override fun onSuccess(msg: String) {
        callback.invoke(StsCodeTable.rtnCode_network, msg)
    }

    override fun onFailure(json: String) {
        try {
            val jsonObject = JSONObject(json)
            // A missing rtnCode falls back to rtnCode_error. A present but non-numeric value makes
            // getInt throw JSONException, which is handled by the catch below.
            val rtnCode: Int = if (jsonObject.has("rtnCode")) jsonObject.getInt("rtnCode") else StsCodeTable.rtnCode_error
            val rtnMsg = (if (jsonObject.has("rtnMsg")) jsonObject.getString("rtnMsg") else "服务返回参数为空")
            if (rtnCode == 1) {
                // Each absent field becomes an empty string rather than null, so the length logs
                // and the emptiness check below work on any body. For example, a body holding only
                // rtnCode 1 and rtnMsg yields seven empty strings and the data-empty result.
                val uniqueId = if (jsonObject.has("uniqueId")) jsonObject.getString("uniqueId") else ""
                val encCert = if (jsonObject.has("encCert")) jsonObject.getString("encCert") else ""
                val encCertInfo = if (jsonObject.has("encCertInfo")) jsonObject.getString("encCertInfo") else ""
                val encPrivateKey = if (jsonObject.has("encPrivateKey")) jsonObject.getString("encPrivateKey") else ""
                val signCert = if (jsonObject.has("signCert")) jsonObject.getString("signCert") else ""
                val signCertInfo = if (jsonObject.has("signCertInfo")) jsonObject.getString("signCertInfo") else ""
                val signPrivateKey = if (jsonObject.has("signPrivateKey")) jsonObject.getString("signPrivateKey") else ""

                CertApi.logInfo(activity, "uniqueId = $uniqueId")
                CertApi.logInfo(activity, "encCert = $encCert")
                CertApi.logInfo(activity, "encCertInfo = $encCertInfo")
                // private keys are not written to the log, only their length
                CertApi.logInfo(activity, "encPrivateKey length = ${encPrivateKey.length}")
                CertApi.logInfo(activity, "signCert = $signCert")
                CertApi.logInfo(activity, "signCertInfo = $signCertInfo")
                CertApi.logInfo(activity, "signPrivateKey length = ${signPrivateKey.length}")

                // Only uniqueId and the three sign values are passed to the check. Empty enc
                // values still get through and are stored as empty strings. When the check fails,
                // nothing is cached.
                if (CertApi.anyEmpty(uniqueId, signCert, signCertInfo, signPrivateKey)) {
                    callback.invoke(StsCodeTable.rtnCode_service_data_empty, "服务返回数据为空")
                } else {
                    StsCacheUtil.setEncCert(activity, encCert)
                    StsCacheUtil.setEncCertInfo(activity, encCertInfo)
                    StsCacheUtil.setEncPrivateKey(activity, encPrivateKey)
                    StsCacheUtil.setUniqueId(activity, uniqueId)
                    StsCacheUtil.setSignCert(activity, signCert)
                    StsCacheUtil.setSignCertInfo(activity, signCertInfo)
                    StsCacheUtil.setSignPrivateKey(activity, signPrivateKey)
                    // The server's own code (1) and message are returned only after all seven
                    // values have been stored.
                    callback.invoke(rtnCode, rtnMsg)
                }
            } else {
                callback.invoke(rtnCode, rtnMsg)
            }
        } catch (e: JSONException) {
            e.printStackTrace()
            CertApi.logError(activity, "JSONException e：" + e.message)
            // Malformed JSON maps to rtnCode_service. Every getInt and getString call runs before
            // the first set call, so a parse error leaves the cache untouched.
            callback.invoke(StsCodeTable.rtnCode_service, "服务异常")
        }
    }
}
