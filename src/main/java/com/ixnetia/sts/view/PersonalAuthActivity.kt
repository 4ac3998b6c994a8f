/*
 * Runs personal identity verification before a user certificate is requested. It reads the request
 * options from the launching intent and routes to bank-card verification, face verification, or
 * both in turn. Each step is a child activity started for a result. Control runs init →
 * bankAuth/faceAuth → onActivityResult → certApply. With bothAuth, the unique mark returned by the
 * bank step is handed to the face step. Back press, missing face setup, missing result data and
 * the server's answer each report through CertApplyFlow's pending callback before finishing.
 * Fields set in init are read later in onActivityResult, so init must run before any child result
 * arrives.
 */
package com.ixnetia.sts.view

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.ixnetia.sts.R
import com.ixnetia.sts.StsCodeTable
import com.ixnetia.sts.api.CertApi
import com.ixnetia.sts.apply.CertApplyFlow
import com.ixnetia.sts.models.ApplyCertResult
import com.ixnetia.sts.models.StsUserInfo
import com.ixnetia.sts.util.StsBaseUtil
import com.ixnetia.sts.util.StsCacheUtil
import com.ixnetia.sts.util.StsConTable
import com.ixnetia.sts.util.StsLoadingDialogUtil

class PersonalAuthActivity : StsBaseActivity() {

    /**
     * Starts as the intent's user info and is updated in place with the verified name and card
     * fields before being sent onward. If the extra is absent it stays null, and the success
     * branch of onActivityResult then does nothing.
     */
    private var stsUserInfo: StsUserInfo? = null
    /**
     * Only "1" sends a verified user through PIN handling (the PIN screen, or caching the supplied
     * pin). Any other value goes straight to certApply.
     */
    private var spi = ""
    /**
     * When true, the bank result chains into face verification instead of finishing. It is forced
     * to false when at selects a single method.
     */
    private var bothAuth = false
    /**
     * An empty pin sends the user to StsInputPinActivity. A non-empty pin is hashed and cached
     * before applying.
     */
    private var pin = ""
    private var biometricFlag = false

