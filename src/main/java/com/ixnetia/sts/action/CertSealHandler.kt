/*
 * Seal variant of the login chain. On rtnCode_cert_exist it preprocesses pn through StsFacade and,
 * on success, calls CertSealHelper.startSeal with that result. Any other code from either stage
 * becomes a CertSealResult with the same code and message.
 */
package com.ixnetia.sts.action

import android.app.Activity
import com.ixnetia.sts.StsCodeTable
import com.ixnetia.sts.apply.CertSealHelper
import com.ixnetia.sts.models.CertSealResult
import com.ixnetia.sts.models.CommonResult

internal class CertSealHandler(private val activity: Activity, private val pn: String, private val callback: (CertSealResult) -> Unit): (CommonResult) -> Unit {

    override fun invoke(result: CommonResult) {
        if (result.resultCode == StsCodeTable.rtnCode_cert_exist) {
            StsFacade.instance.callPreprocess(activity, pn) {
                if (it.resultCode == StsCodeTable.rtnCode_success) {
                    // Unlike sign and login, no data, format or type is passed, only pn and the
                    // preprocess result.
                    CertSealHelper.startSeal(activity, pn, callback, it)
                } else {
                    callback.invoke(CertSealResult(it.resultCode, it.resultMsg))
                }
            }
        } else {
            callback.invoke(CertSealResult(result.resultCode, result.resultMsg))
        }
    }
}
