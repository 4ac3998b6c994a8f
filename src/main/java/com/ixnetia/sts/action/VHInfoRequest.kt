/*
 * Uses the same CertApi.requestCertUpdate call as UserInfoRequest but sends only the user name
 * from StsVHInfo. The name goes with the cached app key, secret key, unique id and the device and
 * freshness fields, and is sent only when a prior check reports rtnCode_cert_exist.
 */
package com.ixnetia.sts.action

import android.app.Activity
import com.ixnetia.sts.StsCodeTable
import com.ixnetia.sts.api.CertApi
import com.ixnetia.sts.models.CommonResult
import com.ixnetia.sts.models.StsVHInfo
import com.ixnetia.sts.util.StsBaseUtil
import com.ixnetia.sts.util.StsCacheUtil

internal class VHInfoRequest(private val activity: Activity, private val vhInfo: StsVHInfo,
                              private val callback: (CommonResult) -> Unit) : (CommonResult) -> Unit {
    override fun invoke(result: CommonResult) {
        if (result.resultCode == StsCodeTable.rtnCode_cert_exist) {
            var param = HashMap<String, String>()
            param["app_key"] = StsCacheUtil.getAppKey(activity)
            param["secret_key"] = StsCacheUtil.getSecretKey(activity)
            param["unique_id"] = StsCacheUtil.getUniqueId(activity)
            // No phone, city or email fields are added, unlike UserInfoRequest.
            param["user_name"] = vhInfo.userName
            param["phone_info"] = StsBaseUtil.getDeviceIdentification(activity)
            param["nonce"] = StsBaseUtil.getRandomNumber()
            param["ci"] = "a"
            param["time"] = System.currentTimeMillis().toString()
            CertApi.requestCertUpdate(activity, param, callback)
        } else {
            // Other results, including a missing certificate, go to the callback unchanged.
            callback.invoke(result)
        }
    }
}
