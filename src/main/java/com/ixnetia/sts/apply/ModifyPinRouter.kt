/*
 * Opens the PIN change screen and keeps the caller's callback in a static slot for getCallback().
 * A second call before the first finishes overwrites the first callback.
 */
package com.ixnetia.sts.apply

import android.content.Context
import android.content.Intent
import com.ixnetia.sts.models.CommonResult
import com.ixnetia.sts.view.StsModifyPinActivity

/**
 * 修改PIN码路由
 */
object ModifyPinRouter {

    private var callback: ((CommonResult) -> Unit)? = null

    fun getCallback(): ((CommonResult) -> Unit)? {
        return callback
    }

    fun openModifyPin(context: Context, callback: (CommonResult) -> Unit) {
        this.callback = callback
        context.startActivity(Intent(context, StsModifyPinActivity::class.java))
    }

}
