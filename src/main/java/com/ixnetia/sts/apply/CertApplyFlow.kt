/*
 * Drives a user-certificate application. It sends a preprocessing request with app keys and
 * identity fields, rejects blacklisted or non-whitelisted users, may ask for consent in a dialog,
 * and then picks a branch from the server's auci and spi values. A branch either submits the apply
 * request and reports through the caller's callback, or opens a PIN-entry or authentication screen
 * that must fetch the callback later through getPendingCallback. pendingCallback is the only state
 * shared by both entry paths and those screens, and because the object is a singleton, each
 * routing call overwrites any earlier pending callback. The WithPin variants repeat the flow but
 * carry a PIN and biometric flag, so they never open the PIN screen.
 */
package com.ixnetia.sts.apply

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent

import com.ixnetia.sts.StsCodeTable
import com.ixnetia.sts.api.CertApi
import com.ixnetia.sts.models.ApplyCertResult
import com.ixnetia.sts.models.PreprocessedResult
import com.ixnetia.sts.models.StsUserInfo
import com.ixnetia.sts.util.StsBaseUtil
import com.ixnetia.sts.util.StsCacheUtil
import com.ixnetia.sts.util.StsConTable
import com.ixnetia.sts.view.PersonalAuthActivity
import com.ixnetia.sts.view.StsInputPinActivity

import java.util.HashMap

/**
 * 证书申请流程控制器
 *
 * 流程概览：
 * 1. 调用preprocess接口检查黑白名单，失败则回调
 * 2. 需要时弹窗让用户确认
 * 3. 根据[PreprocessedResult]路由到对应分支（PIN设置 / 认证 / 直接申请）
 * 4. 直接申请时调用codeMsgD接口获取证书，通过callback返回结果
 */
internal object CertApplyFlow {

    /** 当前等待申请结果的回调，跳转页面后由其他页面取用 */
    private var pendingCallback: ((ApplyCertResult) -> Unit)? = null

    /** 获取当前等待申请结果的回调 */
    fun getPendingCallback(): ((ApplyCertResult) -> Unit)? = pendingCallback

    /**
     * 申请证书预处理入口，通过callback返回[ApplyCertResult]
     */
    fun preprocess(
        activity: Activity, stsUserInfo: StsUserInfo,
        callback: (ApplyCertResult) -> Unit
    ) {
        // time is the current epoch time in milliseconds as a decimal string and nonce comes from
        // getRandomNumber, so every call builds a fresh map. The other fields come from the cache
        // and from stsUserInfo.
        val params = HashMap<String, String>().apply {
            put("app_key", StsCacheUtil.getAppKey(activity))
            put("secret_key", StsCacheUtil.getSecretKey(activity))
            put("cert_category", "USER")
            put("user_name", stsUserInfo.userName)
            put("card_num", stsUserInfo.cardNum)
            put("card_type", stsUserInfo.cardType)
            put("phone_info", StsBaseUtil.getDeviceIdentification(activity))
            put("nonce", StsBaseUtil.getRandomNumber())
            put("time", System.currentTimeMillis().toString())
        }

        // Only resultCode 1 counts as success. Any other code is forwarded unchanged with the
        // server message, and the list and popup fields are not read.
        CertApi.requestPreprocess(activity, params) { result ->
            if (result.resultCode == 1) {
                val black = result.black
                val white = result.white
                val popup = result.popup
                val popupMsg = result.popupMsg

                // The checks run in a fixed order: blacklist beats whitelist, and both beat the
                // popup. Each field is compared as a string with the literal on the left, so a
                // null field simply fails to match. For example, black null and white null skip
                // both rejections, because white rejects only on the exact text "false".
                if ("true" == black) {
                    callback(ApplyCertResult(StsCodeTable.rtnCode_failure, "用户已被注销，无法申请证书"))
                } else if ("false" == white) {
                    callback(ApplyCertResult(StsCodeTable.rtnCode_failure, "用户信息不存在，无法申请证书"))
                } else if ("true" == popup) {
                    showConfirmDialog(activity, popupMsg, stsUserInfo, result, callback)
                } else {
                    routeByResult(activity, stsUserInfo, callback, result)
                }
            } else {
                callback(ApplyCertResult(result.resultCode, result.resultMsg))
            }
        }
    }

