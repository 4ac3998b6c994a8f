/*
 * Applies for a VH certificate in two stages. applyCert sends a preprocess request with the user
 * name and certO, and the answer either ends the attempt with a failure, asks the user in a
 * dialog, or goes on to handlePreprocessed. handlePreprocessed stores the callback in
 * applyCallback, then either opens the PIN input screen or sends the full apply request and builds
 * the result from cached certificates. Every outcome reaches the caller through the callback
 * passed to applyCert, except the PIN-screen path, which does not call it here.
 */
package com.ixnetia.sts.apply

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent

import com.ixnetia.sts.StsCodeTable
import com.ixnetia.sts.api.CertApi
import com.ixnetia.sts.models.ApplyCertResult
import com.ixnetia.sts.models.PreprocessedResult
import com.ixnetia.sts.models.StsVHInfo
import com.ixnetia.sts.util.StsBaseUtil
import com.ixnetia.sts.util.StsCacheUtil
import com.ixnetia.sts.util.StsConTable
import com.ixnetia.sts.view.StsInputPinActivity

import java.util.HashMap

/**
 * 申请 VH 类别证书
 */
internal object VhCertApplier {

    /**
     * Public getter and private setter. Only handlePreprocessed assigns it, so it stays null until
     * an application reaches that step, and each later application overwrites it.
     */
    var applyCallback: ((ApplyCertResult) -> Unit)? = null
        private set

    fun applyCert(
        activity: Activity,
        stsVHInfo: StsVHInfo,
        callback: (ApplyCertResult) -> Unit
    ) {
        val params = HashMap<String, String>().apply {
            put("app_key", StsCacheUtil.getAppKey(activity))
            put("secret_key", StsCacheUtil.getSecretKey(activity))
            put("cert_category", "VH")
            put("user_name", stsVHInfo.userName)
            put("cert_o", stsVHInfo.certO)
            put("phone_info", StsBaseUtil.getDeviceIdentification(activity))
            put("nonce", StsBaseUtil.getRandomNumber())
            put("time", System.currentTimeMillis().toString())
        }
        CertApi.requestPreprocess(activity, params) { result ->
            if (1 == result.resultCode) {
                val black = result.black
                val white = result.white
                val popup = result.popup
                val popupMsg = result.popupMsg
                // Order matters: black "true" wins over white and popup, so black "true" with
                // popup "true" fails without showing the dialog. white counts only when it is
                // exactly "false", and popup only when it is exactly "true".
                when {
                    "true" == black -> {
                        callback.invoke(
                            ApplyCertResult(
                                StsCodeTable.rtnCode_failure,
                                "用户已被注销，无法申请证书"
                            )
                        )
                    }
                    "false" == white -> {
                        callback.invoke(
                            ApplyCertResult(
                                StsCodeTable.rtnCode_failure,
                                "用户信息不存在，无法申请证书"
                            )
                        )
                    }
                    "true" == popup -> {
                        showConfirmDialog(activity, popupMsg, stsVHInfo, result, callback)
                    }
                    else -> {
                        handlePreprocessed(activity, stsVHInfo, callback, result)
                    }
                }
            } else {
                // A preprocess failure is passed on with the server's code and message.
                callback.invoke(
                    ApplyCertResult(
                        result.resultCode,
                        result.resultMsg
                    )
                )
            }
        }
    }

    /**
     * Shows popupMsg with refuse and agree buttons. Only agree continues to handlePreprocessed,
     * reusing the same preprocessed result, so no second preprocess request is made.
     */
    private fun showConfirmDialog(
        activity: Activity,
        message: String,
        info: StsVHInfo,
        result: PreprocessedResult,
        callback: (ApplyCertResult) -> Unit
    ) {
        // Dismissing the dialog without either button (for example with back) refuses like "拒绝".
        AlertDialog.Builder(activity)
            .setTitle("提示")
            .setMessage(message)
            .setNegativeButton("拒绝") { _, _ ->
                callback.invoke(
                    ApplyCertResult(
                        StsCodeTable.rtnCode_user_refused,
                        "用户拒绝"
                    )
                )
            }
            .setPositiveButton("同意") { _, _ ->
                handlePreprocessed(activity, info, callback, result)
            }
            .setOnCancelListener {
                callback.invoke(
                    ApplyCertResult(
                        StsCodeTable.rtnCode_user_refused,
                        "用户拒绝"
                    )
                )
            }
            .create()
            .show()
    }

    private fun handlePreprocessed(
        activity: Activity,
        info: StsVHInfo,
        callback: (ApplyCertResult) -> Unit,
        result: PreprocessedResult
    ) {
        // Assigned before avci is checked, so applyCallback changes even when this call ends with
        // the service error below.
        applyCallback = callback

        val avci = result.avci
        val spi = result.spi

        // Any avci other than "2" or "3" is reported as 10201.
        if ("2" == avci || "3" == avci) {
            // spi 为 "1" 时先进入 PIN 输入界面
            if ("1" == spi) {
                // The PIN screen gets the VH info and cert type; the callback is not invoked on
                // this path here.
                val intent = Intent(activity, StsInputPinActivity::class.java).apply {
                    putExtra("stsVHInfo", info)
                    putExtra("certType", StsConTable.cert_type_vh)
                }
                activity.startActivity(intent)
            } else {
                // Carries all the VH fields, unlike the preprocess request, which sent only the
                // user name and certO.
                val map = HashMap<String, String>().apply {
                    put("app_key", StsCacheUtil.getAppKey(activity))
                    put("secret_key", StsCacheUtil.getSecretKey(activity))
                    put("cert_category", "VH")
                    put("user_name", info.userName)
                    put("cert_o", info.certO)
                    put("cert_ou", info.certOu)
                    put("cert_s", info.certS)
                    put("cert_l", info.certL)
                    put("cert_e", info.certE)
                    put("cert_ext2", info.certExt2)
                    put("cert_ext3", info.certExt3)
                    put("cert_ext4", info.certExt4)
                    put("phone_info", StsBaseUtil.getDeviceIdentification(activity))
                    put("version", StsConTable.sdk_version)
                    put("equipment_type", "android")
                    put("nonce", StsBaseUtil.getRandomNumber())
                    put("time", System.currentTimeMillis().toString())
                    put("ci", "a")
                }
                CertApi.requestCertApply(activity, map) { resultCode, resultMsg ->
                    if (1 == resultCode) {
                        // The certificates are read from the cache after success is reported, so
                        // the result holds whatever the cache holds at that moment rather than
                        // values parsed from this response.
                        val encCert = StsCacheUtil.getEncCert(activity)
                        val signCert = StsCacheUtil.getSignCert(activity)
                        val signCertInfo = StsCacheUtil.getSignCertInfo(activity)
                        callback.invoke(
                            ApplyCertResult(
                                resultCode,
                                resultMsg,
                                encCert,
                                signCert,
                                signCertInfo,
                                info
                            )
                        )
                    } else {
                        // On failure only the code and message are returned, without certificates
                        // or info.
                        callback.invoke(
                            ApplyCertResult(
                                resultCode,
                                resultMsg
                            )
                        )
                    }
                }
            }
        } else {
            // Reached for any avci other than "2" or "3", including an empty one, whatever spi is.
            callback.invoke(
                ApplyCertResult(
                    StsCodeTable.rtnCode_service,
                    "服务异常"
                )
            )
        }
    }
}
