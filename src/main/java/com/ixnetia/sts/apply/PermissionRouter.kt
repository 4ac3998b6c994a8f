/*
 * Opens the permission screen and keeps the caller's callback in a static slot for getCallback().
 * A later call replaces any callback still waiting.
 */
package com.ixnetia.sts.apply

import android.content.Context
import android.content.Intent
import com.ixnetia.sts.models.CommonResult
import com.ixnetia.sts.view.StsPermissionActivity

/**
 * 权限页面路由
 */
object PermissionRouter {

    private var callback: ((CommonResult) -> Unit)? = null

    fun getCallback(): ((CommonResult) -> Unit)? {
        return callback
    }

    fun openPermission(context: Context, callback: (CommonResult) -> Unit) {
        this.callback = callback
        context.startActivity(Intent(context, StsPermissionActivity::class.java))
    }

}
