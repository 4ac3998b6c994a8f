/*
 * Hosts a full-screen handwriting pad and reads pen, size and orientation settings from the
 * launching intent. It hands a SignImgResult to the callback held by SignatureRouter and then
 * finishes. Completing encodes the cropped drawing as Base64 PNG, then either returns it directly
 * or, when withServer is set, sends it through CertApi and forwards that reply. Cancel and the
 * back key report a cancelled result. orientationConfig resizes the pad and the four buttons for
 * the current orientation and is called from init and, in automatic mode only, from
 * onConfigurationChanged; buttonsShrunk records whether the button sizes are currently in their
 * portrait-scaled state.
 */
package com.ixnetia.sts.view

import android.annotation.SuppressLint
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.os.Bundle
import android.util.Base64
import android.util.DisplayMetrics
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import com.ixnetia.sts.R
import com.ixnetia.sts.STShield
import com.ixnetia.sts.StsCodeTable
import com.ixnetia.sts.api.CertApi
import com.ixnetia.sts.apply.SignatureRouter
import com.ixnetia.sts.models.SignImgResult
import com.ixnetia.sts.models.StsSignImgSetting
import com.ixnetia.sts.util.StsBaseUtil
import com.ixnetia.sts.util.StsCacheUtil
import com.ixnetia.sts.util.StsLoadingDialogUtil
import com.ixnetia.sts.util.StsLogUtil
import com.ixnetia.sts.view.custom.StsSignView
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.util.HashMap

class StsSignatureActivity : StsBaseActivity() {

    //是否通过后台生成签名图片
    private var withServer = false
    //用户指定方向
    private var userOrientation = 0
    //签名图片 标准尺寸设置 宽
    private var standardWidth = 0
    //签名图片 标准尺寸设置 高
    private var standardHeight = 0
    //按钮尺寸是否已按竖屏比例缩小
    private var buttonsShrunk = false

    /**
     * Called from onCreate after setContentView and again from onNewIntent, so every view lookup
     * here needs the inflated layout. A missing signImgSetting extra falls back to a default
     * StsSignImgSetting, and withServer defaults to false.
     */
    @SuppressLint("SourceLockedOrientationActivity")
    private fun init(intent: Intent) {
        withServer = intent.getBooleanExtra("withServer", false)
        val imgSetting = intent.getParcelableExtra<StsSignImgSetting>("signImgSetting") ?: StsSignImgSetting()
        userOrientation = imgSetting.userOrientation
        standardWidth = imgSetting.standardWidth
        standardHeight = imgSetting.standardHeight

        // All four buttons go through the same onClick, which dispatches on the view id.
        findViewById<TextView>(R.id.signature_cancel).setOnClickListener { onClick(it) }
        findViewById<TextView>(R.id.signature_clear).setOnClickListener { onClick(it) }
        findViewById<TextView>(R.id.signature_step_back).setOnClickListener { onClick(it) }
        findViewById<TextView>(R.id.signature_complete).setOnClickListener { onClick(it) }

        // Any value other than the two fixed constants means sensor-driven rotation, and only that
        // mode later reacts in onConfigurationChanged. Passing false marks this as no switch, so a
        // landscape start keeps the layout sizes unscaled.
        when (userOrientation) {
            STShield.ORIENTATION_LANDSCAPE -> {
                logW("用户设置了固定横屏")
                //横屏
                requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                orientationConfig(Configuration.ORIENTATION_LANDSCAPE, false)
            }
            STShield.ORIENTATION_PORTRAIT -> {
                logW("用户设置了固定竖屏")
                //竖屏
                requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                orientationConfig(Configuration.ORIENTATION_PORTRAIT, false)
            }
            else -> {
                logW("用户设置了自动切换横竖屏")
                requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR
                // In automatic mode the current configuration picks the branch of
                // orientationConfig, so starting in portrait shrinks the buttons at once.
                orientationConfig(this.resources.configuration.orientation, false)
            }
        }

        //用户自定义配置
        findViewById<StsSignView>(R.id.mySignView).setPaintStrokeWidth(imgSetting.paintStrokeWidth)
        // The pen settings are pushed into the view on each init, so a new intent overrides
        // earlier stroke width and colors.
        findViewById<StsSignView>(R.id.mySignView).setPaintColor(imgSetting.paintColor)
        findViewById<StsSignView>(R.id.mySignView).setImgBackgroundColor(imgSetting.imgBackgroundColor)
    }

    private fun logE(msg: String) { StsLogUtil.logE(this, msg) }
    private fun logW(msg: String) { StsLogUtil.logW(this, msg) }

    private fun onClick(v: View) {
        when (v.id) {
            R.id.signature_cancel -> onBackPressed()
            R.id.signature_clear -> findViewById<StsSignView>(R.id.mySignView).clear()
            R.id.signature_step_back -> findViewById<StsSignView>(R.id.mySignView).stepBack()
            R.id.signature_complete -> {
                // isTouch gates completion: with nothing drawn, no result is sent and the activity
                // stays open showing a prompt.
                if (findViewById<StsSignView>(R.id.mySignView).isTouch()) { onResult() }
                else { showToast("请签名") }
            }
        }
    }

