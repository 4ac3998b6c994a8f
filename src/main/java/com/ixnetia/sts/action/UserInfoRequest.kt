/*
 * Sends the caller's StsUserInfo fields, with the cached app key, secret key and unique id, to
 * CertApi.requestCertUpdate once a prior check reports rtnCode_cert_exist. Other results reach the
 * callback unchanged.
 */
package com.ixnetia.sts.action

import android.app.Activity
import com.ixnetia.sts.StsCodeTable
import com.ixnetia.sts.api.CertApi
import com.ixnetia.sts.models.CommonResult
import com.ixnetia.sts.models.StsUserInfo
import com.ixnetia.sts.util.StsBaseUtil
import com.ixnetia.sts.util.StsCacheUtil

internal class UserInfoRequest(private val activity: Activity, private val userInfo: StsUserInfo,
                                      private val callback: (CommonResult) -> Unit) : (CommonResult) -> Unit {
    override fun invoke(result: CommonResult) {
        if (result.resultCode == StsCodeTable.rtnCode_cert_exist) {
            var param = HashMap<String, String>()
            param["app_key"] = StsCacheUtil.getAppKey(activity)
            param["secret_key"] = StsCacheUtil.getSecretKey(activity)
            param["unique_id"] = StsCacheUtil.getUniqueId(activity)
            // The four user fields are copied as given, with no checking or trimming here.
            param["user_name"] = userInfo.userName
            param["phone_num"] = userInfo.phoneNum
            param["user_city"] = userInfo.userCity
            param["user_email"] = userInfo.userEmail
            param["phone_info"] = StsBaseUtil.getDeviceIdentification(activity)
            param["nonce"] = StsBaseUtil.getRandomNumber()
            // ci carries the same fixed "a" that CertKeyQuery sends.
            param["ci"] = "a"
            param["time"] = System.currentTimeMillis().toString()
            CertApi.requestCertUpdate(activity, param, callback)
        } else {
            // The check's original code and message are kept.
            callback.invoke(result)
        }
    }
}
