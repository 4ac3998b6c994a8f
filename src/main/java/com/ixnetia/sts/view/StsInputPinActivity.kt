/*
 * Collects a six-digit PIN twice on a shuffled on-screen number keyboard, stores the MD5 of the
 * entered codes, then continues according to certType. Tapping either field reshuffles the keys
 * and routes key presses into that field's own buffer, while the field itself shows only
 * asterisks. OK checks both lengths and equality before saving and submitting. Submission builds a
 * common parameter map, adds per-type fields, shows a loading dialog and hands the outcome to the
 * pending callback of the matching applier, then closes. Back sends a cancel result the same way,
 * and a download-certificate run simply returns RESULT_OK.
 */
package com.ixnetia.sts.view

import android.content.Intent
import android.graphics.drawable.GradientDrawable
import android.inputmethodservice.Keyboard
import android.inputmethodservice.KeyboardView
import android.os.Bundle
import android.util.TypedValue
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.ixnetia.sts.R
import com.ixnetia.sts.StsCodeTable
import com.ixnetia.sts.api.CertApi
import com.ixnetia.sts.apply.CertApplier
import com.ixnetia.sts.apply.CertApplyFlow
import com.ixnetia.sts.apply.CertApplyManager
import com.ixnetia.sts.apply.VhCertApplier
import com.ixnetia.sts.jni.NativeLoader
import com.ixnetia.sts.models.ApplyCertResult
import com.ixnetia.sts.models.StsCertInfo
import com.ixnetia.sts.models.StsCompanyInfo
import com.ixnetia.sts.models.StsUserInfo
import com.ixnetia.sts.models.StsVHInfo
import com.ixnetia.sts.util.StsBaseUtil
import com.ixnetia.sts.util.StsCacheUtil
import com.ixnetia.sts.util.StsConTable
import com.ixnetia.sts.util.StsLoadingDialogUtil
import com.ixnetia.sts.view.custom.StsKeyboardView
import java.util.ArrayList
import java.util.HashMap
import java.util.Random

/**
 * 设置PIN码：两次输入6位PIN码，保存其MD5后按certType继续申请证书、解绑或下载证书
 */
class StsInputPinActivity : StsBaseActivity() {
    /**
     * The field being typed into; null until one is tapped, and while it is null every key press
     * is ignored.
     */
    private var mEditText: TextView? = null
    /**
     * Loaded in init from keyboard_numbers; designKeys rewrites its digit keys in place each time
     * a field is tapped.
     */
    private var mNumberKeyboard: Keyboard? = null
    /**
     * Hold the key codes typed into each field, one char per digit, kept in step with the
     * asterisks shown; their contents, not the fields' text, are compared and hashed.
     */
    private var sbFirst = StringBuilder()
    private var sbSecond = StringBuilder()
    /**
     * Unselected field text size in pixels, read in onStart; selectField adds 5 px for the
     * selected field.
     */
    private var textSize: Float = 0f
    /**
     * Chooses which buffer onKey writes to: true for the first field, set together with mEditText
     * when a field is tapped.
     */
    private var firstSelected = true
    /**
     * Read from the certType extra with default 0; picks the branch in submit and in
     * onBackPressed.
     */
    private var certType = 0

    /**
     * 设计键盘
     */
    private fun designKeys() {
        // Gives each key other than -33 (hide) and -35 (delete) a distinct random digit from 0 to
        // 9, redrawing until an unused digit turns up, so the layout can hold at most ten such
        // keys; nums is fresh on each call, so every call makes a new shuffle.
        mNumberKeyboard?.let {
            val nums: MutableList<Int> = ArrayList()
            for (key in it.keys) {
                while (key.codes[0] != -33 && key.codes[0] != -35) {
                    val num = Random().nextInt(10)
                    if (!nums.contains(num)) {
                        nums.add(num)
                        key.label = num.toString()
                        // The key's code becomes NativeLoader's encoding of the digit, so onKey
                        // receives and buffers encoded values; the plain digit appears only in the
                        // label.
                        key.codes[0] = NativeLoader.encodeKeyValue(num)
                        break
                    }
                }
            }
            // Reassigning the keyboard makes the view draw the new labels.
            findViewById<StsKeyboardView>(R.id.keyboard_view).keyboard = it
        }
    }

