/*
 * Runs a certificate decryption request. startDecrypt stores the input and callback, then rejects
 * empty data or type and a reviewed PIN-reset status. It then hands off to dispatchAuth from
 * VerifyFlow when vpd is "1", or sends the request at once. Because this is a singleton, its
 * fields hold only the latest call's state, so a second startDecrypt replaces what requestDecrypt
 * and onResult read later.
 */
package com.ixnetia.sts.apply

import android.app.Activity
import android.text.TextUtils

import com.ixnetia.sts.StsCodeTable
import com.ixnetia.sts.api.CertApi
import com.ixnetia.sts.models.CertDecryptResult
import com.ixnetia.sts.models.CommonResult
import com.ixnetia.sts.models.PreprocessedResult
import com.ixnetia.sts.util.StsBaseUtil
import com.ixnetia.sts.util.StsCacheUtil
import com.ixnetia.sts.util.StsConTable

import java.util.HashMap

internal object CertDecryptHelper : VerifyFlow() {

    private var data = ""
    private var dataFormat = ""
    private var dataType = ""
    /**
     * Kept as a field because requestDecrypt and onResult run later and take the callback from
     * here, not from a parameter.
     */
    private var decryptCallback: ((CertDecryptResult) -> Unit)? = null

    fun startDecrypt(
        activity: Activity,
        dataStr: String,
        dataFormatStr: String,
        dataTypeStr: String,
        callback: (CertDecryptResult) -> Unit,
        result: PreprocessedResult
    ) {
        data = dataStr
        dataFormat = dataFormatStr
        dataType = dataTypeStr
        decryptCallback = callback

        // The fields and callback are already stored when this check fails; an empty dataFormat
        // passes.
        if (TextUtils.isEmpty(data) || TextUtils.isEmpty(dataType)) {
            callback.invoke(CertDecryptResult(StsCodeTable.rtnCode_no_data, "参数不全或为空"))
            return
        }

        if (StsCacheUtil.getResetApplyStatus(activity) == StsConTable.reset_pin_status_reviewed) {
            callback.invoke(CertDecryptResult(StsCodeTable.rtnCode_reviewing, "请完成PIN码的重置"))
            return
        }

        val vpd = result.vpd
        if ("1" == vpd) {
            dispatchAuth(activity, result)
        } else {
            requestDecrypt(activity)
        }
    }

    private fun requestDecrypt(activity: Activity) {
        // Returns silently if no startDecrypt has stored a callback yet.
        val callback = decryptCallback ?: return
        val params = HashMap<String, String>().apply {
            put("app_key", StsCacheUtil.getAppKey(activity))
            put("secret_key", StsCacheUtil.getSecretKey(activity))
            put("unique_id", StsCacheUtil.getUniqueId(activity))
            put("enc_private_key", StsCacheUtil.getEncPrivateKey(activity))
            // Line breaks are stripped, so "ab\r\ncd" is sent as "abcd".
            put("data", data.replace("\n", "").replace("\r", ""))
            put("data_format", dataFormat)
            put("data_type", dataType)
            put("phone_info", StsBaseUtil.getDeviceIdentification(activity))
            put("nonce", StsBaseUtil.getRandomNumber())
            put("time", System.currentTimeMillis().toString())
        }
        CertApi.requestCertDecrypt(activity, params, callback)
    }

    override fun onResult(activity: Activity, result: CommonResult) {
        // A resultCode of 1 goes on to the decrypt request with the stored data; any other code
        // and message reach the caller unchanged.
        if (1 == result.resultCode) {
            requestDecrypt(activity)
        } else {
            decryptCallback?.invoke(CertDecryptResult(result.resultCode, result.resultMsg))
        }
    }
}
