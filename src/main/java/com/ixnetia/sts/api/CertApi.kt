/*
 * Wraps the certificate service's HTTP endpoints. Each request method takes a URL, usually from
 * ServiceUrls, and passes the caller's parameter map to HttpRequester.post together with a
 * ResultListener that turns the reply into a code and message for the caller's lambda.
 * HttpRequester delivers the server's reply body through onFailure and local or connection errors
 * through onSuccess. For that reason the listeners shown here parse JSON only in onFailure and
 * pass onSuccess text through under rtnCode_network. Successful certificate application and update
 * replies write the returned certificates and keys into StsCacheUtil, and codes 323, 392 and 451
 * on some endpoints clear that cache instead.
 */
package com.ixnetia.sts.api

import android.app.Activity
import android.text.TextUtils
import com.ixnetia.sts.StsCodeTable
import com.ixnetia.sts.models.CertDecryptResult
import com.ixnetia.sts.models.CertEncryptResult
import com.ixnetia.sts.models.CertLoginResult
import com.ixnetia.sts.models.CertSealResult
import com.ixnetia.sts.models.CertSignResult
import com.ixnetia.sts.models.CommonResult
import com.ixnetia.sts.models.GetDepartmentNoResult
import com.ixnetia.sts.models.GetQRCodeResult
import com.ixnetia.sts.models.PKCacheResult
import com.ixnetia.sts.models.PreprocessedResult
import com.ixnetia.sts.models.SignImgResult
import com.ixnetia.sts.util.StsCacheUtil
import com.ixnetia.sts.util.StsLogUtil
import java.util.HashMap
import org.json.JSONException
import org.json.JSONObject

/**
 * Each request posts the given map to an endpoint from ServiceUrls. A callback object turns the
 * server reply into a result code and message for the caller. Most callback classes are defined
 * elsewhere. The inline listeners below show the shared convention: 10202 means onSuccess carried
 * a raw message, 10203 means the reply had no rtnCode, 10201 means the reply was not valid JSON,
 * and rtnCode 1 is the server's own success code.
 */
object CertApi {
    /**
     * Every request method hands the caller's map to HttpRequester.post, which removes secret_key
     * from it and adds signature on its background thread. After the call returns, the caller's
     * map can therefore change underneath it.
     */
    fun requestCheckCert(activity: Activity, data: HashMap<String, String>, callback: (CommonResult) -> Unit) {
        val url = ServiceUrls.getCheckCertUrl(activity)
        HttpRequester.post(activity, data, url, CertStoreCallback(activity, callback))
    }

    fun requestCertPasswordResetResult(activity: Activity, data: HashMap<String, String>, callback: (Int, String) -> Unit) {
        val url = ServiceUrls.getCertPasswordResetResultUrl(activity)
        HttpRequester.post(activity, data, url, ApplyStatusCallback(activity, callback))
    }

    /**
     * Takes the same parameters and gives the same callback shape as
     * requestCertPasswordResetResult, but posts to a different URL with ReviewStatusCallback as
     * the handler, so the two calls cannot be swapped.
     */
    fun requestCertPasswordResetResult2(activity: Activity, data: HashMap<String, String>, callback: (Int, String) -> Unit) {
        val url = ServiceUrls.getCertPasswordResetResult2Url(activity)
        HttpRequester.post(activity, data, url, ReviewStatusCallback(activity, callback))
    }

    fun requestCertEncrypt(activity: Activity, data: HashMap<String, String>, callback: (CertEncryptResult) -> Unit) {
        val url = ServiceUrls.getCertEncryptUrl(activity)
        HttpRequester.post(activity, data, url, CertEncryptCallback(activity, callback))
    }

    // 人脸识别
    fun requestFaceVerify(activity: Activity, data: HashMap<String, String>, callback: (CommonResult) -> Unit) {
        val url = ServiceUrls.getFaceVerifyUrl(activity)
        HttpRequester.post(activity, data, url, CommonCallback(callback, activity))
    }

    // 获取部门号
    fun requestDepartmentNo(activity: Activity, data: HashMap<String, String>, callback: (GetDepartmentNoResult) -> Unit) {
        val url = ServiceUrls.getDeptInfoUrl(activity)
        HttpRequester.post(activity, data, url, DepartmentNoCallback(callback, activity))
    }