    /**
     * Shows a two-button consent dialog with the server-supplied text. "拒绝" ends the flow with
     * rtnCode_user_refused, and "同意" continues with the same preprocess result. If the dialog is
     * cancelled without a button press, neither handler runs and callback is not called.
     */
    private fun showConfirmDialog(
        activity: Activity, message: String?,
        stsUserInfo: StsUserInfo,
        result: PreprocessedResult,
        callback: (ApplyCertResult) -> Unit
    ) {
        AlertDialog.Builder(activity)
            .setTitle("提示")
            .setMessage(message)
            .setNegativeButton("拒绝") { _, _ ->
                callback(ApplyCertResult(StsCodeTable.rtnCode_user_refused, "用户拒绝"))
            }
            .setPositiveButton("同意") { _, _ ->
                routeByResult(activity, stsUserInfo, callback, result)
            }
            .create()
            .show()
    }

    /**
     * Chooses the next step from auci. "2" or "3" leads to PIN setup or a direct apply, depending
     * on spi. "4", "5" or "6" opens the authentication screen. Any other value, including null,
     * reports rtnCode_service.
     */
    private fun routeByResult(
        activity: Activity,
        stsUserInfo: StsUserInfo,
        callback: (ApplyCertResult) -> Unit,
        result: PreprocessedResult
    ) {
        // Stored before any branch so that an activity started below can pick up the callback
        // through getPendingCallback. It is cleared only when the direct apply request answers, so
        // the authentication, PIN-screen and unknown-auci branches leave it set.
        pendingCallback = callback
        val auci = result.auci
        val spi = result.spi

        // 设置pinpad密码分支
        if ("2" == auci || "3" == auci) {
            // With spi "1" the PIN screen is launched with the user info and cert type as extras,
            // and this method returns without calling callback.
            if ("1" == spi) {
                // 跳转设置pinpad密码页
                val intent = Intent(activity, StsInputPinActivity::class.java)
                intent.putExtra("stsUserInfo", stsUserInfo)
                intent.putExtra("certType", StsConTable.cert_type_user)
                activity.startActivity(intent)
            } else {
                // 不需要设置密码，直接申请证书
                val params = HashMap<String, String>().apply {
                    put("app_key", StsCacheUtil.getAppKey(activity))
                    put("secret_key", StsCacheUtil.getSecretKey(activity))
                    put("cert_category", "USER")
                    put("dept_no", stsUserInfo.departmentNo)
                    put("user_name", stsUserInfo.userName)
                    put("card_type", stsUserInfo.cardType)
                    put("card_num", stsUserInfo.cardNum)
                    put("phone_num", stsUserInfo.phoneNum)
                    put("user_city", stsUserInfo.userCity)
                    put("user_email", stsUserInfo.userEmail)
                    put("cert_ext2", stsUserInfo.certExt2)
                    put("cert_ext3", stsUserInfo.certExt3)
                    put("cert_ext4", stsUserInfo.certExt4)
                    put("phone_info", StsBaseUtil.getDeviceIdentification(activity))
                    put("version", StsConTable.sdk_version)
                    put("equipment_type", "android")
                    put("unique_mark", "")
                    put("nonce", StsBaseUtil.getRandomNumber())
                    put("time", System.currentTimeMillis().toString())
                    put("ci", "a")
                }
                // pendingCallback is cleared as soon as the apply request answers, before callback
                // runs, so any later getPendingCallback call returns null.
                CertApi.requestCertApply(activity, params) { resultCode, resultMsg ->
                    pendingCallback = null
                    if (resultCode == 1) {
                        // On resultCode 1, the encryption certificate, signing certificate and
                        // signing certificate info are read from StsCacheUtil at this moment. They
                        // are returned together with the original stsUserInfo; on failure only
                        // code and message are returned.
                        val encCert = StsCacheUtil.getEncCert(activity)
                        val signCert = StsCacheUtil.getSignCert(activity)
                        val signCertInfo = StsCacheUtil.getSignCertInfo(activity)
                        callback(
                            ApplyCertResult(
                                resultCode, resultMsg, encCert, signCert, signCertInfo,
                                stsUserInfo
                            )
                        )
                    } else {
                        callback(ApplyCertResult(resultCode, resultMsg))
                    }
                }
            }
        } else if ("4" == auci ||
            "5" == auci ||
            "6" == auci
        ) {
            // 认证分支：跳转认证页面
            val at = result.at
            // Every authentication variant receives the user info, spi and at. Only auci "6" adds
            // bothAuth = true; for "4" and "5" that extra is absent.
            val intent = Intent(activity, PersonalAuthActivity::class.java)
            intent.putExtra("stsUserInfo", stsUserInfo)
            intent.putExtra("spi", spi)
            intent.putExtra("at", at)
            if ("6" == auci) {
                intent.putExtra("bothAuth", true)
            }
            activity.startActivity(intent)
        } else {
            // Reached for any auci other than the strings "2" through "6", for example "1" or
            // null. pendingCallback was already set above and stays set.
            callback(ApplyCertResult(StsCodeTable.rtnCode_service, "服务异常"))
        }
    }

