// Stand-in for the vivo push channel of the Umeng push SDK (not served): registers nothing.
package org.android.agoo.vivo

import android.content.Context

object VivoRegister {
    fun register(context: Context) {}
}
