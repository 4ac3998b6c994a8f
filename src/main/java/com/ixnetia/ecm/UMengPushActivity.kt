package com.ixnetia.ecm

import android.content.Intent
import android.os.Bundle

import com.umeng.message.UmengNotifyClickActivity

import common.app.core.util.Logger

import org.json.JSONException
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
            // field; a payload that is not JSON, or has no such field, gives empty data.
            val body = try { JSONObject(message) } catch (e: JSONException) { JSONObject() }
            val customObj = body.optJSONObject("body")
            var customStr = ""
            if (customObj != null) {
                customStr = customObj.optString("custom")
            }
            val newIntent = Intent(this,MainActivity::class.java).apply {
                putExtra("path","/push")
                putExtra("data",customStr)
                // NEW_TASK is set so MainActivity opens in a new task when started from a
                // notification click.
                flags = Intent.FLAG_ACTIVITY_NEW_TASK
            }
            startActivity(newIntent)
        }
    }
}
