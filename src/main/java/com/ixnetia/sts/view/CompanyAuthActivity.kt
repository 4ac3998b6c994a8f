/*
 * Collects a company's registration name and number, a person's name and ID number, a bank card
 * and a phone number. It has an SMS code sent to that phone and submits everything for enterprise
 * and bank verification. Fields already filled by an incoming StsCompanyInfo are locked. On
 * success it either opens StsInputPinActivity, when spi is "1", or requests an ENT certificate
 * directly, and applyCallback forwards that result to CertApplier's pending callback. Both network
 * calls first run judgeInputInfo, which also copies the trimmed text into the fields the requests
 * read, and leaving by back press reports a cancellation through the same callback.
 */
package com.ixnetia.sts.view

import android.content.Intent
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.text.TextUtils
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import com.ixnetia.sts.R
import com.ixnetia.sts.StsCodeTable
import com.ixnetia.sts.api.CertApi
import com.ixnetia.sts.apply.CertApplier
import com.ixnetia.sts.models.ApplyCertResult
import com.ixnetia.sts.models.StsCompanyInfo
import com.ixnetia.sts.util.StsBaseUtil
import com.ixnetia.sts.util.StsCacheUtil
import com.ixnetia.sts.util.StsConTable
import com.ixnetia.sts.util.StsLoadingDialogUtil
import com.ixnetia.sts.view.custom.StsValidCodeButton

class CompanyAuthActivity : StsBaseActivity() {
    /**
     * Set from the intent by init, and replaced by a fresh object when verification succeeds while
     * it is still null.
     */
    private var stsCompanyInfo: StsCompanyInfo? = null
    /**
     * Empty when the extra is absent; only the exact value "1" routes to the PIN screen, and any
     * other value applies for the certificate here.
     */
    private var spi = ""

    /**
     * These six hold trimmed snapshots that judgeInputInfo takes on each call; the request
     * builders read them afterwards, so they reflect the screen only as of the last validation.
     */
    private var companyName = ""
    private var companyNum = ""
    private var idCardName = ""
    private var idCardNum = ""
    private var bankCard = ""
    private var phoneNum = ""

    /**
     * Passed by reference to requestCertApply. It closes the loading dialog shown before that
     * request, reads the encryption certificate, signing certificate and signing info from
     * StsCacheUtil at the moment it runs, and sends them with the company info to the pending
     * callback before closing the screen.
     */
    fun applyCallback(resultCode: Int, resultMsg: String) {
        StsLoadingDialogUtil.dismissDialog()

        val encCert = StsCacheUtil.getEncCert(this)
        val signCert = StsCacheUtil.getSignCert(this)
        val signCertInfo = StsCacheUtil.getSignCertInfo(this)

        // With no pending callback registered, the result is dropped, but the screen still
        // finishes.
        CertApplier.getPendingCallback()?.invoke(
            ApplyCertResult(resultCode, resultMsg, encCert, signCert, signCertInfo, stsCompanyInfo)
        )

        finish()
    }

    /**
     * Runs from both onCreate and onNewIntent, so listeners are set again and the extras are read
     * again. A later intent without company info sets the field to null, but fields locked earlier
     * stay locked, because only non-empty values touch the views.
     */
    private fun init(intent: Intent) {
        stsCompanyInfo = intent.getParcelableExtra("stsCompanyInfo")
        spi = intent.getStringExtra("spi") ?: ""

        val tvTitle = findViewById<TextView>(R.id.tv_title)
        tvTitle.text = getString(R.string.activity_company_auth_title)

        val btnBack = findViewById<ImageView>(R.id.iv_back)
        btnBack.setOnClickListener { onBackPressed() }

        val btnGetCode = findViewById<StsValidCodeButton>(R.id.tv_valid_code)
        btnGetCode.setOnClickListener { onValidCodeClick() }

        val btnConfirm = findViewById<TextView>(R.id.tv_confirm)
        btnConfirm.setOnClickListener { onConfirmClick() }

        // Each non-empty value is written and disabled so it cannot be edited; empty ones stay
        // open, so with companyName "" and companyNo set, only the number field is locked.
        stsCompanyInfo?.let {
            if (it.companyName.isNotEmpty()) {
                findViewById<EditText>(R.id.et_company_name).setText(it.companyName)
                findViewById<EditText>(R.id.et_company_name).isEnabled = false
                findViewById<EditText>(R.id.et_company_name).isClickable = false
            }

            if (it.companyNo.isNotEmpty()) {
                findViewById<EditText>(R.id.et_company_num).setText(it.companyNo)
                findViewById<EditText>(R.id.et_company_num).isEnabled = false
                findViewById<EditText>(R.id.et_company_num).isClickable = false
            }

            if (it.userName.isNotEmpty()) {
                findViewById<EditText>(R.id.et_id_card_name).setText(it.userName)
                findViewById<EditText>(R.id.et_id_card_name).isEnabled = false
                findViewById<EditText>(R.id.et_id_card_name).isClickable = false
            }

            if (it.cardNum.isNotEmpty()) {
                findViewById<EditText>(R.id.et_id_card_num).setText(it.cardNum)
                findViewById<EditText>(R.id.et_id_card_num).isEnabled = false
                findViewById<EditText>(R.id.et_id_card_num).isClickable = false
            }
        }
    }

