/*
 * Applies for an enterprise certificate in two stages: a preprocess request, then a choice driven
 * by the flags it returns. applyCert sends the preprocess call and rejects blacklisted or unknown
 * users, optionally asks for consent in a dialog, and hands off to routeByAeci. routeByAeci either
 * opens a PIN screen, issues the apply request directly, or opens a company authentication screen,
 * depending on aeci and spi. The callback given at the start is stored in pendingCallback before
 * any of these branches runs, so it can be read back through getPendingCallback.
 */
package com.ixnetia.sts.apply

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.text.TextUtils
import com.ixnetia.sts.StsCodeTable
import com.ixnetia.sts.api.CertApi
import com.ixnetia.sts.models.ApplyCertResult
import com.ixnetia.sts.models.PreprocessedResult
import com.ixnetia.sts.models.StsCompanyInfo
import com.ixnetia.sts.util.StsBaseUtil
import com.ixnetia.sts.util.StsCacheUtil
import com.ixnetia.sts.util.StsConTable
import com.ixnetia.sts.view.CompanyAuthActivity
import com.ixnetia.sts.view.StsInputPinActivity
import java.util.HashMap

object CertApplier {

    /**
     * Holds only the most recent callback; each routeByAeci call overwrites it and nothing in this
     * object clears it.
     */
    private var pendingCallback: ((ApplyCertResult) -> Unit)? = null

    fun getPendingCallback(): ((ApplyCertResult) -> Unit)? = pendingCallback

    /**
     * Negative answers with the user-refused code and stops; positive continues into routeByAeci
     * with the same preprocess result.
     */
    private fun showPopupDialog(
        activity: Activity,
        message: String,
        info: StsCompanyInfo,
        result: PreprocessedResult,
        callback: (ApplyCertResult) -> Unit
    ) {
        AlertDialog.Builder(activity)
            .setTitle("\u63d0\u793a")
            .setMessage(message)
            .setNegativeButton("\u62d2\u7edd") { _, _ ->
                callback.invoke(ApplyCertResult(StsCodeTable.rtnCode_user_refused, "\u7528\u6237\u62d2\u7edd"))
            }
            .setPositiveButton("\u540c\u610f") { _, _ ->
                routeByAeci(activity, info, callback, result)
            }
            .create()
            .show()
    }

    /**
     * Only the preprocess step runs here; every outcome reaches the callback directly, through the
     * dialog, or through routeByAeci.
     */
    fun applyCert(activity: Activity, stsCompanyInfo: StsCompanyInfo, callback: (ApplyCertResult) -> Unit) {
        val params = HashMap<String, String>()
        params["app_key"] = StsCacheUtil.getAppKey(activity)
        params["secret_key"] = StsCacheUtil.getSecretKey(activity)
        params["cert_category"] = "ENT"
        params["user_name"] = stsCompanyInfo.companyName
        params["ent_register_no"] = stsCompanyInfo.companyNo
        params["phone_info"] = StsBaseUtil.getDeviceIdentification(activity)
        // Nonce and time are produced again for each request, so two calls never share them.
        params["nonce"] = StsBaseUtil.getRandomNumber()
        params["time"] = System.currentTimeMillis().toString()

        CertApi.requestPreprocess(activity, params) { result ->
            if (result.resultCode == 1) {
                val black = result.black
                val white = result.white
                val popup = result.popup
                val popupMsg = result.popupMsg

                // Order matters: a user with black "true" and white "false" gets the blacklist
                // message, because black is checked first. Comparing literal-first is null-safe,
                // so a null flag simply falls through to the next branch.
                when {
                    "true" == black -> {
                        callback.invoke(ApplyCertResult(StsCodeTable.rtnCode_failure, "\u7528\u6237\u5df2\u88ab\u6ce8\u9500\uff0c\u65e0\u6cd5\u7533\u8bf7\u8bc1\u4e66"))
                    }
                    "false" == white -> {
                        callback.invoke(ApplyCertResult(StsCodeTable.rtnCode_failure, "\u7528\u6237\u4fe1\u606f\u4e0d\u5b58\u5728\uff0c\u65e0\u6cd5\u7533\u8bf7\u8bc1\u4e66"))
                    }
                    "true" == popup -> {
                        showPopupDialog(activity, popupMsg, stsCompanyInfo, result, callback)
                    }
                    else -> {
                        routeByAeci(activity, stsCompanyInfo, callback, result)
                    }
                }
            } else {
                // Any resultCode other than 1 passes the server's code and message through
                // unchanged.
                callback.invoke(ApplyCertResult(result.resultCode, result.resultMsg))
            }
        }
    }

