/*
 * Handles a response in which the action string decides whether a successful reply clears the
 * local cache. On code 1 the cache is cleared only when action is "revoke", while the three
 * certificate error codes clear it for any action. Each onSuccess or onFailure call delivers one
 * CommonResult to the lambda.
 */
package com.ixnetia.sts.api

import android.app.Activity
import com.ixnetia.sts.StsCodeTable
import com.ixnetia.sts.models.CommonResult
import com.ixnetia.sts.util.StsCacheUtil
import org.json.JSONException
import org.json.JSONObject

internal class RevokeCallback(private val action: String, private val activity: Activity, private val callback: (CommonResult) -> Unit) :
    ResultListener {
    override fun onSuccess(msg: String) {
        callback.invoke(CommonResult(StsCodeTable.rtnCode_network, msg))
    }

    override fun onFailure(json: String) {
        val commonResult = CommonResult()
        try {
            val jsonObject = JSONObject(json)
            val rtnCode: Int = if (jsonObject.has("rtnCode")) jsonObject.getInt("rtnCode") else StsCodeTable.rtnCode_error
            val rtnMsg = (if (jsonObject.has("rtnMsg")) jsonObject.getString("rtnMsg") else "服务返回参数为空")
            commonResult.resultCode = rtnCode
            commonResult.resultMsg = rtnMsg

            if (rtnCode == 1) {
                // The comparison is case-sensitive. "Revoke" or any other action leaves the cache
                // as it is and just returns code 1 with the server's message.
                if ("revoke" == action) {
                    StsCacheUtil.clearCache(activity)
                }
            } else if (rtnCode == 323 || rtnCode == 392 || rtnCode == 451) {
                StsCacheUtil.clearCache(activity)
                commonResult.resultCode = StsCodeTable.rtnCode_cert_not_exist
                commonResult.resultMsg = "证书异常，已重置，请重新申请证书"
            }
        } catch (e: JSONException) {
            e.printStackTrace()
            CertApi.logError(activity, "JSONException e：" + e.message)
            commonResult.resultCode = StsCodeTable.rtnCode_service
            commonResult.resultMsg = "服务异常"
        }
        callback.invoke(commonResult)
    }
}
