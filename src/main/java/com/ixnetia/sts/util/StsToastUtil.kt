/*
 * Shows toasts from strings or string resources through one reused Toast, so a new message
 * replaces the text of the current one instead of queuing another. Every public overload goes
 * through show, which does nothing for a null context or text. Off the main thread, show reposts
 * itself to the UI thread only when the context is an Activity, and otherwise drops the message.
 */
package com.ixnetia.sts.util

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.os.Looper
import android.widget.Toast
import androidx.annotation.StringRes

object StsToastUtil {
    /**
     * Toast显示时长
     */
    const val LENGTH_SHORT = 0
    /**
     * Passed straight to Toast as the duration, matching Toast.LENGTH_SHORT and Toast.LENGTH_LONG.
     */
    const val LENGTH_LONG = 1

    /**
     * Created on the first main-thread call and reused by every later one.
     */
    private var mToast: Toast? = null

    fun showToast(context: Context, @StringRes resId: Int, duration: Int) {
        show(context, context.getText(resId), duration, null)
    }

    fun showToastLongTime(context: Context?, sequence: CharSequence?) {
        show(context, sequence, LENGTH_LONG, null)
    }

    fun showToastShortTime(context: Context?, sequence: CharSequence?) {
        show(context, sequence, LENGTH_SHORT, null)
    }

    fun showToast(context: Context?, sequence: CharSequence?, duration: Int) {
        show(context, sequence, duration, null)
    }

    fun showToast(context: Context, @StringRes resId: Int, duration: Int, gravity: Int) {
        show(context, context.getText(resId), duration, gravity)
    }

    fun showToast(context: Context?, sequence: CharSequence?, duration: Int, gravity: Int) {
        show(context, sequence, duration, gravity)
    }

    @SuppressLint("ShowToast")
    private fun show(context: Context?, sequence: CharSequence?, duration: Int, gravity: Int?) {
        context?:return
        sequence?:return
        if (Looper.getMainLooper() == Looper.myLooper()) {
            if (mToast == null) {
               // Uses the application context so that the cached toast holds no Activity.
               mToast = Toast.makeText(context.applicationContext, sequence, duration)
            }
            mToast?.let { toast ->
                toast.setText(sequence)
                toast.duration = duration
                gravity?.let {
                    toast.setGravity(it, 0, 0)
                }
                toast.show()
            }
        } else if(context is Activity) {
            // 非主线程时切换到UI线程显示
            context.runOnUiThread {
                // The reposted call runs on the main thread, so it takes the first branch.
                show(context.applicationContext, sequence, duration, gravity)
            }
        }
    }

    fun cancelToast() {
        // The toast stays cached after cancel and is reused by the next show.
        mToast?.cancel()
    }
}
