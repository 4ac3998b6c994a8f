/*
 * Sets up push messaging when the app process starts. onCreate calls initPush, which configures
 * the Umeng SDK, registers the MiPushRegistar, OppoRegister and VivoRegister channels, and
 * registers the device with PushAgent, saving the device token it gets back. A received custom
 * message and a tapped custom-action notification both launch MainActivity with the same extras:
 * path "/push" and the message's custom payload. The companion object also holds imageBase64, one
 * process-wide slot for a captured image.
 */
package com.ixnetia.ecm

import android.content.Context
import android.content.Intent

import com.umeng.commonsdk.UMConfigure
import com.umeng.message.IUmengRegisterCallback
import com.umeng.message.PushAgent
import com.umeng.message.UmengMessageHandler
import com.umeng.message.UmengNotificationClickHandler
import com.umeng.message.entity.UMessage

import common.app.core.util.Logger
import common.app.core.util.PushTokenStore

import base.framework.application.BaseApplication

import org.android.agoo.oppo.OppoRegister
import org.android.agoo.vivo.VivoRegister
import org.android.agoo.xiaomi.MiPushRegistar

class App: BaseApplication() {
    override fun onCreate() {
        super.onCreate()

        Logger.log(" ")
        Logger.log("Application onCreate")
        initPush()
    }

    fun initPush() {
        Logger.log("Application initPush")

        // The arguments are the app key, the channel name "Umeng", the phone device type and the
        // message secret. SDK logging is turned off right after.
        UMConfigure.init(
            this,
            "YOUR_UMENG_APP_KEY",
            "Umeng",
            UMConfigure.DEVICE_TYPE_PHONE,
            "YOUR_UMENG_MESSAGE_SECRET"
        )
        UMConfigure.setLogEnabled(false)

        /* 添加各厂商机型与平台配置信息 */
        MiPushRegistar.register(
            this, "YOUR_MI_APP_ID",
            "YOUR_MI_APP_KEY"
        )
        OppoRegister.register(
            this,
            "YOUR_OPPO_APP_KEY",
            "YOUR_OPPO_APP_SECRET"
        )
        VivoRegister.register(this)

        val mPushAgent = PushAgent.getInstance(this)
        // The calls on the agent go through the null-safe operator, so a null instance skips all
        // push setup without throwing.
        mPushAgent?.setNotificationOnForeground(true)

        mPushAgent?.register(object : IUmengRegisterCallback {
            // The token is saved through PushTokenStore so that code running later can read it. A
            // failure is only logged and nothing is stored.
            override fun onSuccess(deviceToken: String) {
                Logger.log("注册成功：-------->  deviceToken：$deviceToken")
                // 保存 deviceToken
                PushTokenStore.save(this@App, deviceToken)
            }

            override fun onFailure(s: String, s1: String) {
                Logger.log("注册失败：-------->  s:$s,s1:$s1")
            }
        })

        // 设置自定义消息解析
        mPushAgent?.setMessageHandler(object : UmengMessageHandler() {
            // The intent is started from the Application context rather than an Activity, which is
            // why FLAG_ACTIVITY_NEW_TASK is set. A null message launches nothing, but super still
            // runs. A null custom payload is sent as an empty string.
            override fun dealWithCustomMessage(context: Context?, uMessage: UMessage?) {
                Logger.log("UmengMessageHandler dealWithCustomMessage")

                uMessage?.let {
                    Logger.log("uMessage != null")
                    val intent = Intent(this@App, MainActivity::class.java)
                    intent.putExtra("path", "/push")
                    intent.putExtra("data", uMessage.custom ?: "")
                    intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                    this@App.startActivity(intent)
                }

                super.dealWithCustomMessage(context, uMessage)
            }

            // Notification messages are only logged, and the default handling does the rest.
            override fun dealWithNotificationMessage(context: Context?, uMessage: UMessage?) {
                Logger.log("UmengMessageHandler dealWithNotificationMessage")

                super.dealWithNotificationMessage(context, uMessage)
            }
        })

        // 设置状态栏、通知栏点击等行为处理
        mPushAgent?.notificationClickHandler = object : UmengNotificationClickHandler() {
            // This builds the same intent as dealWithCustomMessage, so MainActivity sees one
            // extras shape for both paths. Unlike that handler, this one does not call super.
            override fun dealWithCustomAction(context: Context?, uMessage: UMessage?) {
                Logger.log("UmengNotificationClickHandler dealWithCustomAction")

                uMessage?.let {
                    Logger.log("uMessage != null")
                    val intent = Intent(this@App, MainActivity::class.java)
                    intent.putExtra("path", "/push")
                    intent.putExtra("data", uMessage.custom ?: "")
                    intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                    this@App.startActivity(intent)
                }
            }
        }
    }

    /**
     * The field lives in the companion object, so it outlives any one activity. It stays set until
     * it is overwritten, for example by Camera2Activity.finishWithImage.
     */
    companion object {
        /**
         * CameraActivity, Camera2Activity and FaceResultActivity store the Base64 JPEG here, so
         * callers read the captured image from this field.
         */
        var imageBase64: String = ""
    }
}
