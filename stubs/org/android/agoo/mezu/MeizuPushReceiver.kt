// Stand-in for the Meizu push channel's receiver of the Umeng push SDK (not served): receives and
// ignores the channel's broadcasts.
package org.android.agoo.mezu

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

open class MeizuPushReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {}
}