    /**
     * Reads and trims all six inputs before checking any, so the properties are updated even when
     * it returns false. Checks run in on-screen order and stop at the first empty one, showing one
     * toast; a field holding only spaces counts as empty after trimming.
     */
    private fun judgeInputInfo(): Boolean {
        companyName = findViewById<EditText>(R.id.et_company_name).text.toString().trim()
        companyNum = findViewById<EditText>(R.id.et_company_num).text.toString().trim()
        idCardName = findViewById<EditText>(R.id.et_id_card_name).text.toString().trim()
        idCardNum = findViewById<EditText>(R.id.et_id_card_num).text.toString().trim()
        bankCard = findViewById<EditText>(R.id.et_bank_card).text.toString().trim()
        phoneNum = findViewById<EditText>(R.id.et_phone_num).text.toString().trim()

        if (TextUtils.isEmpty(companyName)) {
            showToast(getString(R.string.sts_please_input_company_name))
            return false
        }

        if (TextUtils.isEmpty(companyNum)) {
            showToast(getString(R.string.sts_please_input_uscc))
            return false
        }

        if (TextUtils.isEmpty(idCardName)) {
            showToast(getString(R.string.sts_please_input_id_card_name))
            return false
        }

        if (TextUtils.isEmpty(idCardNum)) {
            showToast(getString(R.string.sts_please_input_id_card_num))
            return false
        }

        if (TextUtils.isEmpty(bankCard)) {
            showToast(getString(R.string.sts_please_input_bank_card_num))
            return false
        }

        if (TextUtils.isEmpty(phoneNum)) {
            showToast(getString(R.string.sts_please_input_bank_phone_num))
            return false
        }

        return true
    }

    private fun onConfirmClick() {
        if (judgeInputInfo()) {
            val validCode = findViewById<EditText>(R.id.et_valid_code).text.toString().trim()
            // Only the length is checked: "12345" and "1234567" are rejected, while any six
            // characters, digits or not, pass.
            if (TextUtils.isEmpty(validCode) || validCode.length != 6) {
                showToast(getString(R.string.sts_please_input_valid_code))
                return
            }

            // Sent to requestEntAndBankVerify; the name, numbers, card and phone come from the
            // snapshot taken by judgeInputInfo just above.
            val value = HashMap<String, String>()
            value["app_key"] = StsCacheUtil.getAppKey(this)
            value["secret_key"] = StsCacheUtil.getSecretKey(this)
            value["ent_name"] = companyName
            value["szhyh"] = companyNum
            value["user_name"] = idCardName
            value["id_card"] = idCardNum
            value["bank_card"] = bankCard
            value["phone"] = phoneNum
            value["verify_code"] = validCode
            value["version"] = StsConTable.sdk_version
            value["phone_info"] = StsBaseUtil.getDeviceIdentification(this)
            value["equipment_type"] = "android"
            value["nonce"] = StsBaseUtil.getRandomNumber()
            value["time"] = System.currentTimeMillis().toString()

            StsLoadingDialogUtil.showDialog(this)
            // The uniqueMark this callback receives is passed on to the PIN screen or to the
            // certificate request.
            CertApi.requestEntAndBankVerify(this, value) { resultCode: Int, resultMsg: String, uniqueMark: String ->
                StsLoadingDialogUtil.dismissDialog()
                if (resultCode == StsCodeTable.rtnCode_success) {
                    // When no company info arrived in the intent, a fresh object gets the verified
                    // fields and is kept, so the PIN screen and applyCallback are handed it too.
                    val stsCompanyInfo = stsCompanyInfo ?: StsCompanyInfo().also { this.stsCompanyInfo = it }
                    stsCompanyInfo.companyName = companyName
                    stsCompanyInfo.companyNo = companyNum
                    stsCompanyInfo.userName = idCardName
                    stsCompanyInfo.cardNum = idCardNum
                    stsCompanyInfo.phoneNum = phoneNum

                    if ("1" == spi) {
                        val intent = Intent(this, StsInputPinActivity::class.java)
                        // Sends this.stsCompanyInfo, which the line above made non-null and filled
                        // with the verified values.
                        intent.putExtra("stsCompanyInfo", this.stsCompanyInfo)
                        intent.putExtra("certType", StsConTable.cert_type_company)
                        intent.putExtra("uniqueMark", uniqueMark)
                        startActivity(intent)
                    } else {
                        // 申请证书
                        val map = HashMap<String, String>()
                        map["app_key"] = StsCacheUtil.getAppKey(this)
                        map["secret_key"] = StsCacheUtil.getSecretKey(this)
                        map["cert_category"] = "ENT"

                        map["dept_no"] = stsCompanyInfo.departmentNo
                        map["user_name"] = stsCompanyInfo.companyName
                        map["ent_register_no"] = stsCompanyInfo.companyNo
                        map["legal_person"] = stsCompanyInfo.userName
                        map["card_num"] = stsCompanyInfo.cardNum
                        map["phone_num"] = stsCompanyInfo.phoneNum
                        map["user_email"] = stsCompanyInfo.userEmail
                        map["cert_ext2"] = stsCompanyInfo.certExt2
                        map["cert_ext3"] = stsCompanyInfo.certExt3
                        map["cert_ext4"] = stsCompanyInfo.certExt4

                        map["phone_info"] = StsBaseUtil.getDeviceIdentification(this)
                        map["version"] = StsConTable.sdk_version
                        map["equipment_type"] = "android"
                        map["unique_mark"] = uniqueMark
                        map["nonce"] = StsBaseUtil.getRandomNumber()
                        map["time"] = System.currentTimeMillis().toString()
                        map["ci"] = "a"

                        StsLoadingDialogUtil.showDialog(this)
                        // The result arrives in applyCallback, which closes this second loading
                        // dialog and reports to the pending callback.
                        CertApi.requestCertApply(this, map, ::applyCallback)
                    }

                    // Runs on both success branches right after the PIN screen is started or the
                    // certificate request is sent; on failure the screen stays open and shows the
                    // server's message in a long toast.
                    finish()
                } else {
                    Toast.makeText(this, resultMsg, Toast.LENGTH_LONG).show()
                }
            }
        }
    }

