/*
 * Opens the signature screen in server or local mode; the two methods differ only in the
 * withServer extra. The result callback is kept in one static slot read back by getCallback(), and
 * a null setting is still put as an extra.
 */
package com.ixnetia.sts.apply

import android.content.Context
import android.content.Intent
import com.ixnetia.sts.models.SignImgResult
import com.ixnetia.sts.models.StsSignImgSetting
import com.ixnetia.sts.view.StsSignatureActivity

/**
 * 签名图片路由
 */
object SignatureRouter {

    private var callback: ((SignImgResult) -> Unit)? = null

    fun getCallback(): ((SignImgResult) -> Unit)? {
        return callback
    }

    fun openSignatureWithServer(context: Context, setting: StsSignImgSetting?, callback: (SignImgResult) -> Unit) {
        this.callback = callback
        val intent = Intent(context, StsSignatureActivity::class.java)
        intent.putExtra("withServer", true)
        intent.putExtra("signImgSetting", setting)
        context.startActivity(intent)
    }

    fun openSignatureLocal(context: Context, setting: StsSignImgSetting?, callback: (SignImgResult) -> Unit) {
        this.callback = callback
        val intent = Intent(context, StsSignatureActivity::class.java)
        intent.putExtra("withServer", false)
        intent.putExtra("signImgSetting", setting)
        context.startActivity(intent)
    }

}
