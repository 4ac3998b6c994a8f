/*
 * Ignores the incoming result and first asks StsFacade for a sign image. A successful result goes
 * straight to the callback. Any other code falls back to StsFacade.signImageWithServer with the
 * optional setting, which then answers the callback.
 */
package com.ixnetia.sts.action

import android.app.Activity
import com.ixnetia.sts.StsCodeTable
import com.ixnetia.sts.models.CommonResult
import com.ixnetia.sts.models.SignImgResult
import com.ixnetia.sts.models.StsSignImgSetting

internal class SignImgHandler(private val activity: Activity, private val callback: (SignImgResult) -> Unit,
                              private val stsSignImgSetting: StsSignImgSetting?) : (CommonResult) -> Unit {

    override fun invoke(result: CommonResult) {
        StsFacade.instance.getSignImage(activity) {
            if (it.resultCode == StsCodeTable.rtnCode_success) {
                callback.invoke(it)
            } else {
                StsFacade.instance.signImageWithServer(activity, stsSignImgSetting, callback)
            }
        }
    }
}
