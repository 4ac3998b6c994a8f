/*
 * Shows a bottom dialog with a six-box PIN pad whose digit keys are shuffled on each init, checks
 * the entered PIN against the cached value, and reports the outcome through a callback. init
 * resets the shared state, inflates the layout, assigns random key labels and shows the dialog.
 * The shared listener fills sbPsw and the boxes key by key, and it dismisses the dialog on cancel
 * or at the sixth key. The dismiss listener then turns keyboardFlag into a CommonResult. All of
 * this state lives in the object, so only one keypad should be open at a time.
 */
package com.ixnetia.sts.util

import android.app.Activity
import android.app.Dialog
import android.inputmethodservice.Keyboard
import android.inputmethodservice.KeyboardView
import android.view.Gravity
import android.view.LayoutInflater
import android.view.WindowManager
import android.widget.TextView

import com.ixnetia.sts.R
import com.ixnetia.sts.StsCodeTable
import com.ixnetia.sts.jni.NativeLoader
import com.ixnetia.sts.models.CommonResult
import com.ixnetia.sts.view.custom.StsKeyboardView

import java.util.Random

/**
 * 键盘工具类
 */
internal object StsKeyboardUtil {
    /**
     * Count of keys entered so far, from 0 to 6. It is both the length of sbPsw and the index of
     * the next empty box.
     */
    private var passNum = 0
    private var popWindow: Dialog? = null
    private val passwordArray = arrayListOf<TextView>()
    private val sbPsw by lazy { StringBuilder() }//字符串构造者 - 存放pin值
    private var pin = ""//pin值
    /**
     * Set by the key listener before the dialog is dismissed and read by the dismiss listener. Any
     * value other than cancel or ok is reported as a PIN error.
     */
    private var keyboardFlag = StsConTable.keyboard_flag_failed

    /**
     * 键盘事件处理
     */
    private val keyboardActionListener = object : KeyboardView.OnKeyboardActionListener {
        override fun onKey(primaryCode: Int, keyCodes: IntArray) {
            when (primaryCode) {
                -33 -> { //取消
                    popWindow?.dismiss()
                    keyboardFlag = StsConTable.keyboard_flag_cancel
                }
                -35 -> { //回退
                    // Decrementing first points at the last filled slot. With three keys entered,
                    // passNum becomes 2, so character 2 and the third box are cleared.
                    if (passNum > 0) {
                        --passNum
                        sbPsw.deleteCharAt(passNum)//删除最后一位
                        passwordArray[passNum].text = ""//隐藏原点
                    }
                }
                else -> {
                    if (passNum < 6) {
                        ++passNum
                        // The appended character comes from the key code, which init replaced with
                        // encodeKeyValue of the digit. sbPsw therefore holds those encoded codes,
                        // not the plain digits.
                        sbPsw.append(primaryCode.toChar())
                        passwordArray[passNum - 1].text = "*"
                        if (passNum == 6) {
                            val pinInput = sbPsw.toString()
                            // Once six keys are in, getMd5Str of the built string is compared with
                            // the value from getPIN. The dialog is then dismissed either way.
                            keyboardFlag = if (StsBaseUtil.getMd5Str(pinInput) == pin)
                                StsConTable.keyboard_flag_ok
                            else
                                StsConTable.keyboard_flag_failed
                            popWindow?.dismiss()
                        }
                    }
                }
            }
        }
        override fun onPress(primaryCode: Int) {}
        override fun onRelease(primaryCode: Int) {}
        override fun onText(text: CharSequence) {}
        override fun swipeDown() {}
        override fun swipeLeft() {}
        override fun swipeRight() {}
        override fun swipeUp() {}
    }

    /**
     * 初始化
     */
    fun init(activity: Activity, callback: (commonResult: CommonResult) -> Unit) {
        sbPsw.clear()
        passwordArray.clear()
        passNum = 0
        pin = StsCacheUtil.getPIN(activity)
        val keyboardView = LayoutInflater.from(activity).inflate(R.layout.sts_dialog_sign, null)
        passwordArray.add(keyboardView.findViewById(R.id.password_one))
        passwordArray.add(keyboardView.findViewById(R.id.password_two))
        passwordArray.add(keyboardView.findViewById(R.id.password_three))
        passwordArray.add(keyboardView.findViewById(R.id.password_four))
        passwordArray.add(keyboardView.findViewById(R.id.password_five))
        passwordArray.add(keyboardView.findViewById(R.id.password_six))
        //生成随机数字，取消键(-33)和回退键(-35)除外
        val keyboard = Keyboard(activity, R.xml.keyboard_numbers)
        val numberList = arrayListOf<Int>()
        // Each key other than cancel and backspace draws an unused digit from 0 to 9 by retrying.
        // The layout can therefore hold at most ten such keys.
        for (k in keyboard.keys) {
            if (k.codes[0] == -33 || k.codes[0] == -35) {
                continue
            }
            var number: Int
            do {
                number = Random().nextInt(10)
            } while (numberList.contains(number))
            numberList.add(number)
            k.label = number.toString()
            k.codes[0] = NativeLoader.encodeKeyValue(number)
        }
        //设置键盘监听
        val keyboardSign = keyboardView.findViewById<StsKeyboardView>(R.id.keyboard_view_sign)
        keyboardSign.keyboard = keyboard
        keyboardSign.isEnabled = true
        keyboardSign.isPreviewEnabled = false
        keyboardSign.setOnKeyboardActionListener(keyboardActionListener)
        //设置弹出窗口
        popWindow = Dialog(activity, R.style.sts_style_dialog_keyboard)
        popWindow?.setContentView(keyboardView)
        popWindow?.setCanceledOnTouchOutside(false)
        popWindow?.setCancelable(false)
        popWindow?.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN)
        popWindow?.window?.setGravity(Gravity.BOTTOM or Gravity.FILL_HORIZONTAL)
        popWindow?.window?.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT)
        // Clearing popWindow and the box list here lets the next init start from empty state.
        popWindow?.setOnDismissListener {
            popWindow = null
            passwordArray.clear()
            when (keyboardFlag) {
                StsConTable.keyboard_flag_cancel -> callback(CommonResult(StsCodeTable.rtnCode_user_canceled,"失败，用户点击取消"))
                StsConTable.keyboard_flag_ok -> callback(CommonResult(StsCodeTable.rtnCode_success,"成功"))
                else -> callback(CommonResult(StsCodeTable.rtnCode_pin_error,"失败，PIN错误"))
            }
        }
        popWindow?.show()
    }
}