    // 获取二维码
    fun requestQrCode(activity: Activity, data: HashMap<String, String>, callback: (GetQRCodeResult) -> Unit) {
        val url = ServiceUrls.getQrcodeUrl(activity)
        HttpRequester.post(activity, data, url, QRCodeCallback(activity, callback))
    }

    // 延期
    fun requestCertPostpone(activity: Activity, data: HashMap<String, String>, callback: (CommonResult) -> Unit) {
        val url = ServiceUrls.getCertPostponeUrl(activity)
        HttpRequester.post(activity, data, url, CertInfoCallback2(activity, callback))
    }

    // 获取服务端参数
    fun requestPreprocess(activity: Activity, data: HashMap<String, String>, callback: (PreprocessedResult) -> Unit) {
        val url = ServiceUrls.getConfigInfoUrl(activity)
        HttpRequester.post(activity, data, url, PreprocessedCallback(activity, callback))
    }

    // 缓存私钥
    fun requestPkCache(activity: Activity, data: HashMap<String, String>, callback: (PKCacheResult) -> Unit) {
        val url = ServiceUrls.getCachePriKeyUrl(activity)
        HttpRequester.post(activity, data, url, PKCacheCallback(activity, callback))
    }

    // 获取签名
    fun requestCertSign(activity: Activity, data: HashMap<String, String>, callback: (CertSignResult) -> Unit) {
        val url = ServiceUrls.getCertSignUrl(activity)
        HttpRequester.post(activity, data, url, CertSignCallback(activity, callback))
    }

    /**
     * CommonResultCallback3, below, handles the reply. A caller that receives code 1 knows the
     * certificate set in StsCacheUtil was rewritten, because a reply missing a required field
     * arrives as rtnCode_service_data_empty instead.
     */
    fun requestCertUpdate(activity: Activity, data: HashMap<String, String>, callback: (CommonResult) -> Unit) {
        val url = ServiceUrls.getCertUpdateUrl(activity)
        HttpRequester.post(activity, data, url, CommonResultCallback3(activity, callback))
    }

    // 获取签名图
    fun requestSignImg(activity: Activity, data: HashMap<String, String>, callback: (SignImgResult) -> Unit) {
        // The SignImgResult is not filled from the reply's image: on rtnCode 1, signImg echoes the
        // data_base64 entry of the map the caller sent.
        val url = ServiceUrls.getCertSignRecCertAndPicOrSignUrl(activity)
        HttpRequester.post(activity, data, url, object : ResultListener {
            // Reached with HttpRequester's local messages, such as no network, a non-200 status or
            // an I/O error. These are reported under rtnCode_network with the text unchanged.
            override fun onSuccess(msg: String) {
                val result = SignImgResult()
                result.resultCode = StsCodeTable.rtnCode_network
                result.resultMsg = msg
                callback.invoke(result)
            }
            // The server's reply body arrives here. A missing rtnCode falls back to rtnCode_error
            // and a missing rtnMsg to a fixed message, so both fields are set before any code
            // check.
            override fun onFailure(errorMsg: String) {
                val result = SignImgResult()
                try {
                    // Throws JSONException when the body is not a JSON object or when rtnCode is
                    // not a number. Either case goes to the catch below and becomes
                    // rtnCode_service.
                    val json = JSONObject(errorMsg)
                    result.resultCode = if (json.has("rtnCode")) {
                        json.getInt("rtnCode")
                    } else {
                        StsCodeTable.rtnCode_error
                    }
                    result.resultMsg = if (json.has("rtnMsg")) {
                        json.getString("rtnMsg")
                    } else {
                        "服务返回参数为空"
                    }
                    if (result.resultCode == 1) {
                        // data is the map this method received. By now HttpRequester has removed
                        // secret_key and added signature, but it leaves data_base64 in place. If
                        // the caller never sent data_base64, signImg is an empty string.
                        result.signImg = data["data_base64"] ?: ""
                    } else if (result.resultCode == 323 || result.resultCode == 392 || result.resultCode == 451) {
                        // 这些返回码表示证书异常，清空本地证书缓存
                        StsCacheUtil.clearCache(activity)
                        // Example: the reply {"rtnCode":392,"rtnMsg":"x"} clears the cache first
                        // and then replaces both code and message, so the server's own rtnMsg is
                        // dropped.
                        result.resultCode = StsCodeTable.rtnCode_cert_not_exist
                        result.resultMsg = "证书异常，已重置，请重新申请证书"
                    }
                } catch (e: JSONException) {
                    e.printStackTrace()
                    logError(activity, "JSONException e：" + e.message)
                    result.resultCode = StsCodeTable.rtnCode_service
                    result.resultMsg = "服务异常"
                }
                // Runs after both the parsed path and the JSONException path, so each reply yields
                // exactly one callback.
                callback.invoke(result)
            }
        })
    }

