/*
 * Runs decryption only after two checks: the certificate must exist, then callPreprocess for the
 * given pn must succeed. Its result object is passed into CertDecryptHelper.startDecrypt along
 * with the data and format settings, so decryption depends on that preprocessing output. A failure
 * at either check ends the flow with a CertDecryptResult carrying that step's own code and
 * message.
 */
package com.ixnetia.sts.action

import android.app.Activity
import com.ixnetia.sts.StsCodeTable
import com.ixnetia.sts.apply.CertDecryptHelper
import com.ixnetia.sts.models.CertDecryptResult
import com.ixnetia.sts.models.CommonResult

internal class CertDecryptCallback(private val activity: Activity,
                                   private val pn : String,
                                   private val decData: String,
                                   private val dataFormat: String,
                                   private val dataType: String,
                                   private val callback: (CertDecryptResult) -> Unit) : (CommonResult) -> Unit {
    override fun invoke(it: CommonResult) {
        if (it.resultCode == StsCodeTable.rtnCode_cert_exist) {
            StsFacade.instance.callPreprocess(activity, pn,
                    { preprocessedResult ->
                        if (preprocessedResult.resultCode == StsCodeTable.rtnCode_success) {
                            CertDecryptHelper.startDecrypt(activity, decData, dataFormat, dataType, callback, preprocessedResult)
                        } else {
                            // Reports the preprocess code, not the earlier exists code.
                            callback.invoke(CertDecryptResult(preprocessedResult.resultCode, preprocessedResult.resultMsg))
                        }
                    })
        } else {
            callback.invoke(CertDecryptResult(it.resultCode, it.resultMsg))
        }
    }

}
