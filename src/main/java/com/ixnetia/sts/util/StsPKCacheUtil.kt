/*
 * Shows a modal dialog where the user picks a private-key cache duration in hours, and reports the
 * choice through a callback. init builds and shows the dialog, fills in the starting value,
 * colours the controls with the theme colour from StsCacheUtil, and sends every button click to
 * onClick with the same root view and callback. The singleton keeps the dialog, the theme colour
 * and the current hour count in shared fields, so init must run before any click, and a second
 * init overwrites the state of the first. On confirm the callback gets the hours as a seconds
 * string plus the auto-extension flag; on cancel, or when there is no window, it gets "-1" and
 * false.
 */
package com.ixnetia.sts.util

import android.app.AlertDialog
import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.ixnetia.sts.R

/**
 * 拉起证书私钥缓存对话框
 */
object StsPKCacheUtil {
    /**
     * Read in init and reused by onClick to re-enable the plus and minus sides when the value
     * moves away from a bound.
     */
    private var themeColor: Int = 0
    /**
     * Holds the dialog from the latest init; onClick dismisses it on confirm or cancel.
     */
    private var alertDialog: AlertDialog? = null
    /**
     * Hours currently selected; init seeds it from the time argument, and the step buttons stop at
     * 0 and 24.
     */
    private var timeNum = 0

