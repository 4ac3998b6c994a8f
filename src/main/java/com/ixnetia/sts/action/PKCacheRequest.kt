/*
 * Requests a PK cache entry for pn once a prior check reports rtnCode_cert_exist. It sends the
 * cached app key, secret key, unique id and sign private key, with device, version and freshness
 * fields, through CertApi.requestPkCache. Other results are wrapped in a PKCacheResult with the
 * same code and message, because the callback takes that type.
 */
package com.ixnetia.sts.action

import android.app.Activity
import com.ixnetia.sts.StsCodeTable
import com.ixnetia.sts.api.CertApi
import com.ixnetia.sts.models.CommonResult
import com.ixnetia.sts.models.PKCacheResult
import com.ixnetia.sts.util.StsBaseUtil
import com.ixnetia.sts.util.StsCacheUtil
import com.ixnetia.sts.util.StsConTable

internal class PKCacheRequest(private val activity: Activity, private val pn: String,
                              private val callback: (PKCacheResult) -> Unit) : (CommonResult) -> Unit {
    override fun invoke(commonResult: CommonResult) {
        if (commonResult.resultCode == StsCodeTable.rtnCode_cert_exist) {
            val param = HashMap<String, String>()
            param["app_key"] = StsCacheUtil.getAppKey(activity)
            param["secret_key"] = StsCacheUtil.getSecretKey(activity)
            param["unique_id"] = StsCacheUtil.getUniqueId(activity)
            // Only the signing private key is sent here; the encryption private key that
            // CertKeyQuery includes is not.
            param["sign_private_key"] = StsCacheUtil.getSignPrivateKey(activity)
            // The SDK version, platform "android" and token_time "0" are fixed on every call.
            param["version"] = StsConTable.sdk_version
            param["equipment_type"] = "android"
            param["phone_info"] = StsBaseUtil.getDeviceIdentification(activity)
            param["token_time"] = "0"
            // pn is the only value in the map that comes from the caller.
            param["pn"] = pn
            param["nonce"] = StsBaseUtil.getRandomNumber()
            param["time"] = System.currentTimeMillis().toString()
            CertApi.requestPkCache(activity, param, callback)
        } else {
            callback.invoke(PKCacheResult(commonResult.resultCode, commonResult.resultMsg))
        }
    }
}
