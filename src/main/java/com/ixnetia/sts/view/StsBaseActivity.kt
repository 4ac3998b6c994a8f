/*
 * Base for the SDK's screens: FLAG_SECURE keeps window content out of screenshots and non-secure
 * displays, onStart tints the status bar with the cached theme colour on Lollipop and later, and
 * onDestroy closes any loading dialog still open, such as the one PersonalFaceActivity shows
 * during verification.
 */
package com.ixnetia.sts.view

import android.os.Build
import android.os.Bundle
import android.view.WindowManager
import androidx.appcompat.app.AppCompatActivity
import com.ixnetia.sts.util.StsCacheUtil
import com.ixnetia.sts.util.StsLoadingDialogUtil
import com.ixnetia.sts.util.StsToastUtil

open class StsBaseActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        this.window.setFlags(
            WindowManager.LayoutParams.FLAG_SECURE,
            WindowManager.LayoutParams.FLAG_SECURE
        )
    }

    override fun onStart() {
        super.onStart()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            this.window.statusBarColor = StsCacheUtil.getThemeColor(this)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        StsLoadingDialogUtil.dismissDialog()
    }

    fun showToast(tips: String) {
        StsToastUtil.showToastLongTime(this, tips)
    }

}
