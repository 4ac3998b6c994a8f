/*
 * Continues a personal-info flow: an incoming rtnCode_cert_exist result hands the stored
 * StsUserInfo and the caller's callback to ResetRouter.resetForUser, and any other result goes
 * straight back to the callback.
 */
package com.ixnetia.sts.action

import android.app.Activity
import com.ixnetia.sts.StsCodeTable
import com.ixnetia.sts.apply.ResetRouter
import com.ixnetia.sts.models.CommonResult
import com.ixnetia.sts.models.StsUserInfo

/**
 * 描述：对私信息回调，结果码为10503时继续处理
 *
 */
internal class UserInfoCallback(val activity: Activity, val stsUserInfo: StsUserInfo, val callback: (CommonResult) -> Unit) :
        (CommonResult) -> Unit {

    override fun invoke(result: CommonResult) {
        if (result.resultCode == StsCodeTable.rtnCode_cert_exist) {
            ResetRouter.resetForUser(activity, stsUserInfo, callback)
        } else {
            callback.invoke(result)
        }
    }
}
