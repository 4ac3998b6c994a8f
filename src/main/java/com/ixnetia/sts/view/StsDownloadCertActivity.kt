/*
 * Runs the certificate download screen: it collects a phone number and an SMS code, calls the
 * certificate service and reports a GetCertResult to whatever callback DownloadCertRouter holds.
 * Control goes from the code button (onValidCodeClick sends the SMS) to confirm (onConfirm runs a
 * preprocess call), then to downloadCert, either directly or after StsInputPinActivity returns
 * through onActivityResult. The fields phoneNum, departmentNo and validCode are shared state: init
 * fills the first two from the intent, the click handlers refresh them from the inputs, and
 * downloadCert reads them later. Going back and every downloadCert outcome report to the callback
 * and close the screen.
 */
package com.ixnetia.sts.view

import android.content.Intent
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.text.TextUtils
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView

import com.ixnetia.sts.R
import com.ixnetia.sts.STShield
import com.ixnetia.sts.StsCodeTable
import com.ixnetia.sts.apply.DownloadCertRouter
import com.ixnetia.sts.api.CertApi
import com.ixnetia.sts.models.GetCertResult
import com.ixnetia.sts.util.StsBaseUtil
import com.ixnetia.sts.util.StsCacheUtil
import com.ixnetia.sts.util.StsConTable
import com.ixnetia.sts.util.StsLoadingDialogUtil
import com.ixnetia.sts.view.custom.StsValidCodeButton

import java.util.HashMap

class StsDownloadCertActivity: StsBaseActivity() {

