/*
 * Ignores the incoming result and checks the locally cached certificate itself, so it can open a
 * chain of steps. With no usable certificate it clears the cache and reports
 * rtnCode_cert_not_exist. Otherwise it sends the cached keys, with device and freshness fields, to
 * CertApi.requestCheckCert, which answers the same callback.
 */
package com.ixnetia.sts.action

import android.app.Activity
import com.ixnetia.sts.StsCodeTable
import com.ixnetia.sts.api.CertApi
import com.ixnetia.sts.models.CommonResult
import com.ixnetia.sts.util.StsBaseUtil
import com.ixnetia.sts.util.StsCacheUtil

internal class CertKeyQuery(private val activity: Activity,
                   private val callback: (CommonResult) -> Unit) : (CommonResult) -> Unit {

    override fun invoke(result: CommonResult) {
        if (!StsCacheUtil.isCertExist(activity)) {
            // The cache is cleared before the callback runs, so the failure report follows the
            // reset.
            StsCacheUtil.clearCache(activity)
            callback.invoke(CommonResult(StsCodeTable.rtnCode_cert_not_exist, "证书不存在或已损坏"))
        } else {
            val param = HashMap<String, String>()
            param["app_key"] = StsCacheUtil.getAppKey(activity)
            param["secret_key"] = StsCacheUtil.getSecretKey(activity)
            param["unique_id"] = StsCacheUtil.getUniqueId(activity)
            param["sign_private_key"] = StsCacheUtil.getSignPrivateKey(activity)
            param["enc_private_key"] = StsCacheUtil.getEncPrivateKey(activity)
            param["phone_info"] = StsBaseUtil.getDeviceIdentification(activity)
            // The nonce and the millisecond time are produced fresh on each invocation.
            param["nonce"] = StsBaseUtil.getRandomNumber()
            param["time"] = System.currentTimeMillis().toString()
            param["ci"] = "a"
            CertApi.requestCheckCert(activity, param, callback)
        }
    }
}