    /**
     * Tells onActivityResult which child returned. Only requestCodeBank is tested, so any other OK
     * result is treated as the final step.
     */
    private val requestCodeBank = 1
    private val requestCodeFace = 2

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.sts_activity_personal_auth)
        init(intent)
    }

    /**
     * Re-runs init, so a relaunch replaces the stored options and may start a new verification.
     */
    public override fun onNewIntent(intent: Intent) = super.onNewIntent(intent).also {
        init(intent)
    }

    public override fun onStart() {
        super.onStart()
        // Applied on every start, so a theme colour cached while this screen was hidden shows on
        // return.
        findViewById<TextView>(R.id.tv_title).setBackgroundColor(StsCacheUtil.getThemeColor(this))
    }

    override fun onBackPressed() {
        // Reports cancellation to the pending caller before closing. The safe call makes this a
        // no-op when no callback is registered.
        CertApplyFlow.getPendingCallback()?.invoke(
            ApplyCertResult(
                StsCodeTable.rtnCode_canceled,
                "\u7528\u6237\u53d6\u6d88"
            )
        )
        finish()
    }

    private fun init(intent: Intent) {
        // 标题
        findViewById<TextView>(R.id.tv_title).text = getString(R.string.activity_real_name_authority_title)
        // Routes the back icon through onBackPressed so it also reports cancellation.
        findViewById<ImageView>(R.id.iv_back).setOnClickListener { onBackPressed() }

        // 获取参数
        stsUserInfo = intent.getParcelableExtra("stsUserInfo")
        spi = intent.getStringExtra("spi") ?: ""
        val at = intent.getStringExtra("at")
        bothAuth = intent.getBooleanExtra("bothAuth", false)
        pin = intent.getStringExtra("pin") ?: ""
        biometricFlag = intent.getBooleanExtra("biometricFlag", false)

        findViewById<ImageView>(R.id.iv_bank).setOnClickListener { bankAuth() }
        // A manual face tap passes an empty mark, because no bank step preceded it.
        findViewById<ImageView>(R.id.iv_face).setOnClickListener { faceAuth("") }
        // at "1" means bank only and "2" means face only. Each hides the other button, starts its
        // step at once and returns before the bothAuth check. Any other value or null falls
        // through, leaving both buttons unless bothAuth starts the chain.
        when (at) {
            "1" -> {
                bothAuth = false
                findViewById<ImageView>(R.id.iv_face).visibility = View.GONE
                bankAuth()
                return
            }
            "2" -> {
                bothAuth = false
                findViewById<ImageView>(R.id.iv_bank).visibility = View.GONE
                faceAuth("")
                return
            }
        }

        // Checks the face license up front, so the chain fails before the user completes the bank
        // step rather than after it.
        if (bothAuth) {
            val faceId = StsCacheUtil.getFaceLicenseID(this)
            val faceFileName = StsCacheUtil.getFaceLicenseFileName(this)
            if (TextUtils.isEmpty(faceId) || TextUtils.isEmpty(faceFileName)) {
                CertApplyFlow.getPendingCallback()?.invoke(ApplyCertResult(StsCodeTable.rtnCode_face_not_init_error, "\u672a\u521d\u59cb\u5316\u4eba\u8138\u8bc6\u522b\u53c2\u6570"))
                finish()
            } else {
                bankAuth()
            }
        }
    }

    private fun bankAuth() {
        val intent = Intent(this, PersonalBankActivity::class.java)
        intent.putExtra("stsUserInfo", stsUserInfo)
        startActivityForResult(intent, requestCodeBank)
    }

    /**
     * uniqueMark carries the bank step's mark as "bankUniqueMark". It is empty when face runs
     * alone.
     */
    private fun faceAuth(uniqueMark: String) {
        val faceId = StsCacheUtil.getFaceLicenseID(this)
        val faceFileName = StsCacheUtil.getFaceLicenseFileName(this)
        if (TextUtils.isEmpty(faceId) || TextUtils.isEmpty(faceFileName)) {
            CertApplyFlow.getPendingCallback()?.invoke(ApplyCertResult(StsCodeTable.rtnCode_face_not_init_error, "\u672a\u521d\u59cb\u5316\u4eba\u8138\u8bc6\u522b\u53c2\u6570"))
            finish()
            return
        }
        val intent = Intent(this, PersonalFaceActivity::class.java)
        intent.putExtra("stsUserInfo", stsUserInfo)
        intent.putExtra("bankUniqueMark", uniqueMark)
        startActivityForResult(intent, requestCodeFace)
    }

    public override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only RESULT_OK is handled. Other result codes leave this screen open without invoking
        // the callback.
        if (resultCode == Activity.RESULT_OK) {
            if (data != null) {
                val userInfo = data.getParcelableExtra<StsUserInfo>("stsUserInfo")
                val uniqueMark = data.getStringExtra("uniqueMark") ?: ""
                // Example with bothAuth true: bank OK → faceAuth(mark); face OK under
                // requestCodeFace → else branch → certApply or PIN entry.
                if (bothAuth && requestCode == requestCodeBank) {
                    faceAuth(uniqueMark)
                } else {
                    stsUserInfo?.also {
                        // Overwrites with the child's values, using empty strings when the
                        // returned info or a field is missing.
                        it.userName = userInfo?.userName ?: ""
                        it.cardType = userInfo?.cardType ?: ""
                        it.cardNum = userInfo?.cardNum ?: ""
                        if ("1" == spi) {
                            if (TextUtils.isEmpty(pin)) {
                                // 输入PIN页面
                                val intent = Intent(this, StsInputPinActivity::class.java)
                                intent.putExtra("stsUserInfo", it)
                                intent.putExtra("certType", StsConTable.cert_type_user)
                                intent.putExtra("uniqueMark", uniqueMark)
                                startActivity(intent)
                                // Finishes without invoking the pending callback; the PIN screen
                                // continues the flow.
                                finish()
                            } else {
                                // The PIN is cached only as its MD5 digest, together with the
                                // biometric flag.
                                StsCacheUtil.setPIN(this, StsBaseUtil.getMd5Str(pin))
                                StsCacheUtil.setFingerprintFlag(this, biometricFlag)
                                certApply(it, uniqueMark)
                            }
                        } else {
                            // 申请证书
                            certApply(it, uniqueMark)
                        }
                    }
                }
            } else {
                // An OK result without data is reported as an SDK data error.
                CertApplyFlow.getPendingCallback()?.invoke(ApplyCertResult(StsCodeTable.rtnCode_sdk_data_error, "SDK\u5185\u90e8\u6570\u636e\u4f20\u8f93\u9519\u8bef"))
                finish()
            }
        }
    }

    /**
     * Builds the request from cached app credentials, the verified user fields, a nonce and a
     * millisecond timestamp.
     */
    private fun certApply(stsUserInfo: StsUserInfo, uniqueMark: String) {
        val paramsMap = HashMap<String, String>()
        paramsMap["app_key"] = StsCacheUtil.getAppKey(this@PersonalAuthActivity)
        paramsMap["secret_key"] = StsCacheUtil.getSecretKey(this@PersonalAuthActivity)
        paramsMap["cert_category"] = "USER"
        paramsMap["dept_no"] = stsUserInfo.departmentNo
        paramsMap["user_name"] = stsUserInfo.userName
        paramsMap["card_type"] = stsUserInfo.cardType
        paramsMap["card_num"] = stsUserInfo.cardNum
        paramsMap["phone_num"] = stsUserInfo.phoneNum
        paramsMap["user_city"] = stsUserInfo.userCity
        paramsMap["user_email"] = stsUserInfo.userEmail
        paramsMap["cert_ext2"] = stsUserInfo.certExt2
        paramsMap["cert_ext3"] = stsUserInfo.certExt3
        paramsMap["cert_ext4"] = stsUserInfo.certExt4
        paramsMap["phone_info"] = StsBaseUtil.getDeviceIdentification(this@PersonalAuthActivity)
        paramsMap["version"] = StsConTable.sdk_version
        paramsMap["equipment_type"] = "android"
        paramsMap["unique_mark"] = uniqueMark
        paramsMap["nonce"] = StsBaseUtil.getRandomNumber()
        paramsMap["time"] = System.currentTimeMillis().toString()
        paramsMap["ci"] = "a"

        StsLoadingDialogUtil.showDialog(this)
        CertApi.requestCertApply(this, paramsMap) { resultCode, resultMsg ->
            StsLoadingDialogUtil.dismissDialog()
            // Certificates are read from StsCacheUtil rather than from the callback arguments, so
            // they are whatever the cache holds when the callback runs. They are passed on with
            // the code and message whether or not the request succeeded.
            val encCert = StsCacheUtil.getEncCert(this@PersonalAuthActivity)
            val signCert = StsCacheUtil.getSignCert(this@PersonalAuthActivity)
            val signCertInfo = StsCacheUtil.getSignCertInfo(this@PersonalAuthActivity)
            CertApplyFlow.getPendingCallback()?.invoke(ApplyCertResult(resultCode, resultMsg, encCert, signCert, signCertInfo, stsUserInfo))
            finish()
        }
    }

}