    private val listener: KeyboardView.OnKeyboardActionListener =
        object : KeyboardView.OnKeyboardActionListener {
            override fun onKey(primaryCode: Int, keyCodes: IntArray) {
                // Text of the selected field; when no field has been chosen yet the press is
                // dropped here.
                val s = mEditText?.text?.toString() ?: return
                // The buffer is chosen on every press, so switching fields mid-entry keeps the two
                // buffers separate.
                val sb = if (firstSelected) sbFirst else sbSecond
                if (primaryCode == -33) { //隐藏按钮
                    // Hides the keyboard panel and removes the highlight from both fields.
                    findViewById<LinearLayout>(R.id.linear_layout_keyboard).visibility = View.GONE
                    selectField(null)
                } else if (primaryCode == -35) {
                    // Removes the last asterisk and the matching buffer char, using the shown
                    // length as the index: with "***" the text becomes "**" and buffer index 2 is
                    // deleted. An empty field is left as it is.
                    if (s.isNotEmpty()) {
                        mEditText?.text = s.substring(0, s.length - 1)
                        sb.delete(s.length - 1, s.length)
                    }
                } else if (s.length < 6) {
                    // toChar keeps each encoded code as one char, so the buffer length always
                    // equals the asterisk count.
                    sb.append(primaryCode.toChar())
                    mEditText?.append("*")
                }
            }

            override fun onPress(primaryCode: Int) {}
            override fun onRelease(primaryCode: Int) {}
            override fun onText(text: CharSequence) {}
            override fun swipeLeft() {}
            override fun swipeRight() {}
            override fun swipeDown() {}
            override fun swipeUp() {}
        }

    /**
     * 选中输入框（null 时两个都不选中）
     */
    private fun selectField(selected: TextView?) {
        for (id in intArrayOf(R.id.et_psw_first, R.id.et_psw_second)) {
            findViewById<TextView>(id).apply {
                val on = this == selected
                setBackgroundResource(if (on) R.drawable.sts_edit_text_gray_selected else R.drawable.sts_edit_text_gray)
                // The selected field is drawn 5 px larger than textSize; the other goes back to
                // textSize.
                setTextSize(TypedValue.COMPLEX_UNIT_PX, if (on) textSize + 5 else textSize)
            }
        }
    }

    private fun init(intent: Intent) {
        certType = intent.getIntExtra("certType", 0)
        mNumberKeyboard = Keyboard(this, R.xml.keyboard_numbers)

        // The view is given its keyboard only in designKeys, on the first field tap; here it is
        // just enabled, with key preview off, and wired to listener.
        findViewById<StsKeyboardView>(R.id.keyboard_view).apply {
            isEnabled = true
            isPreviewEnabled = false
            setOnKeyboardActionListener(listener)
        }

        findViewById<TextView>(R.id.tv_title).text = getString(R.string.activity_input_pin_title)
        findViewById<ImageView>(R.id.iv_back).setOnClickListener {
            // The back arrow goes through onBackPressed, so it reports the same cancel result as
            // system back.
            onBackPressed()
        }

        for (id in intArrayOf(R.id.et_psw_first, R.id.et_psw_second)) {
            // While the tapped view lacks focus, the tap makes that view the target, picks its
            // buffer, highlights it, reshuffles the digits and shows the keyboard, so the layout
            // changes on every such tap.
            findViewById<TextView>(id).setOnClickListener { v ->
                if (!v.hasFocus()) {
                    firstSelected = id == R.id.et_psw_first
                    mEditText = v as TextView
                    selectField(v)
                    designKeys()
                    findViewById<LinearLayout>(R.id.linear_layout_keyboard).visibility = View.VISIBLE
                }
            }
        }
        findViewById<TextView>(R.id.btn_input_pin_ok).setOnClickListener {
            // Lengths are taken from the asterisk text, which always matches each buffer's length.
            val firstLen = findViewById<TextView>(R.id.et_psw_first).text.toString().length
            val secondLen = findViewById<TextView>(R.id.et_psw_second).text.toString().length
            if ((6 != firstLen) || (6 != secondLen)) {
                showToast("请输入6位数字")
                return@setOnClickListener
            }
            // Compares the buffered codes, since the visible text is only asterisks.
            if (sbFirst.toString() != sbSecond.toString()) {
                showToast("两次输入不一致")
                return@setOnClickListener
            }
            /* 本地存储PIN */
            StsCacheUtil.setPIN(this, StsBaseUtil.getMd5Str(sbFirst.toString()))
            // Only the MD5 of the first buffer is stored; submit does not receive the PIN.
            submit()
        }
    }

