/*
 * Routes an earlier result: rtnCode_cert_exist opens the modify-PIN flow through ModifyPinRouter
 * with the caller's callback, and any other result is returned to the caller unchanged.
 */
package com.ixnetia.sts.action

import android.app.Activity
import com.ixnetia.sts.StsCodeTable
import com.ixnetia.sts.apply.ModifyPinRouter
import com.ixnetia.sts.models.CommonResult

/**
 * 描述：结果码为10503时转入后续流程，否则直接回调结果
 *
 */
internal class ReauthCallback(val activity: Activity, val callback: (CommonResult) -> Unit) : (CommonResult) -> Unit {

    override fun invoke(result: CommonResult) {
        if (result.resultCode == StsCodeTable.rtnCode_cert_exist) {
            ModifyPinRouter.openModifyPin(activity, callback)
        } else {
            callback.invoke(result)
        }
    }
}
