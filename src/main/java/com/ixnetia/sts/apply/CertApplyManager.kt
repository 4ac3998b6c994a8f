/*
 * Runs a certificate request in steps. preprocess sends app and device identifiers to the server,
 * and only a result code of 1 lets the flow go on. The reply then decides whether the user must
 * first agree in a dialog. applyCert then either opens StsInputPinActivity or sends the
 * untie-phone request directly. The caller's callback is stored in pendingCallback, which other
 * code can read but only this object can set.
 */
package com.ixnetia.sts.apply

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import com.ixnetia.sts.StsCodeTable
import com.ixnetia.sts.api.CertApi
import com.ixnetia.sts.models.ApplyCertResult
import com.ixnetia.sts.models.PreprocessedResult
import com.ixnetia.sts.util.StsBaseUtil
import com.ixnetia.sts.util.StsCacheUtil
import com.ixnetia.sts.util.StsConTable
import com.ixnetia.sts.view.StsInputPinActivity
import java.util.HashMap

object CertApplyManager {

    /**
     * This is set on every applyCert call before it branches. On the PIN path it holds a callback
     * that this object never invokes itself.
     */
    var pendingCallback: ((ApplyCertResult) -> Unit)? = null
        private set

    private fun showPopup(
        activity: Activity,
        qcid: String,
        message: String,
        result: PreprocessedResult,
        callback: (ApplyCertResult) -> Unit
    ) {
        // Refusing and cancelling the dialog both report the same user-refused code. Only "同意"
        // continues to applyCert.
        AlertDialog.Builder(activity)
            .setTitle("提示")
            .setMessage(message)
            .setNegativeButton("拒绝") { _, _ ->
                callback(ApplyCertResult(StsCodeTable.rtnCode_user_refused, "用户拒绝"))
            }
            .setPositiveButton("同意") { _, _ ->
                applyCert(activity, qcid, callback, result)
            }
            .setOnCancelListener {
                callback(ApplyCertResult(StsCodeTable.rtnCode_user_refused, "用户拒绝"))
            }
            .create()
            .show()
    }

    fun preprocess(activity: Activity, qcid: String, callback: (ApplyCertResult) -> Unit) {
        val params = HashMap<String, String>().apply {
            put("app_key", StsCacheUtil.getAppKey(activity))
            put("secret_key", StsCacheUtil.getSecretKey(activity))
            put("pn", "")
            put("unique_id", StsCacheUtil.getUniqueId(activity))
            put("phone_info", StsBaseUtil.getDeviceIdentification(activity))
            put("nonce", StsBaseUtil.getRandomNumber())
            put("time", System.currentTimeMillis().toString())
        }
        CertApi.requestPreprocess(activity, params) {
            // Any code other than 1 ends the flow here with the server's own code and message, and
            // no dialog or second request follows.
            if (it.resultCode != 1) {
                callback(ApplyCertResult(it.resultCode, it.resultMsg))
                return@requestPreprocess
            }
            val popup = it.popup
            val popupMsg = it.popupMsg
            // popup is compared as a string, so only the exact text "true" shows the dialog. null,
            // "TRUE" or anything else goes straight to applyCert.
            if ("true" == popup) {
                //需要弹窗确认
                showPopup(activity, qcid, popupMsg, it, callback)
            } else {
                //不需要弹窗，直接申请
                applyCert(activity, qcid, callback, it)
            }
        }
    }

    private fun applyCert(
        activity: Activity,
        qcid: String,
        callback: (ApplyCertResult) -> Unit,
        result: PreprocessedResult
    ) {
        // Because this is assigned first, a second request replaces the callback of one still
        // waiting for a PIN.
        pendingCallback = callback
        //是否需要输入口令，需要就先请求弹出输入界面
        if ("1" == result.spi) {
            val intent = Intent(activity, StsInputPinActivity::class.java)
            intent.putExtra("qcid", qcid)
            intent.putExtra("certType", StsConTable.cert_type_untie_phone)
            activity.startActivity(intent)
        } else {
            val params = HashMap<String, String>().apply {
                put("app_key", StsCacheUtil.getAppKey(activity))
                put("secret_key", StsCacheUtil.getSecretKey(activity))
                put("qcid", qcid)
                put("phone_info", StsBaseUtil.getDeviceIdentification(activity))
                put("version", StsConTable.sdk_version)
                put("equipment_type", "android")
                put("nonce", StsBaseUtil.getRandomNumber())
                put("time", System.currentTimeMillis().toString())
                put("ci", "a")
            }
            // The request's code and message are passed to the caller unchanged.
            CertApi.requestUntiePhone(activity, params) { code, resultMsg ->
                callback.invoke(ApplyCertResult(code, resultMsg))
            }
        }
    }
}