    /**
     * This does the same as requestSignImg: on success signImg is the map's data_base64 entry,
     * and rtnMsg is passed through unchanged.
     */
    fun requestSignImgWithMap(activity: Activity, data: HashMap<String, String>, callback: (SignImgResult) -> Unit) {
        val url = ServiceUrls.getCertSignRecCertAndPicOrSignUrl(activity)
        HttpRequester.post(activity, data, url, object : ResultListener {
            override fun onSuccess(msg: String) {
                val result = SignImgResult()
                result.resultCode = StsCodeTable.rtnCode_network
                result.resultMsg = msg
                callback.invoke(result)
            }
            override fun onFailure(errorMsg: String) {
                val result = SignImgResult()
                try {
                    val json = JSONObject(errorMsg)
                    result.resultCode = if (json.has("rtnCode")) {
                        json.getInt("rtnCode")
                    } else {
                        StsCodeTable.rtnCode_error
                    }
                    result.resultMsg = if (json.has("rtnMsg")) {
                        json.getString("rtnMsg")
                    } else {
                        "服务返回参数为空"
                    }
                    if (result.resultCode == 1) {
                        // Same echo of data_base64 as in requestSignImg. The two methods post to
                        // the same URL with the same reply handling.
                        result.signImg = data["data_base64"] ?: ""
                    } else if (result.resultCode == 323 || result.resultCode == 392 || result.resultCode == 451) {
                        // 这些返回码表示证书异常，清空本地证书缓存
                        StsCacheUtil.clearCache(activity)
                        result.resultCode = StsCodeTable.rtnCode_cert_not_exist
                        result.resultMsg = "证书异常，已重置，请重新申请证书"
                    }
                } catch (e: JSONException) {
                    e.printStackTrace()
                    logError(activity, "JSONException e：" + e.message)
                    result.resultCode = StsCodeTable.rtnCode_service
                    result.resultMsg = "服务异常"
                }
                callback.invoke(result)
            }
        })
    }

    // 发送短信
    fun requestSmsSend(activity: Activity, data: HashMap<String, String>, callback: (CommonResult) -> Unit) {
        val url = ServiceUrls.getSmsSendUrl(activity)
        HttpRequester.post(activity, data, url, CommonResultCallback(callback, activity))
    }

    // 核验
    fun requestCertVerify(activity: Activity, data: HashMap<String, String>, callback: (CommonResult) -> Unit) {
        val url = ServiceUrls.getCertVerifyUrl(activity)
        HttpRequester.post(activity, data, url, CommonCacheResetCallback(activity, callback))
    }

    /**
     * Internal so the listeners in this file can log through StsLogUtil with the activity as
     * context. Text goes to logI as given, so a caller logging key material has to mask it first,
     * as CertApplyCallback2 does.
     */
    internal fun logInfo(activity: Activity, info: String?) {
        StsLogUtil.logI(activity, info)
    }

    // 修改口令
    fun requestCertPasswordReset(activity: Activity, data: HashMap<String, String>, callback: (Int, String) -> Unit) {
        val url = ServiceUrls.getCertPasswordResetUrl(activity)
        HttpRequester.post(activity, data, url, ResetApplyCallback(activity, callback))
    }

