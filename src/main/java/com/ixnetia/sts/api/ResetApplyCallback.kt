/*
 * Handles the reply to a reset application and records its progress in the cache. The status field
 * decides which reset-apply status constant is stored and whether a uniqueReset value must be
 * saved. Statuses "101" and "102" both require a non-empty uniqueReset and differ only in the
 * status they store. When that value is missing, the callback gets the data-empty code and the
 * cache stays unchanged. onSuccess forwards its message under rtnCode_network.
 */
package com.ixnetia.sts.api

import android.app.Activity
import android.text.TextUtils

import com.ixnetia.sts.StsCodeTable
import com.ixnetia.sts.util.StsCacheUtil
import com.ixnetia.sts.util.StsConTable

import org.json.JSONException
import org.json.JSONObject

internal class ResetApplyCallback(
    private val activity: Activity,
    private val callback: (rtnCode: Int, rtnMsg: String) -> Unit
) : ResultListener {
    override fun onSuccess(msg: String) {
        callback(StsCodeTable.rtnCode_network, msg)
    }

    override fun onFailure(json: String) {
        try {
            val jo = JSONObject(json)
            val rtnCode = if (jo.has("rtnCode")) jo.getInt("rtnCode") else StsCodeTable.rtnCode_error
            val rtnMsg = if (jo.has("rtnMsg")) jo.getString("rtnMsg") else "服务返回参数为空"
            if (rtnCode == 1) {
                // A reply with no status is treated as "100", which stores
                // reset_pin_status_reviewed and needs no uniqueReset.
                val status = if (jo.has("status")) jo.getString("status") else "100"
                when (status) {
                    "100" -> {
                        StsCacheUtil.setResetApplyStatus(activity, StsConTable.reset_pin_status_reviewed)
                        callback(rtnCode, rtnMsg)
                    }

                    "101" -> {
                        val uniqueReset =
                            if (jo.has("uniqueReset")) jo.getString("uniqueReset") else ""
                        // An absent key has already become "" above, so it fails this check along
                        // with an explicitly empty value.
                        if (!TextUtils.isEmpty(uniqueReset)) {
                            // uniqueReset is written before the status, so both are in the cache
                            // by the time the callback runs.
                            StsCacheUtil.setUniqueReset(activity, uniqueReset)
                            StsCacheUtil.setResetApplyStatus(activity, StsConTable.reset_pin_status_reviewing)
                            callback(rtnCode, rtnMsg)
                        } else {
                            callback(StsCodeTable.rtnCode_service_data_empty, "服务返回数据为空")
                        }
                    }

                    "102" -> {
                        val uniqueReset =
                            if (jo.has("uniqueReset")) jo.getString("uniqueReset") else ""
                        if (!TextUtils.isEmpty(uniqueReset)) {
                            StsCacheUtil.setUniqueReset(activity, uniqueReset)
                            // Unlike "101", this branch stores reset_pin_status_valid_code.
                            StsCacheUtil.setResetApplyStatus(activity, StsConTable.reset_pin_status_valid_code)
                            callback(rtnCode, rtnMsg)
                        } else {
                            callback(StsCodeTable.rtnCode_service_data_empty, "服务返回数据为空")
                        }
                    }

                    else -> callback(StsCodeTable.rtnCode_service, "服务异常")
                }
            } else {
                // Codes other than 1 are forwarded as received, and the cache is not touched.
                callback(rtnCode, rtnMsg)
            }
        } catch (e: JSONException) {
            e.printStackTrace()
            CertApi.logError(activity, "JSONException e：${e.message}")
            // Malformed JSON or a non-numeric rtnCode reports rtnCode_service, and no cache value
            // is written.
            callback(StsCodeTable.rtnCode_service, "服务异常")
        }
    }
}
