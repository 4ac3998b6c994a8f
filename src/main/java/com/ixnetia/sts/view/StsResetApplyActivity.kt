/*
 * Runs a certificate reset application screen whose visible step comes entirely from the reset
 * status cached by StsCacheUtil: apply, under review, enter a verification code, or hand off to
 * StsResetPinActivity once reviewed. init reads the certificate owner data from the Intent and
 * wires three buttons. Each button builds a parameter map of cached keys, device identification, a
 * nonce and a timestamp, then shows a loading dialog and calls a CertApi request. Every request
 * callback goes through refreshView(code, msg), which dismisses the dialog, toasts the message and
 * re-reads the cached status to pick the layout. onStart tints the title and buttons with the
 * cached theme color.
 */
package com.ixnetia.sts.view

import android.content.Intent
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import com.ixnetia.sts.R
import com.ixnetia.sts.api.CertApi
import com.ixnetia.sts.models.StsCompanyInfo
import com.ixnetia.sts.models.StsUserInfo
import com.ixnetia.sts.models.StsVHInfo
import com.ixnetia.sts.util.StsBaseUtil
import com.ixnetia.sts.util.StsCacheUtil
import com.ixnetia.sts.util.StsConTable
import com.ixnetia.sts.util.StsLoadingDialogUtil
import com.ixnetia.sts.util.StsToastUtil

import java.util.HashMap

class StsResetApplyActivity : StsBaseActivity() {

    /**
     * Selects which identity fields the apply request sends; init sets it from the Intent,
     * defaulting to the personal type when the extra is absent.
     */
    private var certType = 0
    /**
     * Only one of these three holders is read per request, chosen by certType; the others may stay
     * null.
     */
    private var stsUserInfo : StsUserInfo? = null
    private var stsCompanyInfo : StsCompanyInfo? = null
    private var stsVHInfo : StsVHInfo? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The layout must be set before init, because init and refreshView look up views with
        // findViewById.
        setContentView(R.layout.sts_activity_reset_apply)
        init(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Re-running init replaces the certificate data and attaches fresh listeners to the
        // existing views, so the screen follows the newest Intent.
        init(intent)
    }

    override fun onStart() {
        // Runs on every return to the foreground, so a changed theme color is applied each time.
        super.onStart()
        val themeColor = StsCacheUtil.getThemeColor(this)
        val titleView = findViewById<TextView>(R.id.tv_title)
        titleView.setBackgroundColor(themeColor)
        // One GradientDrawable instance is assigned to all three buttons, giving them the same 4dp
        // rounded theme-colored background.
        val shape = GradientDrawable()
        shape.cornerRadius = this.resources.getDimension(R.dimen.sts_dp_4)
        shape.setColor(themeColor)
        val btnApply = findViewById<TextView>(R.id.btn_make_sure_and_apply)
        btnApply.background = shape
        val btnRefresh = findViewById<TextView>(R.id.btn_refresh_reset_status)
        btnRefresh.background = shape
        val btnValid = findViewById<TextView>(R.id.btn_valid_code_ok)
        btnValid.background = shape
    }