    // 证书解密
    fun requestCertDecrypt(activity: Activity, data: HashMap<String, String>, callback: (CertDecryptResult) -> Unit) {
        val url = ServiceUrls.getCertDecryptUrl(activity)
        HttpRequester.post(activity, data, url, CertDecryptCallback(activity, callback))
    }

    // 获取签名图
    fun requestCertAndPicOrSign(activity: Activity, data: HashMap<String, String>, callback: (SignImgResult) -> Unit) {
        // Posts to getCertAndPicOrSignUrl, a different endpoint from requestSignImg's
        // getCertSignRecCertAndPicOrSignUrl, and lets SignImgCallback2 build the SignImgResult.
        val url = ServiceUrls.getCertAndPicOrSignUrl(activity)
        HttpRequester.post(activity, data, url, SignImgCallback2(activity, callback))
    }

    /**
     * CertApplyCallback2, below, parses the reply. A successful reply here therefore stores a full
     * certificate set in StsCacheUtil, just as certificate application does.
     */
    fun requestUntiePhone(activity: Activity, data: HashMap<String, String>, callback: (Int, String) -> Unit) {
        val url = ServiceUrls.getUntiePhoneUrl(activity)
        HttpRequester.post(activity, data, url, CertApplyCallback2(activity, callback))
    }

    /**
     * Used by the inline listeners' JSONException handlers. The nested callback classes call
     * StsLogUtil.logE directly instead, to the same effect.
     */
    internal fun logError(activity: Activity, info: String?) {
        StsLogUtil.logE(activity, info)
    }

    fun requestCertDown(activity: Activity, data: HashMap<String, String>, callback: (Int, String) -> Unit) {
        val url = ServiceUrls.getCertDownUrl(activity)
        HttpRequester.post(activity, data, url, CertApplyCallback(activity, callback))
    }

    fun requestPoliceVerify(activity: Activity, data: HashMap<String, String>, callback: (Int, String, String) -> Unit) {
        val url = ServiceUrls.getPoliceVerifyUrl(activity)
        HttpRequester.post(activity, data, url, UniqueMarkCallback2(callback, activity))
    }

    // 证书申请
    fun requestCertApply(activity: Activity, data: HashMap<String, String>, callback: (Int, String) -> Unit) {
        // The application reply is parsed inline and, on success, written into StsCacheUtil.
        // HttpRequester uses its longer 60-second read timeout for any URL containing certApply.
        val url = ServiceUrls.getCertApplyUrl(activity)
        HttpRequester.post(activity, data, url, object : ResultListener {
            override fun onSuccess(msg: String) {
                callback.invoke(StsCodeTable.rtnCode_network, msg)
            }
            // Only a reply with rtnCode 1 touches the cache. Any other code goes to the caller
            // with its message, and nothing is stored or cleared.
            override fun onFailure(errorMsg: String) {
                try {
                    val json = JSONObject(errorMsg)
                    val resultCode = if (json.has("rtnCode")) {
                        json.getInt("rtnCode")
                    } else {
                        StsCodeTable.rtnCode_error
                    }
                    val resultMsg = if (json.has("rtnMsg")) {
                        json.getString("rtnMsg")
                    } else {
                        "服务返回参数为空"
                    }
                    // Each certificate field defaults to an empty string when absent, so the check
                    // below sees missing and empty fields alike.
                    if (resultCode == 1) {
                        var uniqueId = ""
                        if (json.has("uniqueId")) {
                            uniqueId = json.getString("uniqueId")
                        }
                        var encCert = ""
                        if (json.has("encCert")) {
                            encCert = json.getString("encCert")
                        }
                        var encCertInfo = ""
                        if (json.has("encCertInfo")) {
                            encCertInfo = json.getString("encCertInfo")
                        }
                        var encPrivateKey = ""
                        if (json.has("encPrivateKey")) {
                            encPrivateKey = json.getString("encPrivateKey")
                        }
                        var signCert = ""
                        if (json.has("signCert")) {
                            signCert = json.getString("signCert")
                        }
                        var signCertInfo = ""
                        if (json.has("signCertInfo")) {
                            signCertInfo = json.getString("signCertInfo")
                        }
                        var signPrivateKey = ""
                        if (json.has("signPrivateKey")) {
                            signPrivateKey = json.getString("signPrivateKey")
                        }

                        // Only identifiers and certificates are logged here. Neither private key
                        // is written to the log.
                        logInfo(activity, "uniqueId = $uniqueId")
                        logInfo(activity, "encCert = $encCert")
                        logInfo(activity, "encCertInfo = $encCertInfo")
                        logInfo(activity, "signCert = $signCert")
                        logInfo(activity, "signCertInfo = $signCertInfo")

                        // uniqueId, signCert, signCertInfo and signPrivateKey are required, while
                        // the three enc fields may be empty. Example: a reply lacking
                        // signPrivateKey yields rtnCode_service_data_empty and leaves the earlier
                        // cache untouched.
                        if (anyEmpty(uniqueId, signCert, signCertInfo, signPrivateKey)) {
                            callback.invoke(StsCodeTable.rtnCode_service_data_empty, "服务返回数据为空")
                        } else {
                            // All seven setters run before the callback, so the caller sees code 1
                            // only once the whole set is stored. An empty encCert in the reply
                            // overwrites any cached one.
                            StsCacheUtil.setEncCert(activity, encCert)
                            StsCacheUtil.setEncCertInfo(activity, encCertInfo)
                            StsCacheUtil.setEncPrivateKey(activity, encPrivateKey)
                            StsCacheUtil.setUniqueId(activity, uniqueId)
                            StsCacheUtil.setSignCert(activity, signCert)
                            StsCacheUtil.setSignCertInfo(activity, signCertInfo)
                            StsCacheUtil.setSignPrivateKey(activity, signPrivateKey)
                            callback.invoke(resultCode, resultMsg)
                        }
                    } else {
                        callback.invoke(resultCode, resultMsg)
                    }
                } catch (e: JSONException) {
                    e.printStackTrace()
                    logError(activity, "JSONException e：" + e.message)
                    // Also reached when rtnCode is present but not a number, because getInt throws
                    // JSONException in that case.
                    callback.invoke(StsCodeTable.rtnCode_service, "服务异常")
                }
            }
        })
    }