    /**
     * When aeci is not "2" to "5", nothing starts and the callback gets 10201.
     */
    private fun routeByAeci(
        activity: Activity,
        info: StsCompanyInfo,
        callback: (ApplyCertResult) -> Unit,
        result: PreprocessedResult
    ) {
        // Stored before branching, so it is replaced even on the direct-apply and error paths that
        // answer through the callback argument.
        pendingCallback = callback
        val aeci = result.aeci
        val spi = result.spi

        // aeci 2/3: ask for a PIN when spi is "1", otherwise apply directly
        if ("2" == aeci || "3" == aeci) {
            // With spi "1" no request is sent here; the PIN screen receives the company info and
            // the company cert type instead.
            if ("1" == spi) {
                val intent = Intent(activity, StsInputPinActivity::class.java)
                intent.putExtra("stsCompanyInfo", info)
                intent.putExtra("certType", StsConTable.cert_type_company)
                activity.startActivity(intent)
            } else {
                // Repeats the preprocess identity fields and adds department, legal person,
                // contact, extension fields and client details, with fresh nonce and time.
                val params = HashMap<String, String>()
                params["app_key"] = StsCacheUtil.getAppKey(activity)
                params["secret_key"] = StsCacheUtil.getSecretKey(activity)
                params["cert_category"] = "ENT"
                params["dept_no"] = info.departmentNo
                params["user_name"] = info.companyName
                params["ent_register_no"] = info.companyNo
                params["legal_person"] = info.userName
                params["card_num"] = info.cardNum
                params["phone_num"] = info.phoneNum
                params["user_email"] = info.userEmail
                params["cert_ext2"] = info.certExt2
                params["cert_ext3"] = info.certExt3
                params["cert_ext4"] = info.certExt4
                params["phone_info"] = StsBaseUtil.getDeviceIdentification(activity)
                params["version"] = StsConTable.sdk_version
                params["equipment_type"] = "android"
                params["unique_mark"] = ""
                params["nonce"] = StsBaseUtil.getRandomNumber()
                params["time"] = System.currentTimeMillis().toString()
                params["ci"] = "a"

                CertApi.requestCertApply(activity, params) { code, msg ->
                    if (code == 1) {
                        // On success the certificates are read back from StsCacheUtil rather than
                        // taken from the response, and the original company info is attached to
                        // the result.
                        val encCert = StsCacheUtil.getEncCert(activity)
                        val signCert = StsCacheUtil.getSignCert(activity)
                        val signCertInfo = StsCacheUtil.getSignCertInfo(activity)
                        callback.invoke(ApplyCertResult(code, msg, encCert, signCert, signCertInfo, info))
                    } else {
                        callback.invoke(ApplyCertResult(code, msg))
                    }
                }
            }
        } else if ("4" == aeci || "5" == aeci) {
            // aeci 4/5: company authentication
            // An empty or null companyNo stops the flow with code 10504 before the auth screen
            // opens. The "2"/"3" path has no such check.
            if (TextUtils.isEmpty(info.companyNo)) {
                callback.invoke(ApplyCertResult(StsCodeTable.rtnCode_user_info_incomplete, "\u7528\u6237\u4fe1\u606f\u4e0d\u5168"))
                return
            }
            val intent = Intent(activity, CompanyAuthActivity::class.java)
            intent.putExtra("stsCompanyInfo", info)
            // Unlike the 2/3 path, spi is not acted on here but passed along to the authentication
            // screen.
            intent.putExtra("spi", spi)
            activity.startActivity(intent)
        } else {
            // Covers null, empty and any other aeci value, including those outside "2" to "5".
            callback.invoke(ApplyCertResult(StsCodeTable.rtnCode_service, "服务异常"))
        }
    }
}
