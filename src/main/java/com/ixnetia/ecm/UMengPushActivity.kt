package com.ixnetia.ecm

import android.content.Intent
import android.os.Bundle

import com.umeng.message.UmengNotifyClickActivity

import common.app.core.util.Logger

import org.json.JSONObject

class UMengPushActivity: UmengNotifyClickActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
    }

    override fun onMessage(intent: Intent) {
        super.onMessage(intent)
        Logger.logOut("UMengPushActivity 接收到推送消息")
        val message = intent.getStringExtra("body")
        if (message != null && message.isNotEmpty()){
            // The outer "body" extra is a JSON string. Its nested "body" object holds the "custom"
            // field.
            val body = JSONObject(message)
            val customObj = if (body.has("body")) body.getJSONObject("body") else null
            var customStr = ""
            if (customObj != null) {
                // getString throws if "custom" is absent, and this is not caught here.
                customStr = customObj.getString("custom") ?: ""
            }
            val newIntent = Intent(this,MainActivity::class.java).apply {
                putExtra("path","/push")
                putExtra("data",customStr)
                // NEW_TASK is set so MainActivity opens in a new task when started from a
                // notification click.
                flags = android.content.Intent.FLAG_ACTIVITY_NEW_TASK
            }
            startActivity(newIntent)
        }
    }
}