    fun requestEntAndBankVerify(activity: Activity, data: HashMap<String, String>, callback: (Int, String, String) -> Unit) {
        val url = ServiceUrls.getEntAndBankVerifyUrl(activity)
        HttpRequester.post(activity, data, url, UniqueMarkCallback(callback, activity))
    }

    /**
     * The caller supplies the URL here instead of ServiceUrls. The reply handling belongs to
     * CommonResultRetryCallback.
     */
    fun requestCommonUrl(activity: Activity, data: HashMap<String, String>, url: String, callback: (CommonResult) -> Unit) {
        HttpRequester.post(activity, data, url, CommonResultRetryCallback(activity, callback))
    }

    // 更新证书状态
    fun requestUpdate(activity: Activity, updateType: String, data: HashMap<String, String>, callback: (CommonResult) -> Unit) {
        // updateType is not added to the request body. It goes only to RevokeCallback along with
        // the activity, and the server receives data alone.
        val url = ServiceUrls.getCertStatusUpdateUrl(activity)
        HttpRequester.post(activity, data, url, RevokeCallback(updateType, activity, callback))
    }

    // 获取签章图
    fun requestCertSeal(activity: Activity, data: HashMap<String, String>, callback: (CertSealResult) -> Unit) {
        val url = ServiceUrls.getCertSealRecCertAndPicOrSignUrl(activity)
        HttpRequester.post(activity, data, url, CertSealCallback(activity, callback))
    }

    /**
     * As with requestCommonUrl, the caller supplies the full URL. Only the reply handler differs,
     * and here it is CommonResultCallback2.
     */
    fun requestCommonUrlB(activity: Activity, data: HashMap<String, String>, url: String, callback: (CommonResult) -> Unit) {
        HttpRequester.post(activity, data, url, CommonResultCallback2(activity, callback))
    }

    // 证书登录
    fun requestCertLogin(activity: Activity, data: HashMap<String, String>, callback: (CertLoginResult) -> Unit) {
        HttpRequester.post(activity, data, ServiceUrls.getCertLoginUrl(activity), CertLoginCallback(activity, callback))
    }

