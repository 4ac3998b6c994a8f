/*
 * Drives a scanned code's init request. start first checks the reset status, then reads the
 * preprocessed flags to choose among verifying the user first, running the PK cache step, or
 * requesting at once. Every successful path ends in onPkTime, which builds the parameter map and
 * posts it to the scanned URL through CertApi.requestCommonUrlB with the stored callback.
 * Verification outcomes return through onResult, which resumes with the PK step or the request.
 * All state sits in this object's fields, so start must run before those callbacks fire, and a new
 * start overwrites an unfinished one.
 */
package com.ixnetia.sts.apply

import android.app.Activity
import com.ixnetia.sts.StsCodeTable
import com.ixnetia.sts.api.CertApi
import com.ixnetia.sts.models.CommonResult
import com.ixnetia.sts.models.PreprocessedResult
import com.ixnetia.sts.models.StsScanInfo
import com.ixnetia.sts.util.StsBaseUtil
import com.ixnetia.sts.util.StsCacheUtil
import com.ixnetia.sts.util.StsConTable

/**
 * 二维码扫描流程
 * <p>
 * 根据预处理结果选择身份验证与PK验证。
 */
object ScanInitFlow : PkVerifyFlow() {

    private var callback: ((CommonResult) -> Unit)? = null
    private var scanInfo: StsScanInfo? = null
    /**
     * These two are kept so that onResult, which runs after verification, can start the PK step
     * with the same kit value.
     */
    private var kiiFlag: String = ""
    private var kitValue: String = ""

    fun start(activity: Activity, scanInfo: StsScanInfo, callback: (CommonResult) -> Unit, result: PreprocessedResult) {
        this.callback = callback
        this.scanInfo = scanInfo
        // While the reset status is reviewed, the flow stops here and reports rtnCode_reviewing
        // without reading the preprocessed result.
        if (StsCacheUtil.getResetApplyStatus(activity) == StsConTable.reset_pin_status_reviewed) {
            callback(CommonResult(StsCodeTable.rtnCode_reviewing, "请完成PIN码的重置"))
            return
        }
        // Any exception thrown while reading the flags, or in the synchronous part of a branch, is
        // reported as rtnCode_no_data.
        try {
            val vplValue = result.vpl
            kiiFlag = result.kii
            kitValue = result.kit
            val ksitValue = result.ksit

            // Example: kii "1", ksit "0", vpl "1" verifies first, then onResult starts the PK
            // step. kii "1", ksit "0", vpl "0" goes to the PK step directly. kii "1" with any
            // other ksit skips both and requests with time "-1".
            if (kiiFlag == "1") {
                if (ksitValue == "0") {
                    if (vplValue == "1") {
                        dispatchAuth(activity, result)
                    } else {
                        startPkFlow(activity, kitValue)
                    }
                } else {
                    onPkTime(activity, "-1", false)
                }
            } else {
                // With any kii other than "1", vpl "1" verifies and onResult then requests with
                // time "-1"; any other vpl requests at once.
                if (vplValue == "1") {
                    dispatchAuth(activity, result)
                } else {
                    onPkTime(activity, "-1", false)
                }
            }
        } catch (e: Exception) {
            callback(CommonResult(StsCodeTable.rtnCode_no_data, "参数不全或为空"))
        }

    }

    /**
     * Does nothing when no callback is stored. A missing scan info turns its fields and the url
     * into empty strings.
     */
    override fun onPkTime(activity: Activity, time: String, isAttach: Boolean) {
        val callback = callback
        if (callback != null) {
            val map = HashMap<String, String>()
            map.put("app_key", StsCacheUtil.getAppKey(activity))
            map.put("secret_key", StsCacheUtil.getSecretKey(activity))
            map.put("qcid", scanInfo?.qcid ?: "")
            map.put("type", scanInfo?.type ?: "")
            map.put("flag", scanInfo?.flag ?: "")
            map.put("pn", scanInfo?.pn ?: "")
            map.put("nonce", StsBaseUtil.getRandomNumber())
            map.put("time", System.currentTimeMillis().toString())
            map.put("version", StsConTable.sdk_version)
            map.put("phone_info", StsBaseUtil.getDeviceIdentification(activity))
            map.put("equipment_type", "android")
            map.put("unique_id", StsCacheUtil.getUniqueId(activity))
            map.put("sign_private_key", StsCacheUtil.getSignPrivateKey(activity))
            map.put("token_time", time)
            // The value always starts with "false|" and ends with the attach flag, for example
            // "false|true" when the PK step reported attach.
            map.put("token_attach", "false|"+if (isAttach) "true" else "false")
            val url = scanInfo?.url ?: ""
            CertApi.requestCommonUrlB(activity, map, url, callback)
        }
    }

    /**
     * Only resultCode 1 continues the flow. Any other result goes to the caller unchanged and ends
     * it.
     */
    override fun onResult(activity: Activity, result: CommonResult) {
        if (result.resultCode == 1) {
            if (kiiFlag == "1") {
                startPkFlow(activity, kitValue)
            } else {
                onPkTime(activity, "-1", false)
            }
        } else {
            callback?.invoke(result)
        }
    }

}
