/*
 * Continues a VH-info flow: an incoming rtnCode_cert_exist result hands the stored StsVHInfo and
 * the caller's callback to ResetRouter.resetForVH, and any other result returns unchanged to the
 * callback.
 */
package com.ixnetia.sts.action

import android.app.Activity
import com.ixnetia.sts.StsCodeTable
import com.ixnetia.sts.apply.ResetRouter
import com.ixnetia.sts.models.CommonResult
import com.ixnetia.sts.models.StsVHInfo

/**
 * 描述：VH信息回调，结果码为10503时继续处理
 *
 */
internal class VHInfoCallback(val activity: Activity, val stsVHInfo: StsVHInfo, val callback: (CommonResult) -> Unit) : (CommonResult) -> Unit {

    override fun invoke(result: CommonResult) {
        if (result.resultCode == StsCodeTable.rtnCode_cert_exist) {
            ResetRouter.resetForVH(activity, stsVHInfo, callback)
        } else {
            callback.invoke(result)
        }
    }
}
