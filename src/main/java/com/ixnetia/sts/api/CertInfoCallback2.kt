/*
 * Parses the certificate-info reply and, when the reply holds a full set of certificate fields,
 * writes them into StsCacheUtil before reporting a CommonResult. onSuccess only forwards its
 * message under rtnCode_network. onFailure does the parsing, the cache writes and the code
 * remapping, then calls the callback after the try block or the catch block.
 */
package com.ixnetia.sts.api

import android.app.Activity
import com.ixnetia.sts.StsCodeTable
import com.ixnetia.sts.models.CommonResult
import com.ixnetia.sts.util.StsCacheUtil
import org.json.JSONException
import org.json.JSONObject

/**
 * 向服务端请求获取返回码和证书结果
 */
class CertInfoCallback2(
    private val activity: Activity,
    private val callback: (CommonResult)->Unit
)  : ResultListener {

    override fun onSuccess(msg: String) {
        callback(CommonResult(StsCodeTable.rtnCode_network, msg))
    }

    override fun onFailure(json: String) {
        val result = CommonResult()
        try {
            val rootObject = JSONObject(json)
            result.resultCode = if (rootObject.has("rtnCode")) rootObject.getInt("rtnCode") else StsCodeTable.rtnCode_error
            result.resultMsg = if (rootObject.has("rtnMsg")) rootObject.getString(
                "rtnMsg"
            ) else "服务返回参数为空"
            // Certificate fields are read only for code 1, and each absent field becomes an empty
            // string rather than an error.
            if (result.resultCode == 1) {
                val uniqueId = if (rootObject.has("uniqueId")) rootObject.getString("uniqueId") else ""
                val encCert = if (rootObject.has("encCert")) rootObject.getString("encCert") else ""
                val encCertInfo = if (rootObject.has("encCertInfo")) rootObject.getString("encCertInfo") else ""
                val signCert = if (rootObject.has("signCert")) rootObject.getString("signCert") else ""
                val signCertInfo = if (rootObject.has("signCertInfo")) rootObject.getString("signCertInfo") else ""

                CertApi.logInfo(activity, "uniqueId = $uniqueId")
                CertApi.logInfo(activity, "encCert = $encCert")
                CertApi.logInfo(activity, "encCertInfo = $encCertInfo")
                CertApi.logInfo(activity, "signCert = $signCert")
                CertApi.logInfo(activity, "signCertInfo = $signCertInfo")
                // Only uniqueId, signCert and signCertInfo are passed to CertApi.anyEmpty. encCert
                // and encCertInfo are not part of this check, so they are stored even when they
                // are empty strings.
                if (!CertApi.anyEmpty(uniqueId, signCert, signCertInfo)) {
                    // All five values are written together, and only on this branch. When the
                    // check fails, the cache is left as it was.
                    StsCacheUtil.setEncCert(activity, encCert)
                    StsCacheUtil.setEncCertInfo(activity, encCertInfo)
                    StsCacheUtil.setUniqueId(activity, uniqueId)
                    StsCacheUtil.setSignCert(activity, signCert)
                    StsCacheUtil.setSignCertInfo(activity, signCertInfo)
                } else {
                    // Nothing is cached on this path, and the server's code 1 is replaced so that
                    // the result no longer reports 1.
                    result.resultCode = StsCodeTable.rtnCode_service_data_empty
                    result.resultMsg = "服务返回数据为空"
                }
            } else if (result.resultCode == 323 || result.resultCode == 392 || result.resultCode == 451) {
                // Codes 323, 392 and 451 clear the whole cache and become rtnCode_cert_not_exist
                // with a fixed message.
                StsCacheUtil.clearCache(activity)
                result.resultCode = StsCodeTable.rtnCode_cert_not_exist
                result.resultMsg =  "证书异常，已重置，请重新申请证书"
            }
        } catch (e: JSONException) {
            e.printStackTrace()
            CertApi.logError(activity, "JSONException e：" + e.message)
            // A JSONException comes from text that cannot be parsed or from a wrongly typed field,
            // and it yields rtnCode_service. Every getString call comes before the set calls, so
            // no cache write happens on this path.
            result.resultCode = StsCodeTable.rtnCode_service
            result.resultMsg = "服务异常"
        }
        callback(result)
    }
}