    fun init(context: Context, time: String, callback: (time: String, autoExtension: Boolean) -> Unit) {
        themeColor = StsCacheUtil.getThemeColor(context)
        // Not cancelable, so the dialog closes only through the ok or cancel handlers; it must be
        // shown before its window is fetched and sized.
        alertDialog = AlertDialog.Builder(context).setCancelable(false).create()
        alertDialog?.show()
        val window: Window? = alertDialog?.window
        // Without a window no layout can be set, so the caller gets the cancel result "-1", false
        // straight away.
        if (window == null) {
            callback("-1", false)
            return
        }
        //完全自定义布局
        val dm = DisplayMetrics()
        // getRealMetrics exists only from API 17, so older devices fall back to getMetrics.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            window.windowManager.defaultDisplay.getRealMetrics(dm) //此方法可确保实时屏幕分辨率
        } else {
            window.windowManager.defaultDisplay.getMetrics(dm)
        }
        // For example, a 1080 px wide screen gives a dialog 864 px wide.
        val width = (dm.widthPixels * 0.8).toInt() // 宽度为屏幕的80%
        //设置布局
        window.setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT)
        val view: View =
            LayoutInflater.from(context).inflate(R.layout.sts_dialog_private_key, null)
        // Replaces the whole dialog content with the custom layout, so the builder adds no title
        // or buttons of its own.
        window.setContentView(view)
        view.findViewById<TextView>(R.id.tv_time).text = time
        view.findViewById<TextView>(R.id.tv_time).setTextColor(themeColor)
        // time must be an integer string, because toInt throws NumberFormatException otherwise,
        // and by then the dialog is already showing.
        timeNum = time.toInt()
        view.findViewById<TextView>(R.id.tv_time_tip).text =
            String.format(context.getString(R.string.sts_pk_cache_dialog_content), timeNum)
        // At the lower bound the min label and minus button are greyed to show that no smaller
        // value is possible.
        if (timeNum <= 0) { //为最小的时间
            view.findViewById<TextView>(R.id.tv_min).setTextColor(ContextCompat.getColor(context, R.color.stsColorGrayDark))
            view.findViewById<ImageView>(R.id.iv_subtract).setBackgroundColor(ContextCompat.getColor(context, R.color.stsColorGrayDark))
        } else {
            view.findViewById<TextView>(R.id.tv_min).setTextColor(themeColor)
            view.findViewById<ImageView>(R.id.iv_subtract).setBackgroundColor(themeColor)
        }
        // Same rule at the upper bound of 24 for the max label and plus button.
        if (timeNum >= 24) { //为最大的时间
            view.findViewById<TextView>(R.id.tv_max).setTextColor(ContextCompat.getColor(context, R.color.stsColorGrayDark))
            view.findViewById<ImageView>(R.id.iv_add).setBackgroundColor(ContextCompat.getColor(context, R.color.stsColorGrayDark))
        } else {
            view.findViewById<TextView>(R.id.tv_max).setTextColor(themeColor)
            view.findViewById<ImageView>(R.id.iv_add).setBackgroundColor(themeColor)
        }

        // The ok button gets a filled, rounded, theme-coloured background.
        val bgShape = GradientDrawable() //创建drawable
        bgShape.cornerRadius = context.resources.getDimension(R.dimen.sts_dp_4) //设置圆角
        bgShape.setColor(themeColor) //设置背景色
        view.findViewById<TextView>(R.id.tv_dialog_ok).background = bgShape //设置控件背景为shape

        // The cancel button mirrors ok: a white fill with a theme-coloured outline and text.
        val bgShapeCancel = GradientDrawable() //创建drawable
        bgShapeCancel.cornerRadius = context.resources.getDimension(R.dimen.sts_dp_4) //设置圆角
        bgShapeCancel.setStroke(context.resources.getDimension(R.dimen.sts_dp_0_5).toInt(), themeColor) //设置边框
        bgShapeCancel.setColor(ContextCompat.getColor(context, R.color.stsColorWhite)) //设置背景色
        view.findViewById<TextView>(R.id.tv_dialog_cancel).background = bgShapeCancel //设置控件背景为shape
        view.findViewById<TextView>(R.id.tv_dialog_cancel).setTextColor(themeColor)

        //是否提示
        val dialogHintFlag = StsCacheUtil.getPKCacheDialogHintFlag(context)
        // Preloads the stored hint flag; only the cancel path writes the checkbox back.
        view.findViewById<CheckBox>(R.id.cb_not_more_hints).isChecked = dialogHintFlag

        // All six controls share one handler, which dispatches on the view id.
        view.findViewById<TextView>(R.id.tv_min).setOnClickListener {
            onClick(view, it, callback)
        }
        view.findViewById<TextView>(R.id.tv_max).setOnClickListener {
            onClick(view, it, callback)
        }
        view.findViewById<ImageView>(R.id.iv_add).setOnClickListener {
            onClick(view, it, callback)
        }
        view.findViewById<ImageView>(R.id.iv_subtract).setOnClickListener {
            onClick(view, it, callback)
        }
        view.findViewById<TextView>(R.id.tv_dialog_ok).setOnClickListener {
            onClick(view, it, callback)
        }
        view.findViewById<TextView>(R.id.tv_dialog_cancel).setOnClickListener {
            onClick(view, it, callback)
        }
    }

    /**
     * Updates timeNum and the visible texts for the bound and step buttons, or closes the dialog
     * and invokes the callback for ok and cancel.
     */
    private fun onClick(rootView: View, v: View, callback: (time: String, autoExtension: Boolean) -> Unit) {
        when (v.id) {
            // Jumps to 0: the max side is re-enabled and the min side greyed.
            R.id.tv_min -> {
                rootView.findViewById<TextView>(R.id.tv_max).setTextColor(themeColor)
                rootView.findViewById<ImageView>(R.id.iv_add).setBackgroundColor(themeColor)
                timeNum = 0
                rootView.findViewById<TextView>(R.id.tv_time).text = timeNum.toString()
                rootView.findViewById<TextView>(R.id.tv_time_tip).text =
                    String.format(v.context.getString(R.string.sts_pk_cache_dialog_content), timeNum)
                //已为最小的时间，则无法减
                rootView.findViewById<TextView>(R.id.tv_min).setTextColor(ContextCompat.getColor(v.context, R.color.stsColorGrayDark))
                rootView.findViewById<ImageView>(R.id.iv_subtract).setBackgroundColor(ContextCompat.getColor(v.context, R.color.stsColorGrayDark))
            }
            // Jumps to 24: the min side is re-enabled and the max side greyed.
            R.id.tv_max -> {
                rootView.findViewById<TextView>(R.id.tv_min).setTextColor(themeColor)
                rootView.findViewById<ImageView>(R.id.iv_subtract).setBackgroundColor(themeColor)
                timeNum = 24
                rootView.findViewById<TextView>(R.id.tv_time).text = timeNum.toString()
                rootView.findViewById<TextView>(R.id.tv_time_tip).text =
                    String.format(v.context.getString(R.string.sts_pk_cache_dialog_content), timeNum)
                //如果缓存24小时，则无法加
                rootView.findViewById<TextView>(R.id.tv_max).setTextColor(ContextCompat.getColor(v.context, R.color.stsColorGrayDark))
                rootView.findViewById<ImageView>(R.id.iv_add).setBackgroundColor(ContextCompat.getColor(v.context, R.color.stsColorGrayDark))
            }
            R.id.iv_subtract -> {
                // The plus side is re-enabled before the bound check, so a press at 0 restores its
                // colours but leaves the value unchanged; from 1, one press gives 0 and greys the
                // minus side.
                rootView.findViewById<TextView>(R.id.tv_max).setTextColor(themeColor)
                rootView.findViewById<ImageView>(R.id.iv_add).setBackgroundColor(themeColor)
                if (timeNum <= 0) return
                timeNum--
                rootView.findViewById<TextView>(R.id.tv_time).text = timeNum.toString()
                rootView.findViewById<TextView>(R.id.tv_time_tip).text =
                    String.format(v.context.getString(R.string.sts_pk_cache_dialog_content), timeNum)
                if (timeNum <= 0) {
                    //已为最小的时间，则无法减
                    rootView.findViewById<TextView>(R.id.tv_min).setTextColor(ContextCompat.getColor(v.context, R.color.stsColorGrayDark))
                    rootView.findViewById<ImageView>(R.id.iv_subtract).setBackgroundColor(ContextCompat.getColor(v.context, R.color.stsColorGrayDark))
                }
            }
            R.id.iv_add -> {
                // Mirror of subtract: from 23, one press gives 24 and greys the plus side, and a
                // press at 24 changes nothing but the minus colours.
                rootView.findViewById<TextView>(R.id.tv_min).setTextColor(themeColor)
                rootView.findViewById<ImageView>(R.id.iv_subtract).setBackgroundColor(themeColor)
                if (timeNum >= 24) return
                timeNum++
                rootView.findViewById<TextView>(R.id.tv_time).text = timeNum.toString()
                rootView.findViewById<TextView>(R.id.tv_time_tip).text =
                    String.format(v.context.getString(R.string.sts_pk_cache_dialog_content), timeNum)
                if (timeNum >= 24) {
                    //如果缓存24小时，则无法加
                    rootView.findViewById<TextView>(R.id.tv_max).setTextColor(ContextCompat.getColor(v.context, R.color.stsColorGrayDark))
                    rootView.findViewById<ImageView>(R.id.iv_add).setBackgroundColor(ContextCompat.getColor(v.context, R.color.stsColorGrayDark))
                }
            }
            R.id.tv_dialog_ok -> {
                alertDialog?.dismiss()
                // Converts hours to seconds, so 2 hours becomes "7200" and 0 hours becomes "0".
                val timeSeconds = (60 * 60 * timeNum).toString()
                // Sends the auto-extension checkbox state; the no-more-hints checkbox is not saved
                // on this path.
                callback.invoke(timeSeconds, rootView.findViewById<CheckBox>(R.id.cb_auto_extension).isChecked)
            }
            R.id.tv_dialog_cancel -> {
                alertDialog?.dismiss()
                // Only cancel persists the no-more-hints checkbox, and it does so before sending
                // "-1", false.
                StsCacheUtil.setPKCacheDialogHintFlag(v.context, rootView.findViewById<CheckBox>(R.id.cb_not_more_hints).isChecked)
                callback.invoke("-1", false)
            }
        }
    }
}
