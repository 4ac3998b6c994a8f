/*
 * On an rtnCode_cert_exist result, sends a postpone request through CertApi.requestCertPostpone
 * built from cached credentials, device identification, a nonce, a timestamp and a fixed ci value.
 * Any other result is passed to the callback unchanged.
 */
package com.ixnetia.sts.action

import android.app.Activity
import com.ixnetia.sts.StsCodeTable
import com.ixnetia.sts.api.CertApi
import com.ixnetia.sts.models.CommonResult
import com.ixnetia.sts.util.StsBaseUtil
import com.ixnetia.sts.util.StsCacheUtil

/**
 * 描述：结果码为10503时发起请求，否则直接回调结果
 *
 */
internal class SignRetryCallback(val activity: Activity, val callback: (CommonResult) -> Unit) : (CommonResult) -> Unit {

    override fun invoke(result: CommonResult) {
        if (result.resultCode == StsCodeTable.rtnCode_cert_exist) {
            // Unlike the QR request, this map has no version or equipment_type entries. CertApi
            // receives the caller's callback directly, so its result is not inspected here.
            val params = HashMap<String, String>()
            params["app_key"] = StsCacheUtil.getAppKey(activity)
            params["secret_key"] = StsCacheUtil.getSecretKey(activity)
            params["unique_id"] = StsCacheUtil.getUniqueId(activity)
            params["phone_info"] = StsBaseUtil.getDeviceIdentification(activity)
            params["nonce"] = StsBaseUtil.getRandomNumber()
            params["ci"] = "a"
            params["time"] = System.currentTimeMillis().toString()

            CertApi.requestCertPostpone(activity, params, callback)
        } else {
            callback.invoke(result)
        }
    }
}
