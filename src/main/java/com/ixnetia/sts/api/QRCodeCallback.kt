/*
 * Converts the QR-code reply into a GetQRCodeResult. onSuccess reports its message under
 * rtnCode_network. onFailure parses rtnCode and rtnMsg, copies data into qrCode on code 1, and on
 * codes 323, 392 and 451 clears the StsCacheUtil cache and reports rtnCode_cert_not_exist.
 */
package com.ixnetia.sts.api

import android.app.Activity
import com.ixnetia.sts.StsCodeTable
import com.ixnetia.sts.models.GetQRCodeResult
import com.ixnetia.sts.util.StsCacheUtil
import org.json.JSONException
import org.json.JSONObject

class QRCodeCallback(
    private val activity: Activity,
    private val callback: (GetQRCodeResult) -> Unit
)  : ResultListener {
    override fun onSuccess(msg: String) {
        val result = GetQRCodeResult()
        result.resultCode = StsCodeTable.rtnCode_network
        result.resultMsg = msg
        callback(result)
    }

    override fun onFailure(json: String) {
        val result = GetQRCodeResult()
        try {
            val rootObject = JSONObject(json)
            result.resultCode = if (rootObject.has("rtnCode")) rootObject.getInt("rtnCode") else StsCodeTable.rtnCode_error
            result.resultMsg =  if (rootObject.has("rtnMsg")) rootObject.getString(
                "rtnMsg"
            ) else "服务返回参数为空"
            if (result.resultCode == 1) {
                // Unlike the certificate replies, a missing data key keeps code 1 with an empty
                // qrCode instead of a data-empty code, so an empty qrCode can arrive with code 1.
                result.qrCode = if (rootObject.has("data")) rootObject.getString("data") else ""
            } else if (result.resultCode == 323 || result.resultCode == 392 || result.resultCode == 451) {
                StsCacheUtil.clearCache(activity)
                result.resultCode = StsCodeTable.rtnCode_cert_not_exist
                result.resultMsg =  "证书异常，已重置，请重新申请证书"
            }
        } catch (e: JSONException) {
            e.printStackTrace()
            CertApi.logError(activity, "JSONException e：" + e.message)
            result.resultCode = StsCodeTable.rtnCode_service
            result.resultMsg = "服务异常"
        }

        callback(result)
    }
}