    // ======================== 携带PIN码的版本方法 ========================

    /**
     * PIN码申请证书预处理入口，通过callback返回[ApplyCertResult]
     */
    fun preprocessWithPin(
        activity: Activity, pin: String, biometricFlag: Boolean,
        stsUserInfo: StsUserInfo,
        callback: (ApplyCertResult) -> Unit
    ) {
        // Same request fields as preprocess. pin and biometricFlag are not sent here; they only
        // travel on to routing.
        val params = HashMap<String, String>().apply {
            put("app_key", StsCacheUtil.getAppKey(activity))
            put("secret_key", StsCacheUtil.getSecretKey(activity))
            put("cert_category", "USER")
            put("user_name", stsUserInfo.userName)
            put("card_num", stsUserInfo.cardNum)
            put("card_type", stsUserInfo.cardType)
            put("phone_info", StsBaseUtil.getDeviceIdentification(activity))
            put("nonce", StsBaseUtil.getRandomNumber())
            put("time", System.currentTimeMillis().toString())
        }

        // Mirrors preprocess. resultCode 1 continues to the blacklist, whitelist and popup checks
        // in that order; anything else is reported with the server code and message.
        CertApi.requestPreprocess(activity, params) { result ->
            val resultCode = result.resultCode
            if (resultCode == 1) {
                val black = result.black
                val white = result.white
                val popup = result.popup
                val popupMsg = result.popupMsg

                if ("true" == black) {
                    callback(ApplyCertResult(StsCodeTable.rtnCode_failure, "用户已被注销，无法申请证书"))
                } else if ("false" == white) {
                    callback(ApplyCertResult(StsCodeTable.rtnCode_failure, "用户信息不存在，无法申请证书"))
                } else if ("true" == popup) {
                    showPinConfirmDialog(activity, pin, biometricFlag, popupMsg, stsUserInfo, result, callback)
                } else {
                    routeByResultWithPin(activity, pin, biometricFlag, stsUserInfo, callback, result)
                }
            } else {
                callback(ApplyCertResult(resultCode, result.resultMsg))
            }
        }
    }

    /**
     * Consent dialog for the PIN path. Accepting forwards pin and biometricFlag unchanged,
     * refusing reports rtnCode_user_refused, and a cancel without a button press leaves callback
     * uncalled.
     */
    private fun showPinConfirmDialog(
        activity: Activity, pin: String, biometricFlag: Boolean,
        message: String?,
        stsUserInfo: StsUserInfo,
        result: PreprocessedResult,
        callback: (ApplyCertResult) -> Unit
    ) {
        AlertDialog.Builder(activity)
            .setTitle("提示")
            .setMessage(message)
            .setNegativeButton("拒绝") { _, _ ->
                callback(ApplyCertResult(StsCodeTable.rtnCode_user_refused, "用户拒绝"))
            }
            .setPositiveButton("同意") { _, _ ->
                routeByResultWithPin(activity, pin, biometricFlag, stsUserInfo, callback, result)
            }
            .create()
            .show()
    }

