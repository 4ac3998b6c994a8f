/*
 * Collects an ID-card name and number, sends the user to the liveness capture screen, then submits
 * the captured face image with those details to CertApi.requestPoliceVerify and hands the outcome
 * back to its caller. init fills and locks the fields from an incoming StsUserInfo and wires up
 * the buttons. The confirm click validates input through judgeInputInfo, which stores the trimmed
 * values in idCardName and idCardNum. onActivityResult reads those stored values, so they must be
 * captured before the capture screen is launched, and the clickAble flag, set again in onStart,
 * stops one tap from launching it twice.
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
import com.ixnetia.sts.STShield
import com.ixnetia.sts.StsCodeTable
import com.ixnetia.sts.api.CertApi
import com.ixnetia.sts.models.StsUserInfo
import com.ixnetia.sts.util.StsBaseUtil
import com.ixnetia.sts.util.StsCacheUtil
import com.ixnetia.sts.util.StsConTable
import com.ixnetia.sts.util.StsLoadingDialogUtil

class PersonalFaceActivity : StsBaseActivity() {

    /**
     * Guards the confirm button: cleared when the capture screen is launched and set again in
     * onStart, which runs again when this screen comes back to the foreground.
     */
    private var clickAble = false

    private var stsUserInfo: StsUserInfo? = null
    private var idCardName = ""
    private var idCardNum = ""
    /**
     * Taken from the launching intent and sent unchanged as unique_mark in the verification
     * request; empty when the extra is absent.
     */
    private var bankUniqueMark = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.sts_activity_personal_face)
        init(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        init(intent)
    }

    override fun onStart() {
        super.onStart()

        val themeColor = StsCacheUtil.getThemeColor(this)
        val tvTitle = findViewById<TextView>(R.id.tv_title)
        tvTitle.setBackgroundColor(themeColor)
        val drawable = GradientDrawable().apply {
            cornerRadius = resources.getDimension(R.dimen.sts_dp_4)
            setColor(themeColor)
        }
        val tvConfirm = findViewById<TextView>(R.id.tv_confirm)
        tvConfirm.background = drawable

        // Set last, so taps are accepted only once onStart has run; after returning from the
        // capture screen this reopens the button.
        clickAble = true
    }

    /**
     * Runs from both onCreate and onNewIntent, so a new intent replaces stsUserInfo and
     * bankUniqueMark and re-registers the listeners on the same views.
     */
    private fun init(intent: Intent) {
        val tvTitle = findViewById<TextView>(R.id.tv_title)
        tvTitle.text = getString(R.string.activity_download_cert_title)
        val ivBack = findViewById<ImageView>(R.id.iv_back)
        ivBack.setOnClickListener {
            onBackPressed()
        }
        stsUserInfo = intent.getParcelableExtra("stsUserInfo")
        bankUniqueMark = intent.getStringExtra("bankUniqueMark") ?: ""
        val tvConfirm = findViewById<TextView>(R.id.tv_confirm)
        tvConfirm.setOnClickListener {
            if (clickAble && judgeInputInfo()) {
                clickAble = false
                val intent = Intent(this, PersonalFaceResultActivity::class.java)
                startActivityForResult(intent, 7201)
            }
        }
        // Only non-empty values are filled in, and those fields are disabled so the given identity
        // cannot be edited; an empty value leaves its field open for typing.
        stsUserInfo?.let {
            if (it.userName.isNotEmpty()) {
                val etIdCardName = findViewById<EditText>(R.id.et_id_card_name)
                etIdCardName.setText(it.userName)
                etIdCardName.isEnabled = false
                etIdCardName.isClickable = false
            }
            if (it.cardNum.isNotEmpty()) {
                val etIdCardNum = findViewById<EditText>(R.id.et_id_card_num)
                etIdCardNum.setText(it.cardNum)
                etIdCardNum.isEnabled = false
                etIdCardNum.isClickable = false
            }
        }
    }

    /**
     * Returns RESULT_CANCELED with no data intent, so the caller gets no extras to read.
     */
    override fun onBackPressed() {
        this.setResult(RESULT_CANCELED)
        finish()
    }

    /**
     * Stores the trimmed texts in the fields before checking them and reports only the first gap:
     * an empty name is reported before an empty number.
     */
    private fun judgeInputInfo(): Boolean {
        val etIdCardName = findViewById<EditText>(R.id.et_id_card_name)
        idCardName = etIdCardName.text.toString().trim()
        val etIdCardNum = findViewById<EditText>(R.id.et_id_card_num)
        idCardNum = etIdCardNum.text.toString().trim()
        if (TextUtils.isEmpty(idCardName)) {
            showToast(getString(R.string.sts_please_input_id_card_name))
            return false
        }
        if (TextUtils.isEmpty(idCardNum)) {
            showToast(getString(R.string.sts_please_input_id_card_num))
            return false
        }
        return true
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A missing data intent ends here with no message, whatever the result code.
        if (null == data) {
            return
        }

        // RESULT_OK comes from PersonalFaceResultActivity.success with a bestImage extra; any
        // other code is expected to carry resultMsg instead.
        if (resultCode == RESULT_OK) {
            val bestImage = data.getStringExtra("bestImage")
            // Request parameters: credentials from StsCacheUtil, the values captured by
            // judgeInputInfo, the captured image, device details, and a random nonce plus a
            // millisecond timestamp.
            val map = HashMap<String, String>()
            map["app_key"] = StsCacheUtil.getAppKey(this)
            map["secret_key"] = StsCacheUtil.getSecretKey(this)
            map["user_name"] = idCardName
            map["id_card"] = idCardNum
            map["best_image"] = bestImage ?: ""
            map["version"] = StsConTable.sdk_version
            map["equipment_type"] = "android"
            map["phone_info"] = StsBaseUtil.getDeviceIdentification(this)
            map["unique_mark"] = bankUniqueMark
            map["nonce"] = StsBaseUtil.getRandomNumber()
            map["time"] = System.currentTimeMillis().toString()

            StsLoadingDialogUtil.showDialog(this)
            CertApi.requestPoliceVerify(
                this,
                map
            ) { code: Int, resultMsg: String, uniqueMark: String ->
                StsLoadingDialogUtil.dismissDialog()
                if (code == StsCodeTable.rtnCode_success) {
                    // Reuses the incoming user info when present, overwriting its name, card type
                    // and number with the verified values; otherwise a new StsUserInfo is filled.
                    val ui = stsUserInfo ?: StsUserInfo()
                    ui.userName = idCardName
                    ui.cardType = STShield.CARD_TYPE_ID_CARD
                    ui.cardNum = idCardNum
                    val intent = Intent()
                    intent.putExtra("uniqueMark", uniqueMark)
                    intent.putExtra("stsUserInfo", ui)
                    this.setResult(RESULT_OK, intent)
                    finish()
                } else {
                    // On failure the screen stays open; clickAble was already set again by
                    // onStart, so the user can retry the capture.
                    Toast.makeText(this, resultMsg, Toast.LENGTH_LONG).show()
                }
            }
        } else {
            // Shows the capture screen's reason, such as a user cancel, a timeout or a permission
            // refusal.
            val resultMsg = data.getStringExtra("resultMsg")
            Toast.makeText(this, resultMsg, Toast.LENGTH_LONG).show()
        }
    }

}
