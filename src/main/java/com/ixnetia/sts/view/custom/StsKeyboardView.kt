/*
 * Draws the stock keyboard first, then paints a drawable resource over the bounds of every key
 * whose first code is -35, so that drawable sits above the default key art.
 */
package com.ixnetia.sts.view.custom

import android.content.Context
import android.graphics.Canvas
import android.inputmethodservice.KeyboardView
import android.util.AttributeSet
import androidx.core.content.ContextCompat
import com.ixnetia.sts.R

class StsKeyboardView(context: Context, attrs: AttributeSet?) :
    KeyboardView(context, attrs) {

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        for (key in keyboard.keys) {
            // 删除键使用自定义背景
            if (key.codes[0] == -35) {
                // The drawable is fetched again for each matching key on every draw, and a null
                // result leaves the default look.
                val drawable = ContextCompat.getDrawable(context, R.drawable.sts_keyboard_delete_bg)
                if (null != drawable) {
                    drawable.setBounds(key.x, key.y, key.x + key.width, key.y + key.height)
                    drawable.draw(canvas) // 重新绘制图形
                }
            }
        }
    }
}
