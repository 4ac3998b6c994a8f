/*
 * Gives a text view a 60-second cooldown: start runs the inner timer, whose ticks show the
 * remaining seconds while clicks are off and the view is selected, and onFinish restores clicking
 * with the retry text.
 */
package com.ixnetia.sts.view.custom

import android.content.Context
import android.os.CountDownTimer
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView
import com.ixnetia.sts.R

class StsValidCodeButton(context: Context, attrs: AttributeSet?) :
    AppCompatTextView(context, attrs) {
    var timer = ValidCodeCountDownTimer(60 * 1000, 1000)
    fun init() {
        this.text = resources.getString(R.string.btn_valid_code_hint)
        timer.cancel()
        isClickable = true
        isSelected = false
    }

    //开始记时
    fun start() {
        timer.start()
    }

    //结束记时
    fun stop() {
        // Cancelling does not call onFinish, so the view stays unclickable and selected until init
        // runs.
        timer.cancel()
    }

    inner class ValidCodeCountDownTimer(millisInFuture: Long, countDownInterval: Long) :
        CountDownTimer(millisInFuture, countDownInterval) {
        override fun onFinish() {
            text = context.getString(R.string.btn_get_code_again, "")
            isClickable = true
            isSelected = false
        }

        // 用于显示剩余的时间、记时文字
        override fun onTick(millisUntilFinished: Long) {
            // Integer division truncates, so 59,400 ms left shows (59); onFinish passes an empty
            // string as the same format argument.
            text =
                context.getString(
                    R.string.btn_get_code_again,
                    "(" + millisUntilFinished / 1000 + ")"
                )
            isClickable = false
            isSelected = true
        }
    }
}
