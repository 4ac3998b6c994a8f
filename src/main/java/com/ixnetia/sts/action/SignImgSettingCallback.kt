/*
 * Ignores the incoming result and always calls SignatureRouter.openSignatureWithServer, passing
 * the setting as given, which may be null, together with the caller's callback.
 */
package com.ixnetia.sts.action

import android.app.Activity
import com.ixnetia.sts.apply.SignatureRouter
import com.ixnetia.sts.models.CommonResult
import com.ixnetia.sts.models.SignImgResult
import com.ixnetia.sts.models.StsSignImgSetting

internal class SignImgSettingCallback(private val activity: Activity,
                                      private val stsSignImgSetting: StsSignImgSetting?,
                                      private val callback: (SignImgResult) -> Unit) : (CommonResult) -> Unit {

    override fun invoke(it: CommonResult) {
        SignatureRouter.openSignatureWithServer(activity, stsSignImgSetting, callback)
    }
}
