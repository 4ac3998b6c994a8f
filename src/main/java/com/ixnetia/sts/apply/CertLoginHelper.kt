/*
 * Runs a certificate login request. startLogin stores the input, pn and callback, then rejects
 * empty data or type and a reviewed PIN-reset status. It then uses the preprocessed flags to
 * choose between dispatchAuth, startPkFlow from PkVerifyFlow, and a direct onPkTime call. onPkTime
 * builds and sends the request, and onResult either resumes the chosen path or reports the
 * failure. Every step reads the object's fields, which belong to whichever startLogin ran last.
 */
package com.ixnetia.sts.apply

import android.app.Activity
import android.text.TextUtils

import com.ixnetia.sts.StsCodeTable
import com.ixnetia.sts.api.CertApi
import com.ixnetia.sts.models.CertLoginResult
import com.ixnetia.sts.models.CommonResult
import com.ixnetia.sts.models.PreprocessedResult
import com.ixnetia.sts.util.StsBaseUtil
import com.ixnetia.sts.util.StsCacheUtil
import com.ixnetia.sts.util.StsConTable

import java.util.HashMap

internal object CertLoginHelper : PkVerifyFlow() {

    private var data = ""
    private var dataFormat = ""
    private var dataType = ""
    private var pn = ""
    private var loginCallback: ((CertLoginResult) -> Unit)? = null

    /**
     * Kept from the preprocessed result because onResult needs kii and kit again later; ksit is
     * not kept, so onResult does not recheck it.
     */
    private var kiiFlag = ""
    private var kitValue = ""

    fun startLogin(
        activity: Activity,
        dataStr: String,
        dataFormatStr: String,
        dataTypeStr: String,
        pn: String,
        callback: (CertLoginResult) -> Unit,
        result: PreprocessedResult
    ) {
        data = dataStr
        dataFormat = dataFormatStr
        dataType = dataTypeStr
        this.pn = pn
        loginCallback = callback

        if (TextUtils.isEmpty(data) || TextUtils.isEmpty(dataType)) {
            callback.invoke(CertLoginResult(StsCodeTable.rtnCode_no_data, "参数不全或为空"))
            return
        }

        if (StsCacheUtil.getResetApplyStatus(activity) == StsConTable.reset_pin_status_reviewed) {
            callback.invoke(CertLoginResult(StsCodeTable.rtnCode_reviewing, "请完成PIN码的重置"))
            return
        }

        val vpl = result.vpl
        kiiFlag = result.kii
        kitValue = result.kit
        val ksit = result.ksit

        // 根据预处理结果决定先验证、先走 PK 流程，还是直接登录
        if ("1" == kiiFlag) {
            // Worked cases: kii "1", ksit "0" and vpl "0" go to startPkFlow with kit. kii "1" with
            // ksit "1" skips verification and logs in with token time "-1". kii "0" with vpl "1"
            // verifies first.
            if ("0" == ksit) {
                if ("1" == vpl) {
                    dispatchAuth(activity, result)
                } else {
                    startPkFlow(activity, kitValue)
                }
            } else {
                onPkTime(activity, "-1", false)
            }
        } else {
            if ("1" == vpl) {
                dispatchAuth(activity, result)
            } else {
                onPkTime(activity, "-1", false)
            }
        }
    }

    override fun onPkTime(activity: Activity, time: String, isAttach: Boolean) {
        // Returns without sending if no callback has been stored.
        val callback = loginCallback ?: return
        val params = HashMap<String, String>().apply {
            put("app_key", StsCacheUtil.getAppKey(activity))
            put("secret_key", StsCacheUtil.getSecretKey(activity))
            put("unique_id", StsCacheUtil.getUniqueId(activity))
            put("sign_private_key", StsCacheUtil.getSignPrivateKey(activity))
            put("data", data.replace("\n", "").replace("\r", ""))
            put("data_format", dataFormat)
            put("data_type", dataType)
            put("phone_info", StsBaseUtil.getDeviceIdentification(activity))
            put("version", StsConTable.sdk_version)
            put("equipment_type", "android")
            // Direct calls from this object always pass "-1" with isAttach false, which gives
            // token_attach "false|false".
            put("token_time", time)
            put("pn", pn)
            put("nonce", StsBaseUtil.getRandomNumber())
            put("time", System.currentTimeMillis().toString())
            // The token attach has the form "false|<isAttach>", for example "false|true" when
            // auto extension was ticked in the PK cache dialog.
            put("token_attach", String.format("false|%s", if (isAttach) "true" else "false"))
        }
        CertApi.requestCertLogin(activity, params, callback)
    }

    override fun onResult(activity: Activity, result: CommonResult) {
        // On resultCode 1 the branch follows the stored kiiFlag: "1" continues into the PK flow
        // with kitValue, and anything else logs in straight away with token time "-1".
        if (1 == result.resultCode) {
            if ("1" == kiiFlag) {
                startPkFlow(activity, kitValue)
            } else {
                onPkTime(activity, "-1", false)
            }
        } else {
            loginCallback?.invoke(CertLoginResult(result.resultCode, result.resultMsg))
        }
    }
}