    /**
     * Defaults to the sign certificate type when the intent has no "certType" extra; downloadCert
     * uses it to pick which certificate info goes into the result.
     */
    private var certType: Int = 0
    private var phoneNum: String = ""
    private var departmentNo: String = ""
    /**
     * Set only in onConfirm, so downloadCert must run after onConfirm has read the code field; it
     * is not read again after the PIN screen returns.
     */
    private var validCode: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.sts_activity_download_cert)
        // onCreate and onNewIntent both go through init, so a reused instance re-reads its extras
        // and re-binds its listeners.
        init(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        init(intent)
    }

    override fun onStart() {
        super.onStart()
        // The theme color is applied on every start, not only on create, so a color cached while
        // the screen was stopped is picked up when it returns.
        val themeColor = StsCacheUtil.getThemeColor(this)
        findViewById<TextView>(R.id.tv_title).setBackgroundColor(themeColor)
        val gradientDrawable = GradientDrawable()
        gradientDrawable.cornerRadius = resources.getDimension(R.dimen.sts_dp_4)
        gradientDrawable.setColor(themeColor)
        findViewById<TextView>(R.id.tv_confirm).background = gradientDrawable
    }

    // 返回键与返回箭头一样，回调用户取消
    override fun onBackPressed() {
        // The callback is nullable, so with no registered listener the screen just closes without
        // reporting.
        DownloadCertRouter.getCallback()?.invoke(GetCertResult(StsCodeTable.rtnCode_canceled, "用户取消"))
        finish()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        super.onActivityResult(requestCode, resultCode, intent)
        // Only the result code is checked, not the request code, so any RESULT_OK result here
        // starts the download, including the one from the PIN screen opened in onConfirm.
        if (resultCode == RESULT_OK) {
            downloadCert()
        }
    }

    private fun init(intent: Intent) {
        findViewById<TextView>(R.id.tv_title).text = getString(R.string.activity_download_cert_title)
        findViewById<ImageView>(R.id.iv_back).setOnClickListener { onBackPressed() }
        findViewById<StsValidCodeButton>(R.id.tv_valid_code).setOnClickListener { onValidCodeClick() }
        findViewById<TextView>(R.id.tv_confirm).setOnClickListener { onConfirm() }
        certType = intent.getIntExtra("certType", STShield.CERT_TYPE_SIGNCERT)
        // Missing extras become empty strings, so departmentNo is sent as "" rather than null in
        // every request.
        phoneNum = intent.getStringExtra("phoneNum") ?: ""
        departmentNo = intent.getStringExtra("departmentNo") ?: ""
        // The phone field is prefilled only when a number was passed; an empty extra leaves
        // whatever the user typed.
        if (!TextUtils.isEmpty(phoneNum)) {
            findViewById<EditText>(R.id.et_phone_num).setText(phoneNum)
        }
    }

    private fun onValidCodeClick() {
        // The number is re-read from the input on each click, overwriting the value from the
        // intent, so an edited number is the one the SMS goes to.
        phoneNum = findViewById<EditText>(R.id.et_phone_num).text.toString()
        if (TextUtils.isEmpty(phoneNum)) {
            showToast("请输入手机号码！")
            return
        }
        val paramsMap: HashMap<String, String> = HashMap()
        paramsMap["app_key"] = StsCacheUtil.getAppKey(this)
        paramsMap["secret_key"] = StsCacheUtil.getSecretKey(this)
        paramsMap["version"] = StsConTable.sdk_version
        paramsMap["cert_category"] = "USER"
        paramsMap["dept_no"] = departmentNo
        paramsMap["msg_type"] = "4"
        paramsMap["phone"] = phoneNum
        paramsMap["phone_info"] = StsBaseUtil.getDeviceIdentification(this)
        paramsMap["equipment_type"] = "android"
        paramsMap["nonce"] = StsBaseUtil.getRandomNumber()
        paramsMap["time"] = System.currentTimeMillis().toString()
        StsLoadingDialogUtil.showDialog(this)
        // The loading dialog is dismissed first in the callback so it closes on both outcomes; the
        // server message is shown as a toast either way.
        CertApi.requestSmsSend(this, paramsMap) { commonResult ->
            StsLoadingDialogUtil.dismissDialog()
            if (commonResult.resultCode == StsCodeTable.rtnCode_success) {
                findViewById<StsValidCodeButton>(R.id.tv_valid_code).start()
                findViewById<EditText>(R.id.et_valid_code).requestFocus()
            } else {
                // On failure the button is put back with init(), so the user can ask for a code
                // again.
                findViewById<StsValidCodeButton>(R.id.tv_valid_code).init()
            }
            showToast(commonResult.resultMsg)
        }
    }

    private fun onConfirm() {
        phoneNum = findViewById<EditText>(R.id.et_phone_num).text.toString()
        if (TextUtils.isEmpty(phoneNum)) {
            showToast("请输入手机号码！")
            return
        }
        validCode = findViewById<EditText>(R.id.et_valid_code).text.toString()
        if (TextUtils.isEmpty(validCode)) {
            showToast("请输入验证码！")
            return
        }
        val paramsMap: HashMap<String, String> = HashMap()
        paramsMap["app_key"] = StsCacheUtil.getAppKey(this)
        paramsMap["secret_key"] = StsCacheUtil.getSecretKey(this)
        paramsMap["cert_category"] = "USER"
        paramsMap["phone_num"] = phoneNum
        paramsMap["dept_no"] = departmentNo
        paramsMap["phone_info"] = StsBaseUtil.getDeviceIdentification(this)
        paramsMap["nonce"] = StsBaseUtil.getRandomNumber()
        paramsMap["time"] = System.currentTimeMillis().toString()
        StsLoadingDialogUtil.showDialog(this)
        // Preprocess decides whether a PIN step is needed before the download. On failure the
        // caller is told but the activity stays open.
        CertApi.requestPreprocess(this, paramsMap) {result ->
            StsLoadingDialogUtil.dismissDialog()
            if (result.resultCode == StsCodeTable.rtnCode_success) {
                // The string "1" in spi sends the user to the PIN screen first; any other value,
                // null included, downloads at once.
                if ("1" == result.spi) {
                    val intent = Intent(this, StsInputPinActivity::class.java)
                    intent.putExtra("certType", StsConTable.cert_type_download_cert)
                    // The download does not happen here; it is deferred to onActivityResult, which
                    // calls downloadCert only when the PIN screen returns RESULT_OK.
                    startActivityForResult(intent, 7201)
                } else {
                    downloadCert()
                }
            } else {
                DownloadCertRouter.getCallback()?.invoke(GetCertResult(result.resultCode, result.resultMsg))
            }
        }
    }

    private fun downloadCert() {
        // Builds the download request from the shared fields, so phoneNum and validCode carry the
        // values captured by the last onConfirm.
        val paramsMap: HashMap<String, String> = HashMap()
        paramsMap["app_key"] = StsCacheUtil.getAppKey(this)
        paramsMap["secret_key"] = StsCacheUtil.getSecretKey(this)
        paramsMap["cert_category"] = "USER"
        paramsMap["phone_num"] = phoneNum
        paramsMap["dept_no"] = departmentNo
        paramsMap["verify_code"] = validCode
        paramsMap["cert_ext2"] = ""
        paramsMap["cert_ext3"] = ""
        paramsMap["cert_ext4"] = ""
        paramsMap["phone_info"] = StsBaseUtil.getDeviceIdentification(this)
        paramsMap["version"] = StsConTable.sdk_version
        paramsMap["equipment_type"] = "android"
        paramsMap["nonce"] = StsBaseUtil.getRandomNumber()
        paramsMap["time"] = System.currentTimeMillis().toString()
        paramsMap["ci"] = "a"
        StsLoadingDialogUtil.showDialog(this)
        CertApi.requestCertDown(this, paramsMap) { errorCode, errorMsg ->
            StsLoadingDialogUtil.dismissDialog()
            // Both branches report to the callback and finish, so each download attempt ends the
            // screen whatever its outcome.
            if (errorCode == StsCodeTable.rtnCode_success) {
                val result = GetCertResult()
                result.resultCode = StsCodeTable.rtnCode_success
                result.resultMsg = "成功"
                // Both certificates are read from StsCacheUtil after the call; only stsCertInfo
                // depends on certType.
                result.enCert = StsCacheUtil.getEncCert(this)
                result.signCert = StsCacheUtil.getSignCert(this)
                if (certType == STShield.CERT_TYPE_SIGNCERT) {
                    result.stsCertInfo = StsCacheUtil.getSignCertInfo(this)
                } else {
                    result.stsCertInfo = StsCacheUtil.getEncCertInfo(this)
                }
                DownloadCertRouter.getCallback()?.invoke(result)
                finish()
            } else {
                DownloadCertRouter.getCallback()?.invoke(GetCertResult(errorCode, errorMsg))
                finish()
            }
        }
    }

}
