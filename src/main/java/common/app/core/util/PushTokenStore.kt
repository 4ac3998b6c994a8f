/*
 * Stores the push token under key deviceToken in the private preferences file push, written
 * asynchronously by apply.
 */
package common.app.core.util

import android.content.Context

/**
 * 保存推送 deviceToken
 */
object PushTokenStore {
    fun save(context: Context, token: String) {
        context.getSharedPreferences("push", Context.MODE_PRIVATE).edit().putString("deviceToken", token).apply()
    }
}
