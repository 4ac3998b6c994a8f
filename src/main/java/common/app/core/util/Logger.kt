/*
 * Writes log lines under one tag, ecm: at debug level, at info level for logOut, or at debug
 * prefixed with the context's class name.
 */
package common.app.core.util

import android.content.Context
import android.util.Log

/**
 * 日志输出
 */
object Logger {
    private const val TAG = "ecm"

    fun log(message: String) {
        Log.d(TAG, message)
    }

    fun logOut(message: String) {
        Log.i(TAG, message)
    }

    fun log(context: Context, message: String) {
        Log.d(TAG, "${context.javaClass.simpleName}: $message")
    }
}
