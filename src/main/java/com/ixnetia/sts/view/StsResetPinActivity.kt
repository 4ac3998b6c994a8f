/*
 * Collects a new six-digit PIN twice through an on-screen number keyboard whose digit keys are
 * reshuffled each time an entry field is tapped, then stores it and reports success. Tapping a
 * field sets whichEt and mEditText, highlights that field and shows the keyboard. onKey then
 * writes each key code as a character into sbFirst or sbSecond, while the field itself shows only
 * asterisks. The confirm button compares the two buffers, saves the StsBaseUtil.getMd5Str result
 * of the first, marks the reset request as not applied, invokes the ResetRouter callback and
 * closes the screen. onStart must run before the first tap so that textSize holds the fields' base
 * size.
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
import com.ixnetia.sts.apply.ResetRouter
import com.ixnetia.sts.jni.NativeLoader
import com.ixnetia.sts.models.CommonResult
import com.ixnetia.sts.util.StsBaseUtil
import com.ixnetia.sts.util.StsCacheUtil
import com.ixnetia.sts.util.StsConTable
import com.ixnetia.sts.view.custom.StsKeyboardView
import java.util.ArrayList
import java.util.Random

class StsResetPinActivity : StsBaseActivity() {
    /**
     * The field currently receiving key input. It is null until a field is tapped, and until then
     * onKey ignores every key.
     */
    private var mEditText: TextView? = null
    private var mNumberKeyboard: Keyboard? = null
    /**
     * These hold the key codes as characters. The TextViews only show one asterisk per entry, so
     * the buffers hold the real values that are compared and stored.
     */
    private var sbFirst = StringBuilder()
    private var sbSecond = StringBuilder()
    /**
     * Base text size in pixels, captured in onStart. A selected field is drawn at this size plus
     * 5.
     */
    private var textSize: Float = 0f
    private var whichEt = ResetMark.ET_FIRST

    /**
     * 密码标识
     */
    enum class ResetMark {
        ET_FIRST,
        ET_SECOND
    }

    /**
     * 设计键盘
     */
    private fun designKeys() {
        // Gives every key except hide (-33) and delete (-35) a distinct random digit from 0 to 9.
        // It sets the label to the digit and the code to NativeLoader.encodeKeyValue of that
        // digit, so onKey receives the encoded value, not the digit. The inner loop keeps drawing
        // until an unused digit appears; for example, with 3 and 7 already taken, a draw of 7 is
        // rejected and drawn again. nums starts empty on each call, so each call reshuffles all
        // digit keys.
        mNumberKeyboard?.let {
            val nums: MutableList<Int> = ArrayList()
            for (key in it.keys) {
                while (key.codes[0] != -33 && key.codes[0] != -35) {
                    val num = Random().nextInt(10)
                    if (!nums.contains(num)) {
                        nums.add(num)
                        key.label = num.toString()
                        key.codes[0] = NativeLoader.encodeKeyValue(num)
                        break
                    }
                }
            }
            val keyboardView = findViewById<StsKeyboardView>(R.id.keyboard_view)
            // Assigning the keyboard again makes the view show the new labels.
            keyboardView.keyboard = it
        }
    }

    private val listener: KeyboardView.OnKeyboardActionListener =
        object : KeyboardView.OnKeyboardActionListener {
            override fun onKey(primaryCode: Int, keyCodes: IntArray) {
                val editable = mEditText?.text ?: return
                val s = editable.toString()
                if (primaryCode == -33) { //隐藏按钮
                    // Hiding the keyboard also deselects both fields, restoring the gray
                    // background and base size, but whichEt and mEditText keep their values.
                    val kvLayout = findViewById<LinearLayout>(R.id.linear_layout_keyboard)
                    kvLayout.visibility = View.GONE
                    findViewById<TextView>(R.id.et_psw_first).setBackgroundResource(R.drawable.sts_edit_text_gray)
                    findViewById<TextView>(R.id.et_psw_first)
                        .setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize)
                    findViewById<TextView>(R.id.et_psw_second).setBackgroundResource(R.drawable.sts_edit_text_gray)
                    findViewById<TextView>(R.id.et_psw_second)
                        .setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize)
                } else if (primaryCode == -35) {
                    if (s.isNotEmpty()) {
                        // Delete trims the display and the active buffer at the same index, which
                        // relies on both having equal length. For example, a display of "***"
                        // removes buffer index 2.
                        val sub = s.substring(0, s.length - 1)
                        mEditText?.text = sub
                        if (whichEt == ResetMark.ET_FIRST) {
                            sbFirst.delete(s.length - 1, s.length)
                        } else if (whichEt == ResetMark.ET_SECOND) {
                            sbSecond.delete(s.length - 1, s.length)
                        }
                    }
                } else {
                    // Input stops at six entries, counted from the display length, not the buffer.
                    if (s.length < 6) {
                        if (whichEt == ResetMark.ET_FIRST) {
                            sbFirst.append(primaryCode.toChar())
                        } else if (whichEt == ResetMark.ET_SECOND) {
                            sbSecond.append(primaryCode.toChar())
                        }
                        mEditText?.append("*")
                    }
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

    private fun init(intent: Intent) {

        mNumberKeyboard = Keyboard(this, R.xml.keyboard_numbers)

        findViewById<StsKeyboardView>(R.id.keyboard_view).apply {
            isEnabled = true
            isPreviewEnabled = false
            setOnKeyboardActionListener(listener)
        }

        findViewById<TextView>(R.id.tv_title).text = getString(R.string.activity_reset_pin_title)
        findViewById<ImageView>(R.id.iv_back).setOnClickListener {
            onBackPressed()
        }
        
        // This acts only when the field lacks focus. It makes the field the input target, enlarges
        // it, resets the other field, reshuffles the keys and shows the keyboard. The second
        // field's listener mirrors this with the roles swapped.
        findViewById<TextView>(R.id.et_psw_first).setOnClickListener { v ->
            if (!findViewById<TextView>(R.id.et_psw_first).hasFocus()) {
                whichEt = ResetMark.ET_FIRST
                mEditText = v as TextView
                findViewById<TextView>(R.id.et_psw_first).apply {
                    setBackgroundResource(R.drawable.sts_edit_text_gray_selected)
                    setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize + 5)
                }
                findViewById<TextView>(R.id.et_psw_second).apply {
                    setBackgroundResource(R.drawable.sts_edit_text_gray)
                    setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize)
                }
                designKeys()
                val kvLayout = findViewById<LinearLayout>(R.id.linear_layout_keyboard)
                kvLayout.visibility = View.VISIBLE
            }
        }
        findViewById<TextView>(R.id.et_psw_second).setOnClickListener { v ->
            if (!findViewById<TextView>(R.id.et_psw_second).hasFocus()) {
                whichEt = ResetMark.ET_SECOND
                mEditText = v as TextView
                findViewById<TextView>(R.id.et_psw_first).apply {
                    setBackgroundResource(R.drawable.sts_edit_text_gray)
                    setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize)
                }
                findViewById<TextView>(R.id.et_psw_second).apply {
                    setBackgroundResource(R.drawable.sts_edit_text_gray_selected)
                    setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize + 5)
                }
                designKeys()
                val kvLayout = findViewById<LinearLayout>(R.id.linear_layout_keyboard)
                kvLayout.visibility = View.VISIBLE
            }
        }
        findViewById<TextView>(R.id.btn_reset_pin_ok).setOnClickListener {
            // These lengths count the asterisks, which is the number of entries typed.
            val firstLen = findViewById<TextView>(R.id.et_psw_first).text.toString().length
            val secondLen = findViewById<TextView>(R.id.et_psw_second).text.toString().length
            if ((6 != firstLen) || (6 != secondLen)) {
                showToast("请输入6位数字")
                return@setOnClickListener
            }
            // The match is decided by the buffers of key codes, not by the asterisk displays.
            if (sbFirst.toString() != sbSecond.toString()) {
                showToast("两次输入不一致")
                return@setOnClickListener
            }
            /* 本地存储新PIN */
            StsCacheUtil.setPIN(this, StsBaseUtil.getMd5Str(sbFirst.toString()))
            /* 重置申请状态 */
            StsCacheUtil.setResetApplyStatus(this, StsConTable.reset_pin_status_not_apply)
            /* 已重置PIN, 回传Callback */
            ResetRouter.getCallback()?.invoke(CommonResult(StsCodeTable.rtnCode_success, "成功"))
            // finish runs after the callback has received the success result.
            finish()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.sts_activity_reset_pin)
        init(intent)
    }

    /**
     * Running init again builds a fresh keyboard and rebinds every listener, while sbFirst,
     * sbSecond and whichEt keep what was already typed.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        init(intent)
    }

    override fun onStart() {
        super.onStart()
        val themeColor = StsCacheUtil.getThemeColor(this)
        findViewById<TextView>(R.id.tv_title).setBackgroundColor(themeColor)
        // The confirm button gets a rounded background in the theme color. It is rebuilt on every
        // onStart, so a changed theme color takes effect when the screen returns.
        val shapeBtn = GradientDrawable().apply {
            cornerRadius = resources.getDimension(R.dimen.sts_dp_4)
            setColor(themeColor)
        }
        findViewById<TextView>(R.id.btn_reset_pin_ok).background = shapeBtn
        // 只取一次原始字号，返回页面时第一栏可能仍是放大后的字号
        findViewById<TextView>(R.id.et_psw_first).let {
            if (textSize == 0f) textSize = it.textSize
        }
    }
}
