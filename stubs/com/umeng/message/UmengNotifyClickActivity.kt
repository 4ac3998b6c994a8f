// Stand-in for the Umeng push SDK (the served artifact lacks what the app calls): the activity a
// vendor push channel opens; it hands its intent to onMessage.
package com.umeng.message

import android.app.Activity
import android.content.Intent
import android.os.Bundle

open class UmengNotifyClickActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        onMessage(intent)
    }

    open fun onMessage(intent: Intent) {}
}
