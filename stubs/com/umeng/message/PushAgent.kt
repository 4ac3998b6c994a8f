// Stand-in for the Umeng push SDK (the served artifact lacks what the app calls): register answers
// with a token it generates and keeps the handlers for whoever plays the push service (a test).
package com.umeng.message

import android.content.Context
import java.util.UUID

class PushAgent private constructor() {
    private var showOnForeground = false
    var registeredMessageHandler: UmengMessageHandler? = null
        private set
    var notificationClickHandler: UmengNotificationClickHandler? = null

    fun setNotificationOnForeground(show: Boolean) {
        showOnForeground = show
    }

    /**
     * Calls back synchronously with a new token on every call, whereas Umeng's register answers
     * later, from its server.
     */
    fun register(callback: IUmengRegisterCallback) {
        callback.onSuccess(UUID.randomUUID().toString().replace("-", ""))
    }

    fun setMessageHandler(handler: UmengMessageHandler) {
        registeredMessageHandler = handler
    }

    companion object {
        private val instance = PushAgent()

        @JvmStatic
        fun getInstance(context: Context): PushAgent = instance
    }
}
