/*
 * Parses a preprocessing reply into a PreprocessedResult. It pulls list flags, a popup setting and
 * a set of configuration values out of a nested data object. onSuccess only forwards its message.
 * onFailure handles the reply body: it logs each extracted value, then delivers either the full
 * result or a data-empty code. Only a reply with rtnCode 1 is unpacked, and any other code is
 * forwarded with its message.
 */
package com.ixnetia.sts.api

import android.app.Activity

import com.ixnetia.sts.StsCodeTable
import com.ixnetia.sts.models.PreprocessedResult

import org.json.JSONException
import org.json.JSONObject

/**
 * Adapts a ResultListener to a PreprocessedResult callback. Every path through onFailure invokes
 * the callback exactly once.
 */
internal class PreprocessedCallback(
    private val activity: Activity,
    private val callback: (PreprocessedResult) -> Unit
) : ResultListener {
    override fun onSuccess(msg: String) {
        // Only the two-argument constructor is used, so the flag and configuration fields keep
        // PreprocessedResult's own defaults.
        callback(PreprocessedResult(StsCodeTable.rtnCode_network, msg))
    }

    override fun onFailure(json: String) {
        try {
            val jo = JSONObject(json)
            val rtnCode = if (jo.has("rtnCode")) jo.getInt("rtnCode") else StsCodeTable.rtnCode_error
            val rtnMsg = if (jo.has("rtnMsg")) jo.getString("rtnMsg") else "服务返回参数为空"
            if (rtnCode == 1) {
                // black, white and popup are read as strings and default to the text "false", so
                // callers receive them as text, not booleans.
                val black = if (jo.has("black")) jo.getString("black") else "false"
                val white = if (jo.has("white")) jo.getString("white") else "false"
                val popup = if (jo.has("popup")) jo.getString("popup") else "false"
                val popupMsg = if (jo.has("popupMsg")) jo.getString("popupMsg") else ""
                // A data key holding something other than an object makes getJSONObject throw.
                // That ends in the catch with rtnCode_service, not the data-empty code.
                val data = if (jo.has("data")) jo.getJSONObject("data") else null
                if (data != null) {
                    // Each data field defaults to an empty string, which the emptiness check below
                    // then treats as missing.
                    val auci = if (data.has("auci")) data.getString("auci") else ""
                    val aeci = if (data.has("aeci")) data.getString("aeci") else ""
                    val avci = if (data.has("avci")) data.getString("avci") else ""
                    val spi = if (data.has("spi")) data.getString("spi") else ""
                    val vps = if (data.has("vps")) data.getString("vps") else ""
                    val vpd = if (data.has("vpd")) data.getString("vpd") else ""
                    val vpl = if (data.has("vpl")) data.getString("vpl") else ""
                    val kii = if (data.has("kii")) data.getString("kii") else ""
                    val kiu = if (data.has("kiu")) data.getString("kiu") else ""
                    val kit = if (data.has("kit")) data.getString("kit") else ""
                    val ksit = if (data.has("ksit")) data.getString("ksit") else ""
                    val at = if (data.has("at")) data.getString("at") else ""
                    val sfi = if (data.has("sfi")) data.getString("sfi") else ""
                    // Logging happens before validation, so a reply later rejected as data-empty
                    // still appears in the log in full.
                    CertApi.logInfo(activity, "黑名单 = $black")
                    CertApi.logInfo(activity, "白名单 = $white")
                    CertApi.logInfo(activity, "注销已有证书提示 = $popup")
                    CertApi.logInfo(activity, "注销已有证书提示信息 = $popupMsg")
                    CertApi.logInfo(activity, "申请个人证书接口等级 = $auci")
                    CertApi.logInfo(activity, "申请企业证书接口等级 = $aeci")
                    CertApi.logInfo(activity, "申请虚拟人证书接口等级 = $avci")
                    CertApi.logInfo(activity, "设置密码接口 = $spi")
                    CertApi.logInfo(activity, "签名验证密码 = $vps")
                    CertApi.logInfo(activity, "解密验证密码 = $vpd")
                    CertApi.logInfo(activity, "登录验证密码 = $vpl")
                    CertApi.logInfo(activity, "密钥失效接口 = $kii")
                    CertApi.logInfo(activity, "失效计时单位 = $kiu")
                    CertApi.logInfo(activity, "失效时间 = $kit")
                    CertApi.logInfo(activity, "服务器密钥剩余失效时间 = $ksit")
                    CertApi.logInfo(activity, "可以支持的用户实名认证的认证类型 = $at")
                    CertApi.logInfo(activity, "启用人脸比对代替PIN = $sfi")
                    // Eleven of the thirteen data fields are checked, and at and sfi may be empty
                    // without failing. For example, a reply with every field set except sfi yields
                    // a full result, while a reply missing only kit yields
                    // rtnCode_service_data_empty.
                    if (CertApi.anyEmpty(
                            auci, aeci, avci, spi, vps, vpd, vpl, kii, kiu, kit, ksit
                        )
                    ) {
                        callback(PreprocessedResult(StsCodeTable.rtnCode_service_data_empty, "服务返回数据为空"))
                    } else {
                        // The full result carries the server's rtnCode, which is always 1 on this
                        // path, together with its rtnMsg.
                        callback(
                            PreprocessedResult(
                                rtnCode, rtnMsg, black, white, popup, popupMsg,
                                auci, aeci, avci, spi,
                                vps, vpd, vpl,
                                kii, kiu, kit, ksit,
                                at, sfi
                            )
                        )
                    }
                } else {
                    // A reply with rtnCode 1 but no data key is reported the same way as one with
                    // empty fields.
                    callback(PreprocessedResult(StsCodeTable.rtnCode_service_data_empty, "服务返回数据为空"))
                }
            } else {
                // Any other rtnCode, including rtnCode_error from a missing key, is passed through
                // with no data fields filled.
                callback(PreprocessedResult(rtnCode, rtnMsg))
            }
        } catch (e: JSONException) {
            e.printStackTrace()
            CertApi.logError(activity, "JSONException e：${e.message}")
            callback(PreprocessedResult(StsCodeTable.rtnCode_service, "服务异常"))
        }
    }
}
