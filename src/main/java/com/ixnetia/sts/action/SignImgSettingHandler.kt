/*
 * Ignores the incoming result and hands the activity, the possibly null setting and the callback
 * to SignatureRouter.openSignatureLocal, which then reports the SignImgResult.
 */
package com.ixnetia.sts.action

import android.app.Activity
import com.ixnetia.sts.apply.SignatureRouter
import com.ixnetia.sts.models.CommonResult
import com.ixnetia.sts.models.SignImgResult
import com.ixnetia.sts.models.StsSignImgSetting

internal class SignImgSettingHandler(private val activity: Activity,
                                     private val stsSignImgSetting: StsSignImgSetting?,
                                     private val callback: (SignImgResult) -> Unit ): (CommonResult) -> Unit {

    override fun invoke(result: CommonResult) {
        SignatureRouter.openSignatureLocal(activity, stsSignImgSetting, callback)
    }
}