    /**
     * Each path here invokes the router callback and then finish. The server path does both only
     * inside the request's completion block, so the activity stays open behind a loading dialog
     * until then. If no callback is registered, finish still runs.
     */
    private fun onResult() {
        try {
            // A null bitmap is not thrown; the else branch reports it as a sign-image error.
            val bitmap = findViewById<StsSignView>(R.id.mySignView).getCropBitmap(standardWidth, standardHeight)
            if (bitmap != null) {
                val outputStream = ByteArrayOutputStream()
                // PNG is lossless, so the quality value of 100 has no effect. NO_WRAP keeps the
                // Base64 text on one line with no newline characters.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream)
                outputStream.flush()
                outputStream.close()
                val base64 = Base64.encodeToString(outputStream.toByteArray(), Base64.NO_WRAP)

                //带后台
                if (withServer) {
                    // The request carries the cached keys and use id, the image, a device
                    // identification, a random nonce and the current epoch milliseconds; type is
                    // fixed at 2.
                    val map = HashMap<String, String>()
                    map["app_key"] = StsCacheUtil.getAppKey(this)
                    map["secret_key"] = StsCacheUtil.getSecretKey(this)
                    map["type"] = "2"
                    map["data_id"] = StsCacheUtil.getUseId(this)
                    map["data_base64"] = base64
                    map["phone_info"] = StsBaseUtil.getDeviceIdentification(this)
                    map["nonce"] = StsBaseUtil.getRandomNumber()
                    map["time"] = System.currentTimeMillis().toString()
                    StsLoadingDialogUtil.showDialog(this)
                    // The block receives whatever result CertApi produces and passes it to the
                    // caller unchanged after dismissing the dialog.
                    CertApi.requestSignImgWithMap(this, map) {
                        StsLoadingDialogUtil.dismissDialog()
                        SignatureRouter.getCallback()?.invoke(it)
                        finish()
                    }
                }
                //不带后台 - 直接返回结果
                else {
                    // Without a server, the Base64 string itself is the returned signImg, with the
                    // success code.
                    val result = SignImgResult()
                    result.resultCode = StsCodeTable.rtnCode_success
                    result.resultMsg = "成功"
                    result.signImg = base64
                    SignatureRouter.getCallback()?.invoke(result)
                    finish()
                }
            }
            else {
                //结果回调
                val result = SignImgResult()
                result.resultCode = StsCodeTable.rtnCode_sign_img_error
                result.resultMsg = "签名图片生成失败"
                SignatureRouter.getCallback()?.invoke(result)
                finish()
            }
        }
        catch (e: IOException) {
            // Only IOException is caught, such as one from flushing or closing the byte stream. It
            // is reported with the same code and message as a null bitmap.
            e.printStackTrace()
            logE("手写签名 IOException e：${e.message}")
            //结果回调
            val result = SignImgResult()
            result.resultCode = StsCodeTable.rtnCode_sign_img_error
            result.resultMsg = "签名图片生成失败"
            SignatureRouter.getCallback()?.invoke(result)
            finish()
        }
    }

    //用户横竖屏切换 手写板界面参数切换方法
    private fun orientationConfig(orientation: Int, isOrientationChange: Boolean) {
        logW(" ")
        logW("改变手写面板界面参数")
        logW("是否切换了方向 = $isOrientationChange")
        // If the window service is unavailable, nothing is resized.
        val windowManager = this.getSystemService(WINDOW_SERVICE) as WindowManager?
        if (windowManager != null) {
            //获取当前 物理屏幕的尺寸大小
            val displayMetrics = DisplayMetrics()
            // getRealMetrics includes the system bar areas, so the ratio uses the full physical
            // screen. Below API 17 only the area usable by the app is measured.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) { windowManager.defaultDisplay.getRealMetrics(displayMetrics) }
            else { windowManager.defaultDisplay.getMetrics(displayMetrics) }
            val width = displayMetrics.widthPixels
            val height = displayMetrics.heightPixels
            logW("屏幕尺寸 = $width * $height")

            // These start values are read from the views' current state, not from the layout
            // resource. Each call therefore scales whatever the previous call left behind: the
            // portrait branch shrinks them only once until the landscape branch has undone it, and
            // the two branches must stay exact inverses.
            var textSize = findViewById<TextView>(R.id.signature_cancel).textSize
            var padding = findViewById<TextView>(R.id.signature_cancel).paddingTop
            val layoutParams = findViewById<TextView>(R.id.signature_cancel).layoutParams as LinearLayout.LayoutParams
            var margin = layoutParams.topMargin
            val rlLayoutParams: FrameLayout.LayoutParams

            if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                logW("竖屏")
                val rate = height / width.toDouble()
                logW("长短边比例 = $rate")
                val newHeight = (width / rate).toInt()
                logW("面板尺寸 = $width * $newHeight")
                rlLayoutParams = FrameLayout.LayoutParams(width, newHeight)
                // This guard stops repeated portrait calls, for example from onNewIntent, from
                // shrinking the sizes again. Only the landscape switch branch clears the flag.
                if (!buttonsShrunk) {
                    textSize = (textSize / rate).toFloat()
                    padding = (padding / rate).toInt()
                    margin = (margin / rate).toInt()
                }
                buttonsShrunk = true
            }
            else {
                logW("横屏")
                rlLayoutParams = FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT
                )
                // Only onConfigurationChanged passes true, so only a real switch scales the sizes
                // back up. A landscape start from init leaves them as they are.
                if (isOrientationChange) {
                    logW("由竖屏切换到横屏，需要计算变化倍数")
                    val rate = width / height.toDouble()
                    logW("长短边比例 = $rate")
                    textSize = (textSize * rate).toFloat()
                    padding = (padding * rate).toInt()
                    margin = (margin * rate).toInt()
                    buttonsShrunk = false
                }
                else {
                    logW("原本就是横屏，无需变换")
                }
                logW("面板尺寸 = $width * $height")
            }