    /**
     * 按certType继续申请证书、解绑或下载证书
     */
    private fun submit() {
        // The download flow only needs the PIN to be set, so it returns RESULT_OK to the caller
        // without any request or loading dialog.
        if (certType == StsConTable.cert_type_download_cert) {
            setResult(RESULT_OK)
            finish()
            return
        }
        // Fields sent with every request type: the stored app and secret keys, a device
        // identification, the SDK version, the platform, a random nonce, the current time in
        // milliseconds and the fixed ci value.
        val params = HashMap<String, String>()
        params["app_key"] = StsCacheUtil.getAppKey(this)
        params["secret_key"] = StsCacheUtil.getSecretKey(this)
        params["phone_info"] = StsBaseUtil.getDeviceIdentification(this)
        params["version"] = StsConTable.sdk_version
        params["equipment_type"] = "android"
        params["nonce"] = StsBaseUtil.getRandomNumber()
        params["time"] = System.currentTimeMillis().toString()
        params["ci"] = "a"
        // A missing uniqueMark becomes an empty string; only the user and company branches send
        // it.
        val uniqueMark = intent.getStringExtra("uniqueMark") ?: ""
        // The dialog opened here is dismissed in deliver when the response arrives.
        StsLoadingDialogUtil.showDialog(this)
        when (certType) {
            StsConTable.cert_type_user -> {
                // A missing extra yields a default info object, so the request still goes out,
                // carrying that object's defaults.
                val info = intent.getParcelableExtra<StsUserInfo>("stsUserInfo") ?: StsUserInfo()
                params["cert_category"] = "USER"
                params["dept_no"] = info.departmentNo
                params["user_name"] = info.userName
                params["card_type"] = info.cardType
                params["card_num"] = info.cardNum
                params["phone_num"] = info.phoneNum
                params["user_city"] = info.userCity
                params["user_email"] = info.userEmail
                params["cert_ext2"] = info.certExt2
                params["cert_ext3"] = info.certExt3
                params["cert_ext4"] = info.certExt4
                params["unique_mark"] = uniqueMark
                // Personal applications answer to CertApplyFlow's pending callback; the lambda
                // attaches the applicant info to a successful result.
                requestCert(params, CertApplyFlow.getPendingCallback()) { code, msg, enc, sign, certInfo ->
                    ApplyCertResult(code, msg, enc, sign, certInfo, info)
                }
            }
            StsConTable.cert_type_company -> {
                val info = intent.getParcelableExtra<StsCompanyInfo>("stsCompanyInfo") ?: StsCompanyInfo()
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
                params["unique_mark"] = uniqueMark
                // Company applications answer to CertApplier's pending callback; the same info
                // object is attached to a successful result.
                requestCert(params, CertApplier.getPendingCallback()) { code, msg, enc, sign, certInfo ->
                    ApplyCertResult(code, msg, enc, sign, certInfo, info)
                }
            }
            StsConTable.cert_type_vh -> {
                val info = intent.getParcelableExtra<StsVHInfo>("stsVHInfo") ?: StsVHInfo()
                params["cert_category"] = "VH"
                params["user_name"] = info.userName
                params["cert_o"] = info.certO
                params["cert_ou"] = info.certOu
                params["cert_s"] = info.certS
                params["cert_l"] = info.certL
                params["cert_e"] = info.certE
                params["cert_ext2"] = info.certExt2
                params["cert_ext3"] = info.certExt3
                params["cert_ext4"] = info.certExt4
                // The VH request carries no dept_no or unique_mark and answers to
                // VhCertApplier.applyCallback.
                requestCert(params, VhCertApplier.applyCallback) { code, msg, enc, sign, certInfo ->
                    ApplyCertResult(code, msg, enc, sign, certInfo, info)
                }
            }
            else -> {
                // Every other certType, including the default 0, unbinds the phone using the qcid
                // extra and reports to CertApplyManager.pendingCallback.
                params["qcid"] = intent.getStringExtra("qcid") ?: ""
                CertApi.requestUntiePhone(this, params) { code, msg ->
                    deliver(CertApplyManager.pendingCallback, ApplyCertResult(code, msg))
                }
            }
        }
    }

