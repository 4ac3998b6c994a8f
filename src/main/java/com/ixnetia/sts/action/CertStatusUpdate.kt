/*
 * Sends a freeze, unfreeze or revoke request for the cached certificate once a prior check reports
 * rtnCode_cert_exist. Any other result is handed to the callback untouched. The chosen type string
 * goes into the parameter map and is also passed as a separate argument to CertApi.requestUpdate.
 */
package com.ixnetia.sts.action

import android.app.Activity
import com.ixnetia.sts.STShield
import com.ixnetia.sts.StsCodeTable
import com.ixnetia.sts.api.CertApi
import com.ixnetia.sts.models.CommonResult
import com.ixnetia.sts.util.StsBaseUtil
import com.ixnetia.sts.util.StsCacheUtil

internal class CertStatusUpdate(private val statusType: Int, private val activity: Activity,
                                private val callback: (CommonResult) -> Unit) : (CommonResult) -> Unit {
    override fun invoke(result: CommonResult) {
        if (result.resultCode == StsCodeTable.rtnCode_cert_exist) {
            // Any value other than the two named constants, unknown ones included, becomes
            // "revoke"; for example, CERT_STATUS_TYPE_UNFREEZE gives "unfreeze".
            val updateType = when(statusType) {
                STShield.CERT_STATUS_TYPE_FREEZE -> "freeze"
                STShield.CERT_STATUS_TYPE_UNFREEZE -> "unfreeze"
                else -> "revoke"
            }
            var param = HashMap<String, String>()
            param["app_key"] = StsCacheUtil.getAppKey(activity)
            param["secret_key"] = StsCacheUtil.getSecretKey(activity)
            param["unique_id"] = StsCacheUtil.getUniqueId(activity)
            param["update_type"] = updateType
            param["phone_info"] = StsBaseUtil.getDeviceIdentification(activity)
            param["nonce"] = StsBaseUtil.getRandomNumber()
            param["time"] = System.currentTimeMillis().toString()
            CertApi.requestUpdate(activity, updateType, param, callback)
        } else {
            // The check's original code and message reach the caller; no update is sent.
            callback.invoke(result)
        }
    }
}