    /**
     * All six fields must be filled before a code is sent, although the request itself carries
     * only the phone number. The button is reset before the request, starts its countdown on
     * success, is reset again on failure, and the server's message is shown as a toast either way.
     */
    private fun onValidCodeClick() {
        if (judgeInputInfo()) {
            val btnGetCode = findViewById<StsValidCodeButton>(R.id.tv_valid_code)
            btnGetCode.init()

            val map = HashMap<String, String>()
            map["app_key"] = StsCacheUtil.getAppKey(this)
            map["secret_key"] = StsCacheUtil.getSecretKey(this)
            map["version"] = StsConTable.sdk_version
            map["msg_type"] = "2"
            map["phone"] = phoneNum
            map["phone_info"] = StsBaseUtil.getDeviceIdentification(this)
            map["equipment_type"] = "android"
            map["nonce"] = StsBaseUtil.getRandomNumber()
            map["time"] = System.currentTimeMillis().toString()

            StsLoadingDialogUtil.showDialog(this)
            CertApi.requestSmsSend(this, map) {
                StsLoadingDialogUtil.dismissDialog()
                if (it.resultCode == StsCodeTable.rtnCode_success) {
                    btnGetCode.start()
                    findViewById<EditText>(R.id.et_valid_code).requestFocus()
                } else {
                    btnGetCode.init()
                }
                showToast(it.resultMsg)
            }
        }
    }

    /**
     * Also reached from the back icon set in init. It reports the canceled code with a fixed
     * message, then finishes without calling super.
     */
    override fun onBackPressed() {
        CertApplier.getPendingCallback()?.invoke(ApplyCertResult(StsCodeTable.rtnCode_canceled, "用户取消"))
        finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.sts_activity_company_auth)

        init(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        init(intent)
    }

    /**
     * Reads the theme colour on every start, so a colour changed in the cache shows when the user
     * returns; a new rounded drawable is built each time for the confirm button.
     */
    override fun onStart() {
        super.onStart()

        // 初始化主题色
        val themeColor = StsCacheUtil.getThemeColor(this)

        val tvTitle = findViewById<TextView>(R.id.tv_title)
        tvTitle.setBackgroundColor(themeColor)

        val btnGetCode = findViewById<StsValidCodeButton>(R.id.tv_valid_code)
        btnGetCode.setTextColor(themeColor)

        val drawable = GradientDrawable()
        drawable.cornerRadius = resources.getDimension(R.dimen.sts_dp_4)
        drawable.setColor(themeColor)

        val btnConfirm = findViewById<TextView>(R.id.tv_confirm)
        btnConfirm.background = drawable
    }
}