    /**
     * 申请证书：成功时结果带上本地缓存的证书
     */
    private fun requestCert(params: HashMap<String, String>, callback: ((ApplyCertResult) -> Unit)?,
                            issued: (Int, String, String, String, StsCertInfo?) -> ApplyCertResult) {
        // Result code 1 counts as success: issued then builds the result from the encryption
        // certificate, sign certificate and sign-cert info read from StsCacheUtil at callback
        // time. Any other code gives a result carrying only the code and message.
        CertApi.requestCertApply(this, params) { code, msg ->
            deliver(callback, if (code == 1) issued(code, msg, StsCacheUtil.getEncCert(this),
                StsCacheUtil.getSignCert(this), StsCacheUtil.getSignCertInfo(this)) else ApplyCertResult(code, msg))
        }
    }

    /**
     * Common end of every request: dismiss the dialog, report once, then close the screen, which
     * happens even when no callback is pending.
     */
    private fun deliver(callback: ((ApplyCertResult) -> Unit)?, result: ApplyCertResult) {
        StsLoadingDialogUtil.dismissDialog()
        callback?.invoke(result)
        finish()
    }

    override fun onBackPressed() {
        // Back reports a cancel code to the same callback that submit would use for this certType,
        // so a waiting caller still gets a result.
        val cancel = ApplyCertResult(StsCodeTable.rtnCode_canceled, "用户取消")
        when (certType) {
            StsConTable.cert_type_user -> CertApplyFlow.getPendingCallback()?.invoke(cancel)
            StsConTable.cert_type_company -> CertApplier.getPendingCallback()?.invoke(cancel)
            StsConTable.cert_type_vh -> VhCertApplier.applyCallback?.invoke(cancel)
            // Any type not matched here, the download flow included, only sets RESULT_CANCELED for
            // a caller waiting on an activity result.
            StsConTable.cert_type_untie_phone -> CertApplyManager.pendingCallback?.invoke(cancel)
            else -> setResult(RESULT_CANCELED)
        }
        // The screen closes in every case.
        finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.sts_activity_input_pin)
        init(intent)
    }

    override fun onStart() {
        super.onStart()
        // The theme colour is applied again on each start, so a changed stored colour shows when
        // the screen returns.
        val themeColor = StsCacheUtil.getThemeColor(this)
        findViewById<TextView>(R.id.tv_title).setBackgroundColor(themeColor)
        val shapeBtn = GradientDrawable().apply {
            cornerRadius = resources.getDimension(R.dimen.sts_dp_4)
            setColor(themeColor)
        }
        findViewById<TextView>(R.id.btn_input_pin_ok).background = shapeBtn
        // textSize is captured here, after onCreate inflated the layout, and stays 0 until the
        // first onStart.
        textSize = findViewById<TextView>(R.id.et_psw_first).textSize
    }
}
