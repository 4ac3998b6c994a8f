/*
 * Opens the certificate download screen with the cert type, phone number and department number as
 * intent extras. The result callback is kept in one static slot that getCallback() reads back, so
 * each call replaces any earlier callback.
 */
package com.ixnetia.sts.apply

import android.app.Activity
import android.content.Intent
import com.ixnetia.sts.models.GetCertResult
import com.ixnetia.sts.view.StsDownloadCertActivity

/**
 * 下载证书路由
 */
object DownloadCertRouter {

    private var callback: ((GetCertResult) -> Unit)? = null

    fun getCallback(): ((GetCertResult) -> Unit)? {
        return callback
    }

    fun openDownloadCert(
        activity: Activity,
        phoneNum: String,
        departmentNo: String,
        certType: Int,
        callback: (GetCertResult) -> Unit
    ) {
        this.callback = callback
        val intent = Intent(activity, StsDownloadCertActivity::class.java)
        intent.putExtra("certType", certType)
        intent.putExtra("phoneNum", phoneNum)
        intent.putExtra("departmentNo", departmentNo)
        activity.startActivity(intent)
    }

}
