/*
 * Uploads a base64 image through CertApi.requestSignImg, building the request from cached app
 * credentials, the cached use id, device identification, a nonce and the current time.
 */
package com.ixnetia.sts.action

import android.app.Activity
import com.ixnetia.sts.api.CertApi
import com.ixnetia.sts.models.CommonResult
import com.ixnetia.sts.models.SignImgResult
import com.ixnetia.sts.util.StsBaseUtil
import com.ixnetia.sts.util.StsCacheUtil

internal class ImageOcrCallback(private val activity: Activity,
                                private val imgBase64: String,
                                private val callback: (SignImgResult) -> Unit) : (CommonResult) -> Unit  {

    /**
     * The incoming result is never inspected, so the upload runs whatever code the preceding step
     * produced; the caller's callback is answered by the request.
     */
    override fun invoke(it: CommonResult) {
        val params: HashMap<String, String> = hashMapOf(
                "app_key" to StsCacheUtil.getAppKey(activity),
                "secret_key" to StsCacheUtil.getSecretKey(activity),
                "type" to "2",
                "data_id" to StsCacheUtil.getUseId(activity),
                "data_base64" to imgBase64,
                "phone_info" to StsBaseUtil.getDeviceIdentification(activity),
                "nonce" to StsBaseUtil.getRandomNumber(),
                "time" to System.currentTimeMillis().toString()
        )
        CertApi.requestSignImg(activity, params, callback)
    }

}
