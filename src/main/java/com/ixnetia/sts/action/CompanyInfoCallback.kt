/*
 * Requests a certificate update carrying the company's details, but only when the existence check
 * says a certificate exists. Any other result is handed to the caller as the same instance, so its
 * code and message reach the caller exactly as they came.
 */
package com.ixnetia.sts.action

import android.app.Activity
import com.ixnetia.sts.StsCodeTable
import com.ixnetia.sts.api.CertApi
import com.ixnetia.sts.models.CommonResult
import com.ixnetia.sts.models.StsCompanyInfo
import com.ixnetia.sts.util.StsBaseUtil
import com.ixnetia.sts.util.StsCacheUtil

internal class CompanyInfoCallback(private val activity: Activity,
                                   private val stsCompanyInfo: StsCompanyInfo,
                                   private val callback: (CommonResult) -> Unit) : (CommonResult) -> Unit  {
    override fun invoke(it: CommonResult) {
        if (it.resultCode == StsCodeTable.rtnCode_cert_exist) {
            // The company name goes in the user_name field and the phone number in phone_num;
            // nonce and time are generated fresh for each request.
            val params: HashMap<String, String> = hashMapOf(
                    "app_key" to StsCacheUtil.getAppKey(activity),
                    "secret_key" to StsCacheUtil.getSecretKey(activity),
                    "unique_id" to StsCacheUtil.getUniqueId(activity),
                    "user_name" to stsCompanyInfo.companyName,
                    "phone_num" to stsCompanyInfo.phoneNum,
                    "phone_info" to StsBaseUtil.getDeviceIdentification(activity),
                    "nonce" to StsBaseUtil.getRandomNumber(),
                    "ci" to "a",
                    "time" to System.currentTimeMillis().toString()
            )
            CertApi.requestCertUpdate(activity, params, callback)
        } else {
            callback.invoke(it)
        }
    }
}
