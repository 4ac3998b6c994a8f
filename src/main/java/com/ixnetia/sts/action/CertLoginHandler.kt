/*
 * Runs the second step of a login chain. When the prior check reports rtnCode_cert_exist, it runs
 * StsFacade preprocess for pn and starts CertLoginHelper.startLogin only if that succeeds. A
 * failure at either stage reaches the caller as a CertLoginResult with the failing code and
 * message.
 */
package com.ixnetia.sts.action

import android.app.Activity
import com.ixnetia.sts.StsCodeTable
import com.ixnetia.sts.apply.CertLoginHelper
import com.ixnetia.sts.models.CertLoginResult
import com.ixnetia.sts.models.CommonResult

internal class CertLoginHandler(private val activity: Activity, private val pn: String,
                                private val data: String, private val dataFormat: String,
                                private val dataType: String, private val callback: (CertLoginResult) -> Unit) :
    (CommonResult) -> Unit {
    override fun invoke(result: CommonResult) {
        if (result.resultCode == StsCodeTable.rtnCode_cert_exist) {
            // The preprocess result (it) is passed as the last argument, so the helper receives
            // what preprocess produced.
            StsFacade.instance.callPreprocess(activity, pn) {
                if (it.resultCode == StsCodeTable.rtnCode_success) {
                    CertLoginHelper.startLogin(
                        activity,
                        data,
                        dataFormat,
                        dataType,
                        pn,
                        callback,
                        it
                    )
                } else {
                    callback.invoke(CertLoginResult(it.resultCode, it.resultMsg))
                }
            }
        } else {
            // The check's own code is kept rather than replaced; for instance, a missing
            // certificate keeps its not-exist code.
            callback.invoke(CertLoginResult(result.resultCode, result.resultMsg))
        }
    }
}