    fun requestBankVerify(activity: Activity, data: HashMap<String, String>, callback: (Int, String, String) -> Unit) {
        val url = ServiceUrls.getBankVerifyUrl(activity)
        HttpRequester.post(activity, data, url, object : ResultListener {
            override fun onSuccess(msg: String) {
                // The third value is always empty for local errors, so a caller has to check the
                // code, not the mark, to tell a network failure apart.
                callback.invoke(StsCodeTable.rtnCode_network, msg, "")
            }
            // Writes nothing to the cache and gives codes 323, 392 and 451 no special handling.
            // uniqueMark is passed through whatever the rtnCode, and is an empty string when
            // absent.
            override fun onFailure(errorMsg: String) {
                try {
                    val json = JSONObject(errorMsg)
                    val resultCode = if (json.has("rtnCode")) {
                        json.getInt("rtnCode")
                    } else {
                        StsCodeTable.rtnCode_error
                    }
                    val resultMsg = if (json.has("rtnMsg")) {
                        json.getString("rtnMsg")
                    } else {
                        "服务返回参数为空"
                    }
                    val uniqueMark = if (json.has("uniqueMark")) {
                        json.getString("uniqueMark")
                    } else {
                        ""
                    }
                    callback.invoke(resultCode, resultMsg, uniqueMark)
                } catch (e: JSONException) {
                    e.printStackTrace()
                    logError(activity, "JSONException e：" + e.message)
                    callback.invoke(StsCodeTable.rtnCode_service, "服务异常", "")
                }
            }
        })
    }

    /**
     * Returns true as soon as any argument is empty, and false when called with no arguments
     * because any on an empty array is false. Example: anyEmpty("a", "") is true and anyEmpty("a",
     * "b") is false.
     */
    internal fun anyEmpty(vararg strings: String): Boolean {
        return strings.any { TextUtils.isEmpty(it) }
    }


    /**
     * Parses a signing reply into CertSignResult. The token field is filled from the reply's
     * token2 key, and codes 323, 392 and 451 clear the local cache as in requestSignImg.
     */
    class CertSignCallback(private val activity: Activity, private val listener: (CertSignResult) -> Unit) : ResultListener {
        override fun onSuccess(msg: String) { listener(CertSignResult(StsCodeTable.rtnCode_network, msg)) }
        override fun onFailure(json: String) {
            val r = CertSignResult()
            try {
                val jsonObject = JSONObject(json)
                r.resultCode = if (jsonObject.has("rtnCode")) jsonObject.getInt("rtnCode") else StsCodeTable.rtnCode_error
                r.resultMsg = if (jsonObject.has("rtnMsg")) jsonObject.getString("rtnMsg") else "服务返回参数为空"
                r.signData = if (jsonObject.has("signData")) jsonObject.getString("signData") else ""
                r.signCert = if (jsonObject.has("signCert")) jsonObject.getString("signCert") else ""
                r.token = if (jsonObject.has("token2")) jsonObject.getString("token2") else ""
                // Example: {"rtnCode":1} leaves signData and signCert empty, so the code becomes
                // rtnCode_service_data_empty. {"rtnCode":1,"signData":"x"} stays at 1 with
                // signCert empty, because only both missing counts as empty.
                if (r.resultCode == 1 && TextUtils.isEmpty(r.signData) && TextUtils.isEmpty(r.signCert)) { r.resultCode = StsCodeTable.rtnCode_service_data_empty; r.resultMsg = "服务返回数据为空" }
                // The server rejected the certificate: reset the local certificate cache
                else if (r.resultCode == 323 || r.resultCode == 392 || r.resultCode == 451) { StsCacheUtil.clearCache(activity); r.resultCode = StsCodeTable.rtnCode_cert_not_exist; r.resultMsg = "证书异常，已重置，请重新申请证书" }
            } catch (e: JSONException) { e.printStackTrace(); StsLogUtil.logE(activity, "JSONException e：${e.message}"); r.resultCode = StsCodeTable.rtnCode_service; r.resultMsg = "服务异常" }
            // Called once after every branch, including after a JSONException, with r holding the
            // parsed, substituted or error code.
            listener(r)
        }
    }

