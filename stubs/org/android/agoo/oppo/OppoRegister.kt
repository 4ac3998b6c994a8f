// Stand-in for the OPPO push channel of the Umeng push SDK (not served): registers nothing.
package org.android.agoo.oppo

import android.content.Context

object OppoRegister {
    fun register(context: Context, appKey: String, appSecret: String) {}
}
