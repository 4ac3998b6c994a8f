// Stand-in for the Xiaomi push channel of the Umeng push SDK (not served): registers nothing.
package org.android.agoo.xiaomi

import android.content.Context

object MiPushRegistar {
    fun register(context: Context, appId: String, appKey: String) {}
}
