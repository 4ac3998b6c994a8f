package com.ixnetia.sts.api

import android.app.Activity
import android.text.TextUtils
import com.ixnetia.sts.models.CertSignResult
import com.ixnetia.sts.models.CommonResult
import com.ixnetia.sts.util.StsCacheUtil
import com.ixnetia.sts.util.StsLogUtil
import org.json.JSONException
import org.json.JSONObject

object CertApi {

    class CertSignCallback(private val activity: Activity, private val listener: (CertSignResult) -> Unit) : ResultListener {
        override fun onSuccess(msg: String) { listener(CertSignResult(10202, msg)) }
        override fun onFailure(json: String) {
            val r = CertSignResult()
            try {
                val jsonObject = JSONObject(json)
                r.resultCode = if (jsonObject.has("rtnCode")) jsonObject.getInt("rtnCode") else 10203
                r.resultMsg = if (jsonObject.has("rtnMsg")) jsonObject.getString("rtnMsg") else "服务返回参数为空"
                r.signData = if (jsonObject.has("signData")) jsonObject.getString("signData") else ""
                r.signCert = if (jsonObject.has("signCert")) jsonObject.getString("signCert") else ""
                r.token = if (jsonObject.has("token2")) jsonObject.getString("token2") else ""
                if (r.resultCode == 1 && TextUtils.isEmpty(r.signData) && TextUtils.isEmpty(r.signCert)) { r.resultCode = 10204; r.resultMsg = "服务返回数据为空" }
                // The server rejected the certificate: reset the local certificate cache
                else if (r.resultCode == 323 || r.resultCode == 392 || r.resultCode == 451) { StsCacheUtil.clearCache(activity); r.resultCode = 10502; r.resultMsg = "证书异常，已重置，请重新申请证书" }
            } catch (e: JSONException) { e.printStackTrace(); StsLogUtil.logE(activity, "JSONException e：${e.message}"); r.resultCode = 10201; r.resultMsg = "服务异常" }
            listener(r)
        }
    }

    class CertApplyCallback(private val activity: Activity, private val listener: (Int, String) -> Unit) : ResultListener {
        override fun onSuccess(msg: String) { listener(10202, msg) }
        override fun onFailure(json: String) {
            try {
                val jsonObject = JSONObject(json)
                val rtnCode = if (jsonObject.has("rtnCode")) jsonObject.getInt("rtnCode") else 10203
                val rtnMsg = if (jsonObject.has("rtnMsg")) jsonObject.getString("rtnMsg") else "服务返回参数为空"
                if (rtnCode == 1) {
                    val uniqueId = if (jsonObject.has("uniqueId")) jsonObject.getString("uniqueId") else ""
                    val encCert = if (jsonObject.has("encCert")) jsonObject.getString("encCert") else ""
                    val encCertInfo = if (jsonObject.has("encCertInfo")) jsonObject.getString("encCertInfo") else ""
                    val encPrivateKey = if (jsonObject.has("encPrivateKey")) jsonObject.getString("encPrivateKey") else ""
                    val signCert = if (jsonObject.has("signCert")) jsonObject.getString("signCert") else ""
                    val signCertInfo = if (jsonObject.has("signCertInfo")) jsonObject.getString("signCertInfo") else ""
                    val signPrivateKey = if (jsonObject.has("signPrivateKey")) jsonObject.getString("signPrivateKey") else ""
                    StsLogUtil.logI(activity, "uniqueId = $uniqueId"); StsLogUtil.logI(activity, "encCert = $encCert")
                    StsLogUtil.logI(activity, "encCertInfo = $encCertInfo"); StsLogUtil.logI(activity, "encPrivateKey = ${if (encPrivateKey.isEmpty()) "" else "******"}")
                    StsLogUtil.logI(activity, "signCert = $signCert"); StsLogUtil.logI(activity, "signCertInfo = $signCertInfo")
                    StsLogUtil.logI(activity, "signPrivateKey = ${if (signPrivateKey.isEmpty()) "" else "******"}")
                    if (anyEmpty(uniqueId, signCert, signCertInfo, signPrivateKey)) { listener(10204, "服务返回数据为空") }
                    else {
                        StsCacheUtil.setEncCert(activity, encCert); StsCacheUtil.setEncCertInfo(activity, encCertInfo)
                        StsCacheUtil.setEncPrivateKey(activity, encPrivateKey); StsCacheUtil.setUniqueId(activity, uniqueId)
                        StsCacheUtil.setSignCert(activity, signCert); StsCacheUtil.setSignCertInfo(activity, signCertInfo)
                        StsCacheUtil.setSignPrivateKey(activity, signPrivateKey); listener(rtnCode, rtnMsg)
                    }
                } else { listener(rtnCode, rtnMsg) }
            } catch (e: JSONException) { e.printStackTrace(); StsLogUtil.logE(activity, "JSONException e：${e.message}"); listener(10201, "服务异常") }
        }
    }