            // Centering makes the shorter portrait panel sit in the middle of the screen.
            rlLayoutParams.gravity = Gravity.CENTER
            findViewById<RelativeLayout>(R.id.rl).layoutParams = rlLayoutParams

            // One LayoutParams object, taken from the cancel button, is changed here and set on
            // all four buttons, so they share the same margins.
            layoutParams.topMargin = margin
            layoutParams.bottomMargin = margin
            layoutParams.rightMargin = margin
            layoutParams.leftMargin = margin

            findViewById<TextView>(R.id.signature_cancel).layoutParams = layoutParams
            // COMPLEX_UNIT_PX is needed because textSize was read back in pixels; the default sp
            // unit would scale it a second time.
            findViewById<TextView>(R.id.signature_cancel).setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize)
            findViewById<TextView>(R.id.signature_cancel).setPadding(padding, padding, padding, padding)

            findViewById<TextView>(R.id.signature_clear).layoutParams = layoutParams
            findViewById<TextView>(R.id.signature_clear).setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize)
            findViewById<TextView>(R.id.signature_clear).setPadding(padding, padding, padding, padding)

            findViewById<TextView>(R.id.signature_step_back).layoutParams = layoutParams
            findViewById<TextView>(R.id.signature_step_back).setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize)
            findViewById<TextView>(R.id.signature_step_back).setPadding(padding, padding, padding, padding)

            findViewById<TextView>(R.id.signature_complete).layoutParams = layoutParams
            findViewById<TextView>(R.id.signature_complete).setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize)
            findViewById<TextView>(R.id.signature_complete).setPadding(padding, padding, padding, padding)
        }
    }

    /**
     * super is not called, so finish alone closes the screen after the cancelled result is
     * reported. The cancel button also routes here.
     */
    override fun onBackPressed() {
        //结果回调
        val result = SignImgResult()
        result.resultCode = StsCodeTable.rtnCode_canceled
        result.resultMsg = "用户取消"
        SignatureRouter.getCallback()?.invoke(result)
        finish()
    }

    //横竖屏切换调用
    override fun onConfigurationChanged(newConfig: Configuration) {
        // The platform calls this, instead of recreating the activity, only for changes that the
        // activity declares it handles.
        super.onConfigurationChanged(newConfig)
        logW(" ")
        logW("系统检测到切换了屏幕方向")
        // Fixed orientations skip resizing because init already set their layout once.
        if (userOrientation != STShield.ORIENTATION_LANDSCAPE && userOrientation != STShield.ORIENTATION_PORTRAIT) {
            logW("调用了改变参数的方法")
            orientationConfig(newConfig.orientation, true)
        }
    }

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        //隐藏虚拟按键
        val uiOptions = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            //4.4 以上 沉浸式状态栏
            View.SYSTEM_UI_FLAG_FULLSCREEN or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
        } else {
            //4.4 以下 沉浸式状态栏
            View.SYSTEM_UI_FLAG_FULLSCREEN or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
        }
        window.decorView.systemUiVisibility = uiOptions
        // init must follow setContentView because it looks up views in the inflated layout.
        setContentView(R.layout.sts_activity_signature)
        init(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // A reused instance re-reads its settings from the new intent. It also re-applies the
        // orientation and sizing; sizes already shrunk for portrait are not shrunk again.
        init(intent)
    }

    override fun onStart() {
        super.onStart()
        //设置主题色
        val color = StsCacheUtil.getThemeColor(this)
        val drawable = GradientDrawable()
        drawable.cornerRadius = this.resources.getDimension(R.dimen.sts_dp_4)
        drawable.setColor(color)
        findViewById<TextView>(R.id.signature_cancel).background = drawable
        findViewById<TextView>(R.id.signature_clear).background = drawable
        findViewById<TextView>(R.id.signature_step_back).background = drawable
        findViewById<TextView>(R.id.signature_complete).background = drawable
    }

}
