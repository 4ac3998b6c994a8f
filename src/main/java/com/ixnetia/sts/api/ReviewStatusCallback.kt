/*
 * Maps a review-status reply to an (rtnCode, rtnMsg) callback and updates the cached reset-apply
 * status when rtnCode is 1. The branches match ApplyStatusCallback except for status "101", which
 * stores reset_pin_status_valid_code instead of reset_pin_status_reviewing. Statuses "101" and
 * "103" replace the server message with fixed texts, while "102" passes rtnMsg through.
 */
package com.ixnetia.sts.api

import android.app.Activity

import com.ixnetia.sts.StsCodeTable
import com.ixnetia.sts.util.StsCacheUtil
import com.ixnetia.sts.util.StsConTable

import org.json.JSONException
import org.json.JSONObject

internal class ReviewStatusCallback(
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
                // A missing status defaults to "102", so such a reply empties the cached
                // uniqueReset and marks the review as reviewed.
                val status = if (jo.has("status")) jo.getString("status") else "102"
                when (status) {
                    "101" -> {
                        StsCacheUtil.setResetApplyStatus(activity, StsConTable.reset_pin_status_valid_code)
                        callback(rtnCode, "正在审核，请等待")
                    }

                    "102" -> {
                        // The uniqueReset value is emptied before the status is changed, matching
                        // the order in ApplyStatusCallback.
                        StsCacheUtil.setUniqueReset(activity, "")
                        StsCacheUtil.setResetApplyStatus(activity, StsConTable.reset_pin_status_reviewed)
                        callback(rtnCode, rtnMsg)
                    }

                    "103" -> {
                        // A refusal resets the status to not_apply but keeps the cached
                        // uniqueReset.
                        StsCacheUtil.setResetApplyStatus(activity, StsConTable.reset_pin_status_not_apply)
                        callback(rtnCode, "审核被拒绝，请重新提交或联系工作人员")
                    }

                    else -> callback(StsCodeTable.rtnCode_service, "服务异常")
                }
            } else {
                // Any rtnCode other than 1 is forwarded unchanged with no cache write.
                callback(rtnCode, rtnMsg)
            }
        } catch (e: JSONException) {
            e.printStackTrace()
            CertApi.logError(activity, "JSONException e：${e.message}")
            callback(StsCodeTable.rtnCode_service, "服务异常")
        }
    }
}