    /**
     * Applies the same parsing, required fields and storing order as requestCertApply's inline
     * listener. Both private keys are logged as six asterisks when present and as empty otherwise.
     */
    class CertApplyCallback2(private val activity: Activity, private val listener: (Int, String) -> Unit) : ResultListener {
        override fun onSuccess(msg: String) { listener(StsCodeTable.rtnCode_network, msg) }
        override fun onFailure(json: String) {
            try {
                val jsonObject = JSONObject(json)
                val rtnCode = if (jsonObject.has("rtnCode")) jsonObject.getInt("rtnCode") else StsCodeTable.rtnCode_error
                val rtnMsg = if (jsonObject.has("rtnMsg")) jsonObject.getString("rtnMsg") else "服务返回参数为空"
                // A non-1 code is passed through as received, even 323, 392 or 451, and the cache
                // is not cleared here.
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
                    if (anyEmpty(uniqueId, signCert, signCertInfo, signPrivateKey)) { listener(StsCodeTable.rtnCode_service_data_empty, "服务返回数据为空") }
                    else {
                        StsCacheUtil.setEncCert(activity, encCert); StsCacheUtil.setEncCertInfo(activity, encCertInfo)
                        StsCacheUtil.setEncPrivateKey(activity, encPrivateKey); StsCacheUtil.setUniqueId(activity, uniqueId)
                        StsCacheUtil.setSignCert(activity, signCert); StsCacheUtil.setSignCertInfo(activity, signCertInfo)
                        StsCacheUtil.setSignPrivateKey(activity, signPrivateKey); listener(rtnCode, rtnMsg)
                    }
                } else { listener(rtnCode, rtnMsg) }
            } catch (e: JSONException) { e.printStackTrace(); StsLogUtil.logE(activity, "JSONException e：${e.message}"); listener(StsCodeTable.rtnCode_service, "服务异常") }
        }
    }

    /**
     * Handles certificate-update replies. On code 1 it stores uniqueId, encCert, encCertInfo,
     * signCert, signCertInfo and signPrivateKey, requiring the same four fields as certificate
     * application.
     */
    class CommonResultCallback3(private val activity: Activity, private val listener: (CommonResult) -> Unit) : ResultListener {
        override fun onSuccess(msg: String) { listener(CommonResult(StsCodeTable.rtnCode_network, msg)) }
        override fun onFailure(json: String) {
            val r = CommonResult()
            try {
                val jsonObject = JSONObject(json)
                r.resultCode = if (jsonObject.has("rtnCode")) jsonObject.getInt("rtnCode") else StsCodeTable.rtnCode_error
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
                    // On a missing required field, nothing is stored and the code becomes
                    // rtnCode_service_data_empty. On success, r keeps the server's code 1 and its
                    // rtnMsg.
                    if (anyEmpty(uniqueId, signCert, signCertInfo, signPrivateKey)) { r.resultCode = StsCodeTable.rtnCode_service_data_empty; r.resultMsg = "服务返回数据为空" }
                    else { StsCacheUtil.setEncCert(activity, encCert); StsCacheUtil.setEncCertInfo(activity, encCertInfo); StsCacheUtil.setUniqueId(activity, uniqueId); StsCacheUtil.setSignCert(activity, signCert); StsCacheUtil.setSignCertInfo(activity, signCertInfo); StsCacheUtil.setSignPrivateKey(activity, signPrivateKey) }
                // The server rejected the certificate: reset the local certificate cache
                } else if (r.resultCode == 323 || r.resultCode == 392 || r.resultCode == 451) { StsCacheUtil.clearCache(activity); r.resultCode = StsCodeTable.rtnCode_cert_not_exist; r.resultMsg = "证书异常，已重置，请重新申请证书" }
            } catch (e: JSONException) { e.printStackTrace(); StsLogUtil.logE(activity, "JSONException e：${e.message}"); r.resultCode = StsCodeTable.rtnCode_service; r.resultMsg = "服务异常" }
            // Called once on every path, after the store, the cache reset or the JSON error has
            // been applied to r.
            listener(r)
        }
    }
}
