/*
 * Sends data to the server for encryption once the certificate is known to exist, and otherwise
 * reports the check's code and message straight back. The request map combines cached app
 * credentials and unique id, device identification, and a nonce and millisecond timestamp built
 * fresh on each call; CertApi.requestCertEncrypt then answers the caller's callback.
 */
package com.ixnetia.sts.action

import android.app.Activity
import com.ixnetia.sts.StsCodeTable
import com.ixnetia.sts.api.CertApi
import com.ixnetia.sts.models.CertEncryptResult
import com.ixnetia.sts.models.CommonResult
import com.ixnetia.sts.util.StsBaseUtil
import com.ixnetia.sts.util.StsCacheUtil

internal class CertEncryptCallback(private val activity: Activity,
                                   private val data: String,
                                   private val dataFormat: String,
                                   private val dataType: String,
                                   private val callback: (CertEncryptResult) -> Unit) : (CommonResult) -> Unit  {
    override fun invoke(it: CommonResult) {
        if (it.resultCode == StsCodeTable.rtnCode_cert_exist) {
            // Line breaks are stripped from the data first, so "ab\r\ncd" is sent as "abcd";
            // carriage returns and newlines are removed anywhere in the string, not just at the
            // ends.
            val params: HashMap<String, String> = hashMapOf(
                    "app_key" to StsCacheUtil.getAppKey(activity),
                    "secret_key" to StsCacheUtil.getSecretKey(activity),
                    "unique_id" to StsCacheUtil.getUniqueId(activity),
                    "enc_public_key" to "",
                    "data" to data.replace("\n", "").replace("\r", ""),
                    "data_format" to dataFormat,
                    "data_type" to dataType,
                    "phone_info" to StsBaseUtil.getDeviceIdentification(activity),
                    "nonce" to StsBaseUtil.getRandomNumber(),
                    "time" to System.currentTimeMillis().toString()
            )
            CertApi.requestCertEncrypt(activity, params, callback)
        } else {
            callback.invoke(CertEncryptResult(it.resultCode, it.resultMsg))
        }
    }
}
