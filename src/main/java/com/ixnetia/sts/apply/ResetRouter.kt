/*
 * Routes a reset for one of three holder kinds (user, company, VH) to either the PIN reset screen
 * or the reset application screen. Every method writes the same static callback slot that
 * getCallback() reads, so the latest call wins whatever its kind. When the cached reset-apply
 * status equals reset_pin_status_reviewed, the PIN reset screen opens with no extras. Otherwise
 * the application screen opens with a cert type constant and the matching info object.
 */
package com.ixnetia.sts.apply

import android.content.Context
import android.content.Intent
import com.ixnetia.sts.models.CommonResult
import com.ixnetia.sts.models.StsCompanyInfo
import com.ixnetia.sts.models.StsUserInfo
import com.ixnetia.sts.models.StsVHInfo
import com.ixnetia.sts.util.StsCacheUtil
import com.ixnetia.sts.util.StsConTable
import com.ixnetia.sts.view.StsResetApplyActivity
import com.ixnetia.sts.view.StsResetPinActivity

/**
 * 重置申请路由
 */
object ResetRouter {

    private var callback: ((CommonResult) -> Unit)? = null

    fun getCallback(): ((CommonResult) -> Unit)? {
        return callback
    }

    fun resetForUser(context: Context, stsUserInfo: StsUserInfo, callback: (CommonResult) -> Unit) {
        this.callback = callback
        val intent = Intent()
        // Only the cached status picks the screen. In the reviewed case neither the cert type nor
        // the info object is attached.
        if (StsCacheUtil.getResetApplyStatus(context) == StsConTable.reset_pin_status_reviewed) {
            intent.setClass(context, StsResetPinActivity::class.java)
        } else {
            intent.setClass(context, StsResetApplyActivity::class.java)
            intent.putExtra("certType", StsConTable.cert_type_user)
            // An object extra like this needs StsUserInfo to be Serializable or Parcelable, since
            // those are the only object overloads of putExtra.
            intent.putExtra("stsUserInfo", stsUserInfo)
        }
        context.startActivity(intent)
    }

    /**
     * Same branching as resetForUser; only the cert_type_company constant and the stsCompanyInfo
     * key differ.
     */
    fun resetForCompany(context: Context, stsCompanyInfo: StsCompanyInfo, callback: (CommonResult) -> Unit) {
        this.callback = callback
        val intent = Intent()
        if (StsCacheUtil.getResetApplyStatus(context) == StsConTable.reset_pin_status_reviewed) {
            intent.setClass(context, StsResetPinActivity::class.java)
        } else {
            intent.setClass(context, StsResetApplyActivity::class.java)
            intent.putExtra("certType", StsConTable.cert_type_company)
            intent.putExtra("stsCompanyInfo", stsCompanyInfo)
        }
        context.startActivity(intent)
    }

    /**
     * Same branching again, with cert_type_vh and the stsVHInfo key, and the same shared callback
     * slot.
     */
    fun resetForVH(context: Context, stsVHInfo: StsVHInfo, callback: (CommonResult) -> Unit) {
        this.callback = callback
        val intent = Intent()
        if (StsCacheUtil.getResetApplyStatus(context) == StsConTable.reset_pin_status_reviewed) {
            intent.setClass(context, StsResetPinActivity::class.java)
        } else {
            intent.setClass(context, StsResetApplyActivity::class.java)
            intent.putExtra("certType", StsConTable.cert_type_vh)
            intent.putExtra("stsVHInfo", stsVHInfo)
        }
        context.startActivity(intent)
    }

}