    /**
     * Uses the same auci routing as routeByResult, except that a "2" or "3" result never opens the
     * PIN screen because the caller already supplied the PIN.
     */
    private fun routeByResultWithPin(
        activity: Activity, pin: String, biometricFlag: Boolean,
        stsUserInfo: StsUserInfo,
        callback: (ApplyCertResult) -> Unit,
        result: PreprocessedResult
    ) {
        pendingCallback = callback
        val auci = result.auci
        val spi = result.spi

        // 设置pinpad密码分支：保存PIN码
        if ("2" == auci || "3" == auci) {
            if ("1" == spi) {
                // When spi is "1", the PIN is cached only as the MD5 string from getMd5Str,
                // together with the biometric flag, before the apply request is sent. With any
                // other spi nothing is cached, and the request still goes out.
                StsCacheUtil.setPIN(activity, StsBaseUtil.getMd5Str(pin))
                StsCacheUtil.setFingerprintFlag(activity, biometricFlag)
            }

            // 直接申请证书
            val params = HashMap<String, String>().apply {
                put("app_key", StsCacheUtil.getAppKey(activity))
                put("secret_key", StsCacheUtil.getSecretKey(activity))
                put("cert_category", "USER")
                put("dept_no", stsUserInfo.departmentNo)
                put("user_name", stsUserInfo.userName)
                put("card_type", stsUserInfo.cardType)
                put("card_num", stsUserInfo.cardNum)
                put("phone_num", stsUserInfo.phoneNum)
                put("user_city", stsUserInfo.userCity)
                put("user_email", stsUserInfo.userEmail)
                put("cert_ext2", stsUserInfo.certExt2)
                put("cert_ext3", stsUserInfo.certExt3)
                put("cert_ext4", stsUserInfo.certExt4)
                put("phone_info", StsBaseUtil.getDeviceIdentification(activity))
                put("version", StsConTable.sdk_version)
                put("equipment_type", "android")
                put("unique_mark", "")
                put("nonce", StsBaseUtil.getRandomNumber())
                put("time", System.currentTimeMillis().toString())
                put("ci", "a")
            }
            // Works like the non-PIN path: pendingCallback is cleared first. Then resultCode 1
            // returns the cached certificates with stsUserInfo, and any other code returns only
            // code and message.
            CertApi.requestCertApply(activity, params) { resultCode, resultMsg ->
                pendingCallback = null
                if (resultCode == 1) {
                    val encCert = StsCacheUtil.getEncCert(activity)
                    val signCert = StsCacheUtil.getSignCert(activity)
                    val signCertInfo = StsCacheUtil.getSignCertInfo(activity)
                    callback(ApplyCertResult(resultCode, resultMsg, encCert, signCert, signCertInfo, stsUserInfo))
                } else {
                    callback(ApplyCertResult(resultCode, resultMsg))
                }
            }
        } else if ("4" == auci ||
            "5" == auci ||
            "6" == auci) {
            // 认证分支：跳转认证页面
            val at = result.at
            val intent = Intent(activity, PersonalAuthActivity::class.java)
            intent.putExtra("stsUserInfo", stsUserInfo)
            intent.putExtra("spi", spi)
            intent.putExtra("at", at)
            if ("6" == auci) {
                intent.putExtra("bothAuth", true)
            }
            // Unlike routeByResult, the authentication screen also receives pin exactly as
            // entered, not hashed, plus biometricFlag.
            intent.putExtra("pin", pin)
            intent.putExtra("biometricFlag", biometricFlag)
            activity.startActivity(intent)
        } else {
            // Any other auci, including null, ends with rtnCode_service, and pendingCallback
            // remains set.
            callback(ApplyCertResult(StsCodeTable.rtnCode_service, "服务异常"))
        }
    }
}
