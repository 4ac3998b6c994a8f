/*
 * Runs a certificate signing request with the same shape as the login flow. startSign stores the
 * input, pn and callback, then rejects missing input and a reviewed PIN-reset status. It uses the
 * preprocessed flags to choose dispatchAuth, startPkFlow or an immediate onPkTime. onPkTime sends
 * the sign request, and onResult resumes or reports failure. All steps share the singleton's
 * fields, so only the latest startSign is tracked.
 */
package com.ixnetia.sts.apply

import android.app.Activity
import android.text.TextUtils

import com.ixnetia.sts.StsCodeTable
import com.ixnetia.sts.api.CertApi
import com.ixnetia.sts.models.CertSignResult
import com.ixnetia.sts.models.CommonResult
import com.ixnetia.sts.models.PreprocessedResult
import com.ixnetia.sts.util.StsBaseUtil
import com.ixnetia.sts.util.StsCacheUtil
import com.ixnetia.sts.util.StsConTable

import java.util.HashMap

internal object CertSignHelper : PkVerifyFlow() {

    private var data = ""
    private var dataFormat = ""
    private var dataType = ""
    private var pn = ""
    private var signCallback: ((CertSignResult) -> Unit)? = null

    /**
     * Stored so that onResult can choose between the PK flow and direct signing later; ksit is
     * only checked at start.
     */
    private var kiiFlag = ""
    private var kitValue = ""

    fun startSign(
        activity: Activity,
        dataStr: String,
        dataFormatStr: String,
        dataTypeStr: String,
        pn: String,
        callback: (CertSignResult) -> Unit,
        result: PreprocessedResult
    ) {
        data = dataStr
        dataFormat = dataFormatStr
        dataType = dataTypeStr
        this.pn = pn
        signCallback = callback

        // Unlike decrypt and login, an empty dataFormat is also rejected here.
        if (TextUtils.isEmpty(data) || TextUtils.isEmpty(dataFormat) || TextUtils.isEmpty(dataType)) {
            callback.invoke(CertSignResult(StsCodeTable.rtnCode_no_data, "参数不全或为空"))
            return
        }

        if (StsCacheUtil.getResetApplyStatus(activity) == StsConTable.reset_pin_status_reviewed) {
            callback.invoke(CertSignResult(StsCodeTable.rtnCode_reviewing, "请完成PIN码的重置"))
            return
        }

        val vps = result.vps
        kiiFlag = result.kii
        kitValue = result.kit
        val ksit = result.ksit

        // 根据预处理结果决定先验证、先走 PK 流程，还是直接签名
        if ("1" == kiiFlag) {
            // With kii "1", a ksit of "0" leads to verification when vps is "1", or else to the PK
            // flow with kit. Any other ksit signs at once with token time "-1".
            if ("0" == ksit) {
                if ("1" == vps) {
                    dispatchAuth(activity, result)
                } else {
                    startPkFlow(activity, kitValue)
                }
            } else {
                onPkTime(activity, "-1", false)
            }
        } else {
            if ("1" == vps) {
                dispatchAuth(activity, result)
            } else {
                onPkTime(activity, "-1", false)
            }
        }
    }

    override fun onPkTime(activity: Activity, time: String, isAttach: Boolean) {
        // Without a stored callback nothing is sent.
        val callback = signCallback ?: return
        val params = HashMap<String, String>().apply {
            put("app_key", StsCacheUtil.getAppKey(activity))
            put("secret_key", StsCacheUtil.getSecretKey(activity))
            put("unique_id", StsCacheUtil.getUniqueId(activity))
            put("sign_private_key", StsCacheUtil.getSignPrivateKey(activity))
            // CR and LF are removed, so multi-line input is sent as one line.
            put("data", data.replace("\n", "").replace("\r", ""))
            put("data_format", dataFormat)
            put("data_type", dataType)
            put("phone_info", StsBaseUtil.getDeviceIdentification(activity))
            // Direct calls from this object pass "-1" here together with isAttach false.
            put("token_time", time)
            put("pn", pn)
            put("nonce", StsBaseUtil.getRandomNumber())
            put("time", System.currentTimeMillis().toString())
            // Gives "false|true" or "false|false" depending on whether auto extension was ticked
            // in the PK cache dialog.
            put("token_attach", String.format("false|%s", if (isAttach) "true" else "false"))
        }
        CertApi.requestCertSign(activity, params, callback)
    }

    override fun onResult(activity: Activity, result: CommonResult) {
        // Success resumes along the stored kiiFlag; any other resultCode is handed to the caller
        // with its message.
        if (1 == result.resultCode) {
            if ("1" == kiiFlag) {
                startPkFlow(activity, kitValue)
            } else {
                onPkTime(activity, "-1", false)
            }
        } else {
            signCallback?.invoke(CertSignResult(result.resultCode, result.resultMsg))
        }
    }
}
