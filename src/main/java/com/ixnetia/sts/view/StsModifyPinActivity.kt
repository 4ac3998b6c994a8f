/*
 * Lets the user change a six-digit PIN through three masked fields that are filled from an in-app
 * number keyboard. Tapping a field sets whichEt and mEditText, highlights that field with larger
 * text and calls designKeys to reshuffle the digit keys. The keyboard listener then appends each
 * key's code to the matching StringBuilder, while the field itself shows only asterisks. The
 * confirm button checks that all three entries have six characters and that the MD5 of the old
 * entry equals the cached PIN. It then requires the two new entries to match before it stores the
 * new hash, notifies ModifyPinRouter's callback and finishes. textSize is read in onStart and is
 * the base for every highlight and reset.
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
import com.ixnetia.sts.apply.ModifyPinRouter
import com.ixnetia.sts.jni.NativeLoader
import com.ixnetia.sts.models.CommonResult
import com.ixnetia.sts.util.StsBaseUtil
import com.ixnetia.sts.util.StsCacheUtil
import com.ixnetia.sts.view.custom.StsKeyboardView
import java.util.ArrayList
import java.util.Random

class StsModifyPinActivity : StsBaseActivity() {

    // 默认存储旧密码的编辑框
    private var whichEt = ResetMark.ET_OLD

    /**
     * The same Keyboard instance is mutated by every designKeys call, so its key codes after the
     * first shuffle are no longer the ones from the XML.
     */
    private var mNumberKeyboard: Keyboard? = null

    // 当前应该输入内容的编辑框
    private var mEditText: TextView? = null

    /**
     * The builders hold the real key codes while the TextViews show one "*" per code, so each
     * builder's length always equals its field's displayed length.
     */
    private var sbOld = StringBuilder()
    private var sbNew1 = StringBuilder()
    private var sbNew2 = StringBuilder()

    /**
     * Base text size in pixels. A highlighted field uses textSize + 5, so a 42px base shows the
     * selected field at 47px.
     */
    private var textSize = 0f

    enum class ResetMark{
        ET_OLD,     // 旧密码
        ET_NEW_1,   // 新密码1
        ET_NEW_2    // 新密码2（双重校验）
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.sts_activity_modify_pin)

        // init also runs from onNewIntent and rebinds every listener there, but it leaves the
        // three builders and whichEt as they were.
        init(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        init(intent)
    }

    private fun init(intent: Intent) {
        val tvTitle = findViewById<TextView>(R.id.tv_title)
        tvTitle.text = getString(R.string.activity_modify_pin_title)

        findViewById<ImageView>(R.id.iv_back).setOnClickListener {
            onBackPressed()
        }

        // designKeys rewrites the labels and codes of this fresh Keyboard before it is shown.
        mNumberKeyboard = Keyboard(this, R.xml.keyboard_numbers)

        findViewById<StsKeyboardView>(R.id.keyboard_view).apply {
            isEnabled = true
            isPreviewEnabled = false
            // listener is a property initialized when the activity is constructed, so it already
            // exists when init runs.
            setOnKeyboardActionListener(listener)
        }

        findViewById<TextView>(R.id.et_psw_old).setOnClickListener{
            // Returns early when the field already has focus, so the field is not restyled and the
            // keys are not reshuffled.
            if (findViewById<TextView>(R.id.et_psw_old).hasFocus()) {
                return@setOnClickListener
            }

            whichEt = ResetMark.ET_OLD
            mEditText = findViewById(R.id.et_psw_old)
            findViewById<TextView>(R.id.et_psw_old).apply {
                setBackgroundResource(R.drawable.sts_edit_text_gray_selected)
                // 为了体现输入焦点，使输入文字看起来大一点
                setTextSize(TypedValue.COMPLEX_UNIT_PX, this@StsModifyPinActivity.textSize + 5)
            }
            findViewById<TextView>(R.id.et_psw_new1).apply {
                setBackgroundResource(R.drawable.sts_edit_text_gray)
                setTextSize(TypedValue.COMPLEX_UNIT_PX, this@StsModifyPinActivity.textSize)
            }
            findViewById<TextView>(R.id.et_psw_new2).apply {
                setBackgroundResource(R.drawable.sts_edit_text_gray)
                setTextSize(TypedValue.COMPLEX_UNIT_PX, this@StsModifyPinActivity.textSize)
            }
            // Reshuffles the digits on every switch to this field, so the key positions differ for
            // each entry.
            designKeys()
            findViewById<LinearLayout>(R.id.linear_layout_keyboard).visibility = View.VISIBLE
        }
        findViewById<TextView>(R.id.et_psw_new1).setOnClickListener{
            if(findViewById<TextView>(R.id.et_psw_new1).hasFocus()){
                return@setOnClickListener
            }

            whichEt = ResetMark.ET_NEW_1
            mEditText = findViewById(R.id.et_psw_new1)
            findViewById<TextView>(R.id.et_psw_old).apply {
                setBackgroundResource(R.drawable.sts_edit_text_gray)
                setTextSize(TypedValue.COMPLEX_UNIT_PX, this@StsModifyPinActivity.textSize)
            }
            findViewById<TextView>(R.id.et_psw_new1).apply {
                setBackgroundResource(R.drawable.sts_edit_text_gray_selected)
                // 为了体现输入焦点，使输入文字看起来大一点
                setTextSize(TypedValue.COMPLEX_UNIT_PX, this@StsModifyPinActivity.textSize + 5)
            }
            findViewById<TextView>(R.id.et_psw_new2).apply {
                setBackgroundResource(R.drawable.sts_edit_text_gray)
                setTextSize(TypedValue.COMPLEX_UNIT_PX, this@StsModifyPinActivity.textSize)
            }
            designKeys()
            findViewById<LinearLayout>(R.id.linear_layout_keyboard).visibility = View.VISIBLE
        }
        findViewById<TextView>(R.id.et_psw_new2).setOnClickListener{
            if(findViewById<TextView>(R.id.et_psw_new2).hasFocus()){
                return@setOnClickListener
            }
            whichEt = ResetMark.ET_NEW_2
            mEditText = findViewById(R.id.et_psw_new2)
            findViewById<TextView>(R.id.et_psw_old).apply {
                setBackgroundResource(R.drawable.sts_edit_text_gray)
                setTextSize(TypedValue.COMPLEX_UNIT_PX, this@StsModifyPinActivity.textSize)
            }
            findViewById<TextView>(R.id.et_psw_new1).apply {
                setBackgroundResource(R.drawable.sts_edit_text_gray)
                setTextSize(TypedValue.COMPLEX_UNIT_PX, this@StsModifyPinActivity.textSize)
            }
            findViewById<TextView>(R.id.et_psw_new2).apply {
                setBackgroundResource(R.drawable.sts_edit_text_gray_selected)
                // 为了体现输入焦点，使输入文字看起来大一点
                setTextSize(TypedValue.COMPLEX_UNIT_PX, this@StsModifyPinActivity.textSize + 5)
            }
            designKeys()
            findViewById<LinearLayout>(R.id.linear_layout_keyboard).visibility = View.VISIBLE
        }

        findViewById<TextView>(R.id.btn_modify_pin_ok).setOnClickListener{
            // Lengths are checked on the builders, so a field with fewer than six digits shows
            // this message before any PIN comparison.
            if(sbOld.length != 6
                || sbNew1.length != 6
                || sbNew2.length != 6){
                showToast("请输入6位数字的密码")
            } else {
                // Only MD5 hashes are compared and stored, so the typed digits are never written
                // to the cache.
                if(StsBaseUtil.getMd5Str(sbOld.toString()) != StsCacheUtil.getPIN(this)){
                    showToast("旧密码错误")
                } else if(sbNew1.toString() != sbNew2.toString()) {
                    showToast("两次输入的新密码不一致")
                } else {
                    // The new hash is stored before the callback runs, so a caller reading the PIN
                    // from the callback sees the new value.
                    StsCacheUtil.setPIN(this, StsBaseUtil.getMd5Str(sbNew1.toString()))
                    // If no callback is registered, nobody is notified, but the activity still
                    // finishes.
                    ModifyPinRouter.getCallback()?.invoke(CommonResult(StsCodeTable.rtnCode_success, "成功"))
                    finish()
                }
            }
        }
    }

    override fun onStart() {
        super.onStart()

        val themeColor = StsCacheUtil.getThemeColor(this)
        findViewById<TextView>(R.id.tv_title)
            .setBackgroundColor(themeColor)

        val themeColorDrawable = GradientDrawable()
        themeColorDrawable.cornerRadius = resources.getDimension(R.dimen.sts_dp_4)
        themeColorDrawable.setColor(themeColor)
        findViewById<TextView>(R.id.btn_modify_pin_ok).apply {
            background = themeColorDrawable
        }

        // Read in onStart rather than onCreate, so the base size comes from the inflated old-PIN
        // field.
        textSize = findViewById<TextView>(R.id.et_psw_old).textSize
    }

    private val listener: KeyboardView.OnKeyboardActionListener = object :
        KeyboardView.OnKeyboardActionListener {
        override fun onKey(primaryCode: Int, keyCodes: IntArray) {
            // 尚未选中任何编辑框时不处理按键
            if (mEditText == null) {
                return
            }

            when (primaryCode) {
                // 此键是删除一位
                -35 -> {
                    // Example: the field shows "***", the display becomes "**", and delete(2, 3)
                    // removes the last stored code, keeping both lengths in step.
                    val value = mEditText?.text.toString()
                    if (value.isNotEmpty()) {
                        mEditText?.text = value.substring(0, value.length - 1)
                        when(whichEt){
                            ResetMark.ET_OLD -> {
                                sbOld.delete(value.length-1, value.length)
                            }
                            ResetMark.ET_NEW_1 -> {
                                sbNew1.delete(value.length-1, value.length)
                            }
                            ResetMark.ET_NEW_2 -> {
                                sbNew2.delete(value.length-1, value.length)
                            }
                        }
                    }
                }
                // 此键是隐藏键盘
                -33 -> {
                    // Hides the keyboard and restores every field to the unselected style, but
                    // whichEt and mEditText keep pointing at the last field.
                    findViewById<LinearLayout>(R.id.linear_layout_keyboard).visibility = View.GONE

                    findViewById<TextView>(R.id.et_psw_old).apply {
                        setBackgroundResource(R.drawable.sts_edit_text_gray)
                        setTextSize(TypedValue.COMPLEX_UNIT_PX, this@StsModifyPinActivity.textSize)
                    }
                    findViewById<TextView>(R.id.et_psw_new1).apply {
                        setBackgroundResource(R.drawable.sts_edit_text_gray)
                        setTextSize(TypedValue.COMPLEX_UNIT_PX, this@StsModifyPinActivity.textSize)
                    }
                    findViewById<TextView>(R.id.et_psw_new2).apply {
                        setBackgroundResource(R.drawable.sts_edit_text_gray)
                        setTextSize(TypedValue.COMPLEX_UNIT_PX, this@StsModifyPinActivity.textSize)
                    }
                }
                // 数字键
                else -> {
                    val sText = mEditText?.text.toString()
                    // The cap uses the displayed length, so once six asterisks are shown a seventh
                    // key press is ignored.
                    if(sText.length < 6) {
                        when(whichEt){
                            ResetMark.ET_OLD -> {
                                // Stores the key's code as set by designKeys through
                                // NativeLoader.encodeKeyValue, converted to a Char, and not the
                                // digit shown on its label.
                                sbOld.append(primaryCode.toChar())
                            }
                            ResetMark.ET_NEW_1 -> {
                                sbNew1.append(primaryCode.toChar())
                            }
                            ResetMark.ET_NEW_2 -> {
                                sbNew2.append(primaryCode.toChar())
                            }
                        }

                        mEditText?.append("*")
                    }
                }
            }
        }// end of onKey

        // The remaining callbacks are required by the interface and do nothing.
        override fun onPress(primaryCode: Int) {

        }

        override fun onRelease(primaryCode: Int) {
        }

        override fun onText(text: CharSequence) {

        }

        override fun swipeLeft() {

        }

        override fun swipeRight() {

        }

        override fun swipeDown() {

        }

        override fun swipeUp() {

        }
    }// end of listener

    /**
     * 重新设计数字键盘按键序列：控制隐藏键和删除键的位置不变，数字键随机排列
     */
    private fun designKeys() {
        // Digits already given out in this pass; it is new on each call, so each call yields a new
        // permutation of 0 to 9.
        val list: ArrayList<Int> = ArrayList<Int>()
        if (mNumberKeyboard != null) {
            // 拿到所有的Key按键
            val keys: List<Keyboard.Key> = mNumberKeyboard!!.keys
            for (i in keys.indices) {
                // 得到当前遍历到的key对象
                val keyEach = keys[i]
                // Keys whose code is -33 or -35 are skipped and keep their places. A digit key
                // draws from 0..9 until it gets an unused digit, for example redrawing while 3 and
                // 7 are taken until a 5 appears.
                while (keyEach.codes[0] != -33 && keyEach.codes[0] != -35
                ) {
                    val rand: Int = Random().nextInt(10)
                    if (!list.contains(rand)) {
                        list.add(rand)

                        // 设定给定数字key的按键值
                        keyEach.label = rand.toString()
                        // 必须将数字原本的按键值重新设定为真正的带有语义的按键值
                        keyEach.codes[0] = NativeLoader.encodeKeyValue(rand)
                        break
                    }// END of if
                } // 是控制隐藏键和删除键的位置不变
            }// END of for

            val mKeyboardView = findViewById<StsKeyboardView>(R.id.keyboard_view)
            // Assigning the mutated keyboard back to the view makes it show the new labels.
            mKeyboardView.keyboard = mNumberKeyboard
        }// END of if
    }

}
