/*
 * Sends caller-supplied data and its signature to CertApi.requestCertVerify, together with the
 * cached app key, secret key and unique id plus device and freshness fields. The callback receives
 * that response directly.
 */
package com.ixnetia.sts.action

import android.app.Activity
import com.ixnetia.sts.StsCodeTable
import com.ixnetia.sts.api.CertApi
import com.ixnetia.sts.models.CommonResult
import com.ixnetia.sts.util.StsBaseUtil
import com.ixnetia.sts.util.StsCacheUtil

/**
 * Submits already produced signature data for verification on result code 10503; other results
 * pass through unchanged.
 */
internal class SignDataRequest(private val activity: Activity,
                               private val data: String, private val dataFormat: String,
                               private val dataType: String, private val signData: String,
                               private val callback: (CommonResult) -> Unit): (CommonResult) -> Unit {

    override fun invoke(result: CommonResult) {
        if (result.resultCode == StsCodeTable.rtnCode_cert_exist) {
            var param = HashMap<String, String>()
            param["app_key"] = StsCacheUtil.getAppKey(activity)
            param["secret_key"] = StsCacheUtil.getSecretKey(activity)
            param["unique_id"] = StsCacheUtil.getUniqueId(activity)
            param["sign_public_key"] = ""
            // Carriage returns and line feeds are removed from data only; for example, "ab\r\ncd"
            // becomes "abcd". signData, dataFormat and dataType are sent as given.
            param["data"] = data.replace("\n", "").replace("\r", "")
            param["data_format"] = dataFormat
            param["data_type"] = dataType
            param["sign_data"] = signData
            param["phone_info"] = StsBaseUtil.getDeviceIdentification(activity)
            param["nonce"] = StsBaseUtil.getRandomNumber()
            param["time"] = System.currentTimeMillis().toString()
            // Posted to the certificate verify endpoint.
            CertApi.requestCertVerify(activity, param, callback)
        } else {
            // The check result is passed on unchanged, so the caller sees its original code and
            // message instead of a verify response.
            callback.invoke(result)
        }
    }
}
