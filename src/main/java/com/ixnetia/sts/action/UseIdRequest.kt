/*
 * Requests certificate and picture or signature data for the cached use id. It does not check the
 * incoming result, so it runs whatever the prior step reported.
 */
package com.ixnetia.sts.action

import android.app.Activity
import com.ixnetia.sts.api.CertApi
import com.ixnetia.sts.models.CommonResult
import com.ixnetia.sts.models.SignImgResult
import com.ixnetia.sts.util.StsBaseUtil
import com.ixnetia.sts.util.StsCacheUtil

internal class UseIdRequest(private val activity: Activity, private val callback: (SignImgResult) -> Unit): (CommonResult) -> Unit {

    override fun invoke(commonResult: CommonResult) {
        val param = HashMap<String, String>()
        param["app_key"] = StsCacheUtil.getAppKey(activity)
        param["secret_key"] = StsCacheUtil.getSecretKey(activity)
        // type "2" is fixed, and data_id comes from StsCacheUtil.getUseId rather than from the
        // unique id that the other requests send.
        param["type"] = "2"
        param["data_id"] = StsCacheUtil.getUseId(activity)
        param["phone_info"] = StsBaseUtil.getDeviceIdentification(activity)
        param["nonce"] = StsBaseUtil.getRandomNumber()
        param["time"] = System.currentTimeMillis().toString()
        CertApi.requestCertAndPicOrSign(activity, param, callback)
    }
}
