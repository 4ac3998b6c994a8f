/*
 * Turns a CommonResult into a QR-code request. On rtnCode_cert_exist it builds a parameter map
 * from cached credentials and device data and calls CertApi.requestQrCode with the caller's
 * callback. Otherwise it wraps the code and message in a GetQRCodeResult.
 */
package com.ixnetia.sts.action

import android.app.Activity
import com.ixnetia.sts.StsCodeTable
import com.ixnetia.sts.api.CertApi
import com.ixnetia.sts.models.CommonResult
import com.ixnetia.sts.models.GetQRCodeResult
import com.ixnetia.sts.util.StsBaseUtil
import com.ixnetia.sts.util.StsCacheUtil
import com.ixnetia.sts.util.StsConTable

/**
 * 描述：结果码为10503时请求二维码，否则回调失败结果
 *
 */
internal class QrCodeFallbackCallback(val activity: Activity, val callback: (GetQRCodeResult) -> Unit) : (CommonResult) -> Unit {

    override fun invoke(result: CommonResult) {
        if (result.resultCode == StsCodeTable.rtnCode_cert_exist) {
            val params = HashMap<String, String>()
            params["app_key"] = StsCacheUtil.getAppKey(activity)
            params["secret_key"] = StsCacheUtil.getSecretKey(activity)
            params["unique_id"] = StsCacheUtil.getUniqueId(activity)
            params["version"] = StsConTable.sdk_version
            params["equipment_type"] = "android"
            params["phone_info"] = StsBaseUtil.getDeviceIdentification(activity)
            // The map is rebuilt on every invoke, so nonce and time are fresh for each request.
            params["nonce"] = StsBaseUtil.getRandomNumber()
            params["time"] = System.currentTimeMillis().toString()

            CertApi.requestQrCode(activity, params, callback)
        } else {
            // The failure path keeps the original code and message, so the caller sees the same
            // error as the earlier step.
            callback.invoke(GetQRCodeResult(result.resultCode, result.resultMsg))
        }
    }
}
