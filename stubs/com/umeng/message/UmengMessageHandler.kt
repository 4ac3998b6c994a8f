// Stand-in for the Umeng push SDK (the served artifact lacks what the app calls): whoever plays
// the push service (a test) hands messages to the registered handler.
package com.umeng.message

import android.content.Context
import com.umeng.message.entity.UMessage

open class UmengMessageHandler {
    open fun dealWithCustomMessage(context: Context?, uMessage: UMessage?) {}
    open fun dealWithNotificationMessage(context: Context?, uMessage: UMessage?) {}
}
