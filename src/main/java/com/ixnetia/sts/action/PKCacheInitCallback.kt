/*
 * Sets up a cached key for the given pn in three stages, each gated on the one before: the
 * certificate must exist, callPreprocess must succeed, and StsPKCacheUtil.init must report a time
 * other than "-1". Only then is requestPkCache sent with cached credentials, the signing private
 * key, SDK version and the time and flag that init returned. A failure at any stage reports that
 * stage's own code and message, and cancellation maps to the canceled code.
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
import com.ixnetia.sts.util.StsPKCacheUtil

internal class PKCacheInitCallback(private val activity: Activity,
                                   private val pn : String,
                                   private val callback: (PKCacheResult) -> Unit) : (CommonResult) -> Unit {
    override fun invoke(it: CommonResult) {
        if (it.resultCode == StsCodeTable.rtnCode_cert_exist) {
            StsFacade.instance.callPreprocess(activity, pn,
                    { preprocessedResult ->
                        if (preprocessedResult.resultCode == StsCodeTable.rtnCode_success) {
                            // The kit from the successful preprocess result is what init works
                            // with.
                            StsPKCacheUtil.init(activity,
                                    preprocessedResult.kit,
                                    { time, att ->
                                        if ("-1" == time) {
                                            callback.invoke(PKCacheResult(StsCodeTable.rtnCode_canceled, "用户取消"))
                                        } else {
                                            val params = hashMapOf<String,String>()
                                            params["app_key"] = StsCacheUtil.getAppKey(activity)
                                            params["secret_key"] = StsCacheUtil.getSecretKey(activity)
                                            params["unique_id"] = StsCacheUtil.getUniqueId(activity)
                                            params["sign_private_key"] = StsCacheUtil.getSignPrivateKey(activity)
                                            params["version"] = StsConTable.sdk_version
                                            params["equipment_type"] = "android"
                                            params["phone_info"] = StsBaseUtil.getDeviceIdentification(activity)
                                            params["token_time"] = time
                                            // Only the second half of token_attach varies: att
                                            // true gives "false|true", false gives "false|false".
                                            params["token_attach"] = String.format("false|%s", if (att) "true" else "false")
                                            params["pn"] = pn
                                            params["nonce"] = StsBaseUtil.getRandomNumber()
                                            params["time"] = System.currentTimeMillis().toString()
                                            // The request answers the caller's callback directly,
                                            // so this handler does nothing after it.
                                            CertApi.requestPkCache(activity, params, callback)
                                        }
                                    })
                        } else {
                            callback.invoke(PKCacheResult(preprocessedResult.resultCode,
                                    preprocessedResult.resultMsg))
                        }
                    })
        } else {
            callback.invoke(PKCacheResult(it.resultCode, it.resultMsg))
        }
    }
}
