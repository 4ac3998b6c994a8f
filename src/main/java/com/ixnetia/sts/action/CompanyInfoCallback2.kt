/*
 * Continues a company-info flow: an incoming rtnCode_cert_exist result hands the stored
 * StsCompanyInfo and the caller's callback to ResetRouter.resetForCompany, and any other result
 * goes straight back to the callback.
 */
package com.ixnetia.sts.action

import android.app.Activity
import com.ixnetia.sts.StsCodeTable
import com.ixnetia.sts.apply.ResetRouter
import com.ixnetia.sts.models.CommonResult
import com.ixnetia.sts.models.StsCompanyInfo

/**
 * 描述：对公信息回调，结果码为10503时继续处理
 *
 */
internal class CompanyInfoCallback2(val activity: Activity, val stsCompanyInfo: StsCompanyInfo, val callback: (CommonResult) -> Unit) :
        (CommonResult) -> Unit {

    override fun invoke(result: CommonResult) {
        if (result.resultCode == StsCodeTable.rtnCode_cert_exist) {
            ResetRouter.resetForCompany(activity, stsCompanyInfo, callback)
        } else {
            callback.invoke(result)
        }
    }
}