    /**
     * Called from both onCreate and onNewIntent; ends with refreshView so the first visible step
     * matches the cached status.
     */
    private fun init(intent: Intent) {
        certType = intent.getIntExtra("certType", StsConTable.cert_type_user)
        stsUserInfo = intent.getParcelableExtra<StsUserInfo?>("stsUserInfo")
        stsCompanyInfo = intent.getParcelableExtra<StsCompanyInfo?>("stsCompanyInfo")
        stsVHInfo = intent.getParcelableExtra<StsVHInfo?>("stsVHInfo")
        val titleView = findViewById<TextView>(R.id.tv_title)
        titleView.text = this.getString(R.string.activity_apply_reset_title)
        val ivBack = findViewById<ImageView>(R.id.iv_back)
        ivBack.setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                onBackPressed()
            }
        })
        val btnApply = findViewById<TextView>(R.id.btn_make_sure_and_apply)
        btnApply.setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                // A HashMap<String, String> cannot hold nulls, so each missing field falls back to
                // an empty string.
                val parameter = HashMap<String, String>()
                parameter["app_key"] = StsCacheUtil.getAppKey(this@StsResetApplyActivity)
                parameter["secret_key"] = StsCacheUtil.getSecretKey(this@StsResetApplyActivity)
                parameter["unique_id"] = StsCacheUtil.getUniqueId(this@StsResetApplyActivity)
                // Any certType other than the user and company constants, including unknown
                // values, takes the else branch and sends only stsVHInfo's user name.
                when (certType) {
                    // personal certificate
                    StsConTable.cert_type_user -> {
                        parameter["user_name"] = stsUserInfo?.userName ?: ""
                        parameter["card_type"] = stsUserInfo?.cardType ?: ""
                        parameter["card_num"] = stsUserInfo?.cardNum ?: ""
                        parameter["phone_num"] = stsUserInfo?.phoneNum ?: ""
                    }

                    // company certificate
                    StsConTable.cert_type_company -> {
                        parameter["user_name"] = stsCompanyInfo?.companyName ?: ""
                        parameter["ent_register_no"] = stsCompanyInfo?.companyNo ?: ""
                    }

                    else -> {
                        parameter["user_name"] = stsVHInfo?.userName ?: ""
                    }
                }
                // nonce and time are generated anew on every click, so a repeated tap sends a
                // different request.
                parameter["phone_info"] = StsBaseUtil.getDeviceIdentification(this@StsResetApplyActivity)
                parameter["nonce"] = StsBaseUtil.getRandomNumber()
                parameter["time"] = System.currentTimeMillis().toString()
                // The dialog is dismissed only in refreshView(code, msg), so it stays up until the
                // CertApi callback fires.
                StsLoadingDialogUtil.showDialog(this@StsResetApplyActivity)
                CertApi.requestCertPasswordReset(this@StsResetApplyActivity, parameter
                ) { code, msg ->
                    refreshView(code, msg)
                }
            }
        })
        val btnRefresh = findViewById<TextView>(R.id.btn_refresh_reset_status)
        btnRefresh.setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                val parameter = HashMap<String, String>()
                parameter["app_key"] = StsCacheUtil.getAppKey(this@StsResetApplyActivity)
                parameter["secret_key"] = StsCacheUtil.getSecretKey(this@StsResetApplyActivity)
                parameter["unique_id"] = StsCacheUtil.getUniqueId(this@StsResetApplyActivity)
                // Refresh and verify both send the cached unique_reset value, which links them to
                // the earlier application.
                parameter["unique_reset"] = StsCacheUtil.getUniqueReset(this@StsResetApplyActivity)
                parameter["phone_info"] = StsBaseUtil.getDeviceIdentification(this@StsResetApplyActivity)
                parameter["nonce"] = StsBaseUtil.getRandomNumber()
                parameter["time"] = System.currentTimeMillis().toString()

                StsLoadingDialogUtil.showDialog(this@StsResetApplyActivity)
                CertApi.requestCertPasswordResetResult(this@StsResetApplyActivity, parameter
                ) { code, msg ->
                    refreshView(code, msg)
                }
            }
        })
        val btnSure = findViewById<TextView>(R.id.btn_valid_code_ok)
        btnSure.setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                val edValid = findViewById<EditText>(R.id.et_valid_code)
                // Trimming makes whitespace-only input count as empty and show the toast instead
                // of sending a request.
                val validCode = edValid.text.toString().trim()
                if (TextUtils.isEmpty(validCode)) {
                    StsToastUtil.showToastLongTime(this@StsResetApplyActivity, "请输入验证码")
                } else {
                    val parameter = HashMap<String, String>()
                    parameter["app_key"] = StsCacheUtil.getAppKey(this@StsResetApplyActivity)
                    parameter["secret_key"] = StsCacheUtil.getSecretKey(this@StsResetApplyActivity)
                    parameter["unique_id"] = StsCacheUtil.getUniqueId(this@StsResetApplyActivity)
                    parameter["unique_reset"] =
                        StsCacheUtil.getUniqueReset(this@StsResetApplyActivity)
                    parameter["verify_code"] = validCode
                    parameter["phone_info"] =
                        StsBaseUtil.getDeviceIdentification(this@StsResetApplyActivity)
                    parameter["nonce"] = StsBaseUtil.getRandomNumber()
                    parameter["time"] = System.currentTimeMillis().toString()

                    StsLoadingDialogUtil.showDialog(this@StsResetApplyActivity)
                    CertApi.requestCertPasswordResetResult2(this@StsResetApplyActivity, parameter
                    ) { code, msg ->
                        refreshView(code, msg)
                    }
                }
            }
        })

        refreshView()
    }

    /**
     * code is not checked; the message is shown for success and failure alike, and the layout is
     * then rebuilt from the cached status.
     */
    private fun refreshView(code: Int, msg: String) {
        StsLoadingDialogUtil.dismissDialog()
        showToast(msg)
        refreshView()
    }

    /**
     * Shows exactly one of the apply, review and verification layouts for the three matching
     * statuses. A status matching no branch leaves visibility and title unchanged.
     */
    private fun refreshView() {
        when(StsCacheUtil.getResetApplyStatus(this)) {
            StsConTable.reset_pin_status_not_apply -> {
                val titleView = findViewById<TextView>(R.id.tv_title)
                titleView.text = this.resources.getString(R.string.activity_apply_reset_title)
                val applyLayout = findViewById<RelativeLayout>(R.id.rl_apply)
                applyLayout.visibility = View.VISIBLE
                val reviewLayout = findViewById<RelativeLayout>(R.id.rl_refresh)
                reviewLayout.visibility = View.GONE
                val validLayout = findViewById<LinearLayout>(R.id.rl_valid_code)
                validLayout.visibility = View.GONE
            }
            StsConTable.reset_pin_status_reviewing -> {
                val titleView = findViewById<TextView>(R.id.tv_title)
                titleView.text = this.resources.getString(R.string.activity_reset_review_title)
                val applyLayout = findViewById<RelativeLayout>(R.id.rl_apply)
                applyLayout.visibility = View.GONE
                val reviewLayout = findViewById<RelativeLayout>(R.id.rl_refresh)
                reviewLayout.visibility = View.VISIBLE
                val validLayout = findViewById<LinearLayout>(R.id.rl_valid_code)
                validLayout.visibility = View.GONE
            }
            StsConTable.reset_pin_status_valid_code -> {
                val titleView = findViewById<TextView>(R.id.tv_title)
                titleView.text = this.resources.getString(R.string.activity_reset_valid_code_title)
                val applyLayout = findViewById<RelativeLayout>(R.id.rl_apply)
                applyLayout.visibility = View.GONE
                val reviewLayout = findViewById<RelativeLayout>(R.id.rl_refresh)
                reviewLayout.visibility = View.GONE
                val validLayout = findViewById<LinearLayout>(R.id.rl_valid_code)
                validLayout.visibility = View.VISIBLE
                // The phone field is pre-filled from the ST value of the cached signing
                // certificate's subject DN. If no certificate is cached, the field keeps its
                // current text.
                val signCertInfo = StsCacheUtil.getSignCertInfo(this)
                if (signCertInfo != null) {
                    val edPhone = findViewById<EditText>(R.id.et_phone_num)
                    edPhone.setText(signCertInfo.subjectDN.ST)
                }
            }
            StsConTable.reset_pin_status_reviewed -> {
                // Finishing after the launch removes this screen from the back stack, so Back in
                // the PIN screen does not return here.
                val resetPinIntent = Intent(this, StsResetPinActivity::class.java)
                startActivity(resetPinIntent)
                finish()
            }
        }
    }

    /**
     * The back arrow also routes here. super closes the screen first, then a pending verification
     * step is reset to not-applied, so the next visit starts at the apply layout.
     */
    override fun onBackPressed() {
        super.onBackPressed()
        if (StsCacheUtil.getResetApplyStatus(this) == StsConTable.reset_pin_status_valid_code) {
            StsCacheUtil.setResetApplyStatus(this, StsConTable.reset_pin_status_not_apply)
        }
    }
}
