/*
 * Runs a certificate seal request. startSeal stores pn and the callback and stops on a reviewed
 * PIN-reset status. It then calls dispatchAuth from VerifyFlow when vps is "1", or sends the
 * request directly. onResult continues to requestSeal on resultCode 1 or passes the failure to the
 * caller, and both read the fields left by the latest startSeal.
 */
package com.ixnetia.sts.apply

import android.app.Activity

import com.ixnetia.sts.StsCodeTable
import com.ixnetia.sts.api.CertApi
import com.ixnetia.sts.models.CertSealResult
import com.ixnetia.sts.models.CommonResult
import com.ixnetia.sts.models.PreprocessedResult
import com.ixnetia.sts.util.StsBaseUtil
import com.ixnetia.sts.util.StsCacheUtil
import com.ixnetia.sts.util.StsConTable

import java.util.HashMap

internal object CertSealHelper : VerifyFlow() {

    private var pn = ""
    private var sealCallback: ((CertSealResult) -> Unit)? = null

    fun startSeal(
        activity: Activity,
        pn: String,
        callback: (CertSealResult) -> Unit,
        result: PreprocessedResult
    ) {
        this.pn = pn
        sealCallback = callback

        // Unlike the data-based helpers, there is no empty-input check, so an empty pn is sent as
        // is.
        if (StsCacheUtil.getResetApplyStatus(activity) == StsConTable.reset_pin_status_reviewed) {
            callback.invoke(CertSealResult(StsCodeTable.rtnCode_reviewing, "请完成PIN码的重置"))
            return
        }

        val vps = result.vps
        if ("1" == vps) {
            dispatchAuth(activity, result)
        } else {
            requestSeal(activity)
        }
    }

    private fun requestSeal(activity: Activity) {
        // Does nothing if startSeal never stored a callback.
        val callback = sealCallback ?: return
        val params = HashMap<String, String>().apply {
            put("app_key", StsCacheUtil.getAppKey(activity))
            put("secret_key", StsCacheUtil.getSecretKey(activity))
            put("pn", pn)
            put("type", "1")
            put("data_id", StsCacheUtil.getUniqueId(activity))
            put("data_base64", StsCacheUtil.getSignPrivateKey(activity))
            put("phone_info", StsBaseUtil.getDeviceIdentification(activity))
            put("nonce", StsBaseUtil.getRandomNumber())
            // Nonce and time are taken at each call, so a request made after verification carries
            // fresh values.
            put("time", System.currentTimeMillis().toString())
        }
        CertApi.requestCertSeal(activity, params, callback)
    }

    override fun onResult(activity: Activity, result: CommonResult) {
        if (1 == result.resultCode) {
            requestSeal(activity)
        } else {
            sealCallback?.invoke(CertSealResult(result.resultCode, result.resultMsg))
        }
    }
}
