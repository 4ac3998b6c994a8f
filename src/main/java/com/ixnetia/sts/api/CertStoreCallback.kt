/*
 * Reconciles the local certificate cache with a server response and reports whether a certificate
 * exists. On code 1 it stores whichever certificate/info pairs came back and reports
 * rtnCode_cert_exist. On the listed error codes it clears the cache and reports
 * rtnCode_cert_not_exist. onSuccess forwards its text under rtnCode_network, and onFailure invokes
 * the lambda once after the try/catch.
 */
package com.ixnetia.sts.api

import android.app.Activity
import android.text.TextUtils
import com.ixnetia.sts.StsCodeTable
import com.ixnetia.sts.models.CommonResult
import com.ixnetia.sts.util.StsCacheUtil
import org.json.JSONException
import org.json.JSONObject

internal class CertStoreCallback(
    private val activity: Activity,
    private val callback: (CommonResult) -> Unit
) :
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

            val signCert = if (jsonObject.has("signCert")) jsonObject.getString("signCert") else ""
            val signCertInfo =
                if (jsonObject.has("signCertInfo")) jsonObject.getString("signCertInfo") else ""
            val encCert = if (jsonObject.has("encCert")) jsonObject.getString("encCert") else ""
            val encCertInfo =
                if (jsonObject.has("encCertInfo")) jsonObject.getString("encCertInfo") else ""

            if (rtnCode == 1) {
                // 缓存加密证书
                if (!TextUtils.isEmpty(encCert) && !TextUtils.isEmpty(encCertInfo)) {
                    StsCacheUtil.setEncCert(activity, encCert)
                    StsCacheUtil.setEncCertInfo(activity, encCertInfo)
                }
                // 缓存签名证书
                if (!TextUtils.isEmpty(signCert) && !TextUtils.isEmpty(signCertInfo)) {
                    StsCacheUtil.setSignCert(activity, signCert)
                    StsCacheUtil.setSignCertInfo(activity, signCertInfo)
                }
                // Code 1 is reported as rtnCode_cert_exist even when neither pair was stored,
                // because this assignment does not depend on the checks above.
                commonResult.resultCode = StsCodeTable.rtnCode_cert_exist
                commonResult.resultMsg = "证书已存在"
            } else if (rtnCode == 323 || rtnCode == 392 || rtnCode == 451 || rtnCode == 496) {
                StsCacheUtil.clearCache(activity)
                commonResult.resultCode = StsCodeTable.rtnCode_cert_not_exist
                commonResult.resultMsg = "证书不存在或已损坏"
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
