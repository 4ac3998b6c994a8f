/*
 * Collects name, ID number, bank card and phone, has an SMS code sent to that phone, then submits
 * everything with the code for bank-card verification. On success it returns RESULT_OK with the
 * server's unique mark and a user info carrying the verified name, the ID-card type and the
 * number. Back press returns RESULT_CANCELED. Both buttons run judgeInputInfo first, which also
 * copies the trimmed text into the four fields the requests read, so those fields are only current
 * right after a validation. A name and ID number prefilled from the incoming user info are locked.
 */
package com.ixnetia.sts.view

import android.app.Activity
import android.content.Intent
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.text.TextUtils
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import com.ixnetia.sts.R
import com.ixnetia.sts.STShield
import com.ixnetia.sts.StsCodeTable
import com.ixnetia.sts.api.CertApi
import com.ixnetia.sts.models.CommonResult
import com.ixnetia.sts.models.StsUserInfo
import com.ixnetia.sts.util.StsBaseUtil
import com.ixnetia.sts.util.StsCacheUtil
import com.ixnetia.sts.util.StsConTable
import com.ixnetia.sts.util.StsLoadingDialogUtil
import com.ixnetia.sts.view.custom.StsValidCodeButton

class PersonalBankActivity : StsBaseActivity() {

    /**
     * Updated and returned on success. If no user info was passed in, a new StsUserInfo is created
     * at that point.
     */
    private var stsUserInfo: StsUserInfo? = null
    /**
     * These four are written only by judgeInputInfo and read by both request builders.
     */
    private var idCardName: String = ""
    private var idCardNum: String = ""
    private var bankPhone: String = ""
    private var bankCard: String = ""

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.sts_activity_personal_bank)
        init(intent)
    }

    public override fun onNewIntent(intent: Intent) = super.onNewIntent(intent).also {
        init(intent)
    }

    public override fun onStart() {
        super.onStart()
        // The cached theme colour is applied on each start to the title, the code button's text
        // and a 4dp-rounded confirm background.
        val color = StsCacheUtil.getThemeColor(this)
        findViewById<TextView>(R.id.tv_title).setBackgroundColor(color)
        findViewById<StsValidCodeButton>(R.id.tv_valid_code).setTextColor(color)
        val radius = resources.getDimension(R.dimen.sts_dp_4)
        val gradientDrawable = GradientDrawable()
        gradientDrawable.cornerRadius = radius
        gradientDrawable.setColor(color)
        findViewById<TextView>(R.id.tv_confirm).background = gradientDrawable
    }

    override fun onBackPressed() {
        // Returns no data; PersonalAuthActivity acts only on RESULT_OK.
        setResult(Activity.RESULT_CANCELED)
        finish()
    }

    private fun init(intent: Intent) {
        findViewById<TextView>(R.id.tv_title).text = getString(R.string.activity_download_cert_title)
        findViewById<ImageView>(R.id.iv_back).setOnClickListener { onBackPressed() }
        stsUserInfo = intent.getParcelableExtra("stsUserInfo")
        // Listeners are rebound on every init, including from onNewIntent.
        findViewById<StsValidCodeButton>(R.id.tv_valid_code).setOnClickListener { onValidCodeClick() }
        findViewById<TextView>(R.id.tv_confirm).setOnClickListener { onConfirmClick() }

        // 赋值
        stsUserInfo?.also {
            // Only non-empty values are filled and locked. Empty ones stay editable for the user
            // to type.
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

    private fun onValidCodeClick() {
        if (judgeInputInfo()) {
            // init() is called before the request and again on failure, while start() runs only
            // after a successful send.
            findViewById<StsValidCodeButton>(R.id.tv_valid_code).init()
            val model = HashMap<String, String>()
            model["app_key"] = StsCacheUtil.getAppKey(this@PersonalBankActivity)
            model["secret_key"] = StsCacheUtil.getSecretKey(this@PersonalBankActivity)
            model["version"] = StsConTable.sdk_version
            model["msg_type"] = "1"
            model["phone"] = bankPhone
            model["phone_info"] = StsBaseUtil.getDeviceIdentification(this@PersonalBankActivity)
            model["equipment_type"] = "android"
            model["nonce"] = StsBaseUtil.getRandomNumber()
            model["time"] = System.currentTimeMillis().toString()
            StsLoadingDialogUtil.showDialog(this@PersonalBankActivity)
            // The server's message is toasted in both outcomes. On success, focus also moves to
            // the code field.
            CertApi.requestSmsSend(this, model) { commonResult: CommonResult ->
                StsLoadingDialogUtil.dismissDialog()
                // 获取验证码回调
                if (commonResult.resultCode == StsCodeTable.rtnCode_success) {
                    findViewById<StsValidCodeButton>(R.id.tv_valid_code).start()
                    findViewById<EditText>(R.id.et_valid_code).requestFocus()
                } else {
                    findViewById<StsValidCodeButton>(R.id.tv_valid_code).init()
                }
                showToast(commonResult.resultMsg)
            }
        }
    }

    private fun onConfirmClick() {
        if (judgeInputInfo()) {
            val code: String = findViewById<EditText>(R.id.et_valid_code).text.toString().trim()
            // The trimmed code must be exactly six characters. For example, "12345" or "1234567"
            // shows the prompt instead of sending a request.
            if (!TextUtils.isEmpty(code) && code.length == 6) {
                val map: HashMap<String, String> = HashMap()
                map["app_key"] = StsCacheUtil.getAppKey(this@PersonalBankActivity)
                map["secret_key"] = StsCacheUtil.getSecretKey(this@PersonalBankActivity)
                map["user_name"] = idCardName
                map["id_card"] = idCardNum
                map["bank_card"] = bankCard
                map["phone"] = bankPhone
                map["verify_code"] = code
                map["version"] = StsConTable.sdk_version
                map["phone_info"] = StsBaseUtil.getDeviceIdentification(this@PersonalBankActivity)
                map["equipment_type"] = "android"
                map["nonce"] = StsBaseUtil.getRandomNumber()
                map["time"] = System.currentTimeMillis().toString()
                StsLoadingDialogUtil.showDialog(this@PersonalBankActivity)
                CertApi.requestBankVerify(this, map) { resultCode: Int, resultMsg: String, uniqueMark: String ->
                    StsLoadingDialogUtil.dismissDialog()
                    if (resultCode == StsCodeTable.rtnCode_success) {
                        // The card type is always set to the ID-card constant, because this form
                        // collects only an ID number.
                        val userInfo = stsUserInfo ?: StsUserInfo()
                        userInfo.userName = this@PersonalBankActivity.idCardName
                        userInfo.cardType = STShield.CARD_TYPE_ID_CARD
                        userInfo.cardNum = this@PersonalBankActivity.idCardNum
                        val intent = Intent()
                        intent.putExtra("uniqueMark", uniqueMark)
                        intent.putExtra("stsUserInfo", userInfo)
                        setResult(Activity.RESULT_OK, intent)
                        finish()
                    } else {
                        // On failure the screen stays open so the user can correct input and
                        // retry.
                        Toast.makeText(this@PersonalBankActivity, resultMsg, Toast.LENGTH_LONG).show()
                    }
                }
            } else {
                showToast(getString(R.string.sts_please_input_valid_code))
            }
        }
    }

    // 判断认证信息
    private fun judgeInputInfo(): Boolean {
        // Fields are read before any check, so they hold the current text even when validation
        // stops early. Checks run in the order name, ID, bank card, phone. The first empty one
        // shows its prompt and returns false.
        idCardName = findViewById<EditText>(R.id.et_id_card_name).text.toString().trim()
        idCardNum = findViewById<EditText>(R.id.et_id_card_num).text.toString().trim()
        bankCard = findViewById<EditText>(R.id.et_bank_card).text.toString().trim()
        bankPhone = findViewById<EditText>(R.id.et_phone_num).text.toString().trim()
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
        if (TextUtils.isEmpty(bankPhone)) {
            showToast(getString(R.string.sts_please_input_bank_phone_num))
            return false
        }
        return true
    }

}
