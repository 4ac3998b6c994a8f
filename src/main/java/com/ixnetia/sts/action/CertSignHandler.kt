/*
 * Runs the second step of a signing chain. When the prior check reports rtnCode_cert_exist, it
 * preprocesses pn through StsFacade and, only on success, hands the caller's data with its format
 * and type to CertSignHelper.startSign. A non-success code from either stage is returned as a
 * CertSignResult with that code and message.
 */
package com.ixnetia.sts.action

import android.app.Activity
import com.ixnetia.sts.StsCodeTable
import com.ixnetia.sts.apply.CertSignHelper
import com.ixnetia.sts.models.CertSignResult
import com.ixnetia.sts.models.CommonResult

internal class CertSignHandler(private val activity: Activity, private val pn: String, private val data: String,
                               private val dataFormat: String, private val dataType: String,
                               private val callback: (CertSignResult) -> Unit) :
    (CommonResult) -> Unit {
    override fun invoke(result: CommonResult) {
        if (result.resultCode == StsCodeTable.rtnCode_cert_exist) {
            StsFacade.instance.callPreprocess(activity, pn) {
                if (it.resultCode == StsCodeTable.rtnCode_success) {
                    // Argument order mirrors CertLoginHelper.startLogin: data, format and type,
                    // then pn, the callback and the preprocess result.
                    CertSignHelper.startSign(
                        activity,
                        data,
                        dataFormat,
                        dataType,
                        pn,
                        callback,
                        it
                    )
                } else {
                    callback.invoke(CertSignResult(it.resultCode, it.resultMsg))
                }
            }
        } else {
            // The check result is converted rather than forwarded, because the callback expects a
            // CertSignResult.
            callback.invoke(CertSignResult(result.resultCode, result.resultMsg))
        }
    }
}