    class CommonResultCallback(private val activity: Activity, private val listener: (CommonResult) -> Unit) : ResultListener {
        override fun onSuccess(msg: String) { listener(CommonResult(10202, msg)) }
        override fun onFailure(json: String) {
            val r = CommonResult()
            try {
                val jsonObject = JSONObject(json)
                r.resultCode = if (jsonObject.has("rtnCode")) jsonObject.getInt("rtnCode") else 10203
                r.resultMsg = if (jsonObject.has("rtnMsg")) jsonObject.getString("rtnMsg") else "服务返回参数为空"
                if (r.resultCode == 1) {
                    val uniqueId = if (jsonObject.has("uniqueId")) jsonObject.getString("uniqueId") else ""
                    val encCert = if (jsonObject.has("encCert")) jsonObject.getString("encCert") else ""
                    val encCertInfo = if (jsonObject.has("encCertInfo")) jsonObject.getString("encCertInfo") else ""
                    val signCert = if (jsonObject.has("signCert")) jsonObject.getString("signCert") else ""
                    val signCertInfo = if (jsonObject.has("signCertInfo")) jsonObject.getString("signCertInfo") else ""
                    val signPrivateKey = if (jsonObject.has("signPrivateKey")) jsonObject.getString("signPrivateKey") else ""
                    StsLogUtil.logI(activity, "uniqueId = $uniqueId"); StsLogUtil.logI(activity, "encCert = $encCert")
                    StsLogUtil.logI(activity, "encCertInfo = $encCertInfo"); StsLogUtil.logI(activity, "signCert = $signCert")
                    StsLogUtil.logI(activity, "signCertInfo = $signCertInfo"); StsLogUtil.logI(activity, "signPrivateKey = ${if (signPrivateKey.isEmpty()) "" else "******"}")
                    if (anyEmpty(uniqueId, signCert, signCertInfo, signPrivateKey)) { r.resultCode = 10204; r.resultMsg = "服务返回数据为空" }
                    else { StsCacheUtil.setEncCert(activity, encCert); StsCacheUtil.setEncCertInfo(activity, encCertInfo); StsCacheUtil.setUniqueId(activity, uniqueId); StsCacheUtil.setSignCert(activity, signCert); StsCacheUtil.setSignCertInfo(activity, signCertInfo); StsCacheUtil.setSignPrivateKey(activity, signPrivateKey) }
                // The server rejected the certificate: reset the local certificate cache
                } else if (r.resultCode == 323 || r.resultCode == 392 || r.resultCode == 451) { StsCacheUtil.clearCache(activity); r.resultCode = 10502; r.resultMsg = "证书异常，已重置，请重新申请证书" }
            } catch (e: JSONException) { e.printStackTrace(); StsLogUtil.logE(activity, "JSONException e：${e.message}"); r.resultCode = 10201; r.resultMsg = "服务异常" }
            listener(r)
        }
    }
}
