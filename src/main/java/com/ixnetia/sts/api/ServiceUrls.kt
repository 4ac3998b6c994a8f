/*
 * Builds the server endpoint addresses by appending a fixed path to the base URL that StsCacheUtil
 * returns for the given Context. The base is fetched on every call and never stored here, so a
 * change to the cached base shows up on the next lookup. Paths are grouped under /sjd/ into
 * segments such as sdk, sdk2, sdk3, userApi, msgApi, untieApi, config, certSign and certSeal, and
 * only some of them end in .action.
 */
package com.ixnetia.sts.api

import android.content.Context
import com.ixnetia.sts.util.StsCacheUtil

/**
 * Stateless singleton whose methods each concatenate two strings, so a result depends only on what
 * getBaseUrl returns; for example, a base of B gives B/sjd/msgApi/smsSend.
 */
object ServiceUrls {
    //短信发送接口
    fun getSmsSendUrl(context: Context): String {
        // Every path begins with a slash, so a cached base ending in a slash would produce a
        // double slash, for example B//sjd/msgApi/smsSend.
        return StsCacheUtil.getBaseUrl(context) + "/sjd/msgApi/smsSend"
    }

    //银行卡认证接口
    fun getBankVerifyUrl(context: Context): String {
        return StsCacheUtil.getBaseUrl(context) + "/sjd/userApi/bankVerify"
    }

    //证书申请接口
    fun getCertApplyUrl(context: Context): String {
        // Certificate apply and login use the sdk2 segment while most other certificate operations
        // use sdk, so the segment cannot be inferred from the operation name.
        return StsCacheUtil.getBaseUrl(context) + "/sjd/sdk2/certApply.action"
    }

    //证书状态更新接口
    fun getCertStatusUpdateUrl(context: Context): String {
        return StsCacheUtil.getBaseUrl(context) + "/sjd/sdk/certStatusUpdate.action"
    }

    //证书解密接口
    fun getCertDecryptUrl(context: Context): String {
        return StsCacheUtil.getBaseUrl(context) + "/sjd/sdk/certDecrypt.action"
    }

    //证书加密接口
    fun getCertEncryptUrl(context: Context): String {
        return StsCacheUtil.getBaseUrl(context) + "/sjd/sdk/certEncrypt.action"
    }

    //证书登录接口
    fun getCertLoginUrl(context: Context): String {
        return StsCacheUtil.getBaseUrl(context) + "/sjd/sdk2/certLogin.action"
    }

    //证书延期接口
    fun getCertPostponeUrl(context: Context): String {
        return StsCacheUtil.getBaseUrl(context) + "/sjd/sdk/certPostpone.action"
    }

    //证书签名接口
    fun getCertSignUrl(context: Context): String {
        return StsCacheUtil.getBaseUrl(context) + "/sjd/sdk/certSign.action"
    }

    //证书更新接口
    fun getCertUpdateUrl(context: Context): String {
        return StsCacheUtil.getBaseUrl(context) + "/sjd/sdk/certUpdate.action"
    }

    //验证证书接口
    fun getCertVerifyUrl(context: Context): String {
        return StsCacheUtil.getBaseUrl(context) + "/sjd/sdk/certVerify.action"
    }

    //证书检查接口
    fun getCheckCertUrl(context: Context): String {
        return StsCacheUtil.getBaseUrl(context) + "/sjd/config/checkCert.action"
    }

    //企业及银行卡认证接口
    fun getEntAndBankVerifyUrl(context: Context): String {
        return StsCacheUtil.getBaseUrl(context) + "/sjd/userApi/entAndBankVerify"
    }

    //证书下载接口
    fun getCertDownUrl(context: Context): String {
        // Download and department info use sdk3, a third segment alongside sdk and sdk2.
        return StsCacheUtil.getBaseUrl(context) + "/sjd/sdk3/certDown.action"
    }

    //         获取证书及图片或签名接口
    fun getCertAndPicOrSignUrl(context: Context): String {
        return StsCacheUtil.getBaseUrl(context) + "/sjd/certSign/getCertAndPicOrSign.action"
    }

    //         人脸认证接口
    fun getFaceVerifyUrl(context: Context): String {
        return StsCacheUtil.getBaseUrl(context) + "/sjd/userApi/faceVerify"
    }

    //         获取部门信息接口
    fun getDeptInfoUrl(context: Context): String {
        return StsCacheUtil.getBaseUrl(context) + "/sjd/sdk3/getDeptInfo.action"
    }

    //         获取二维码接口
    fun getQrcodeUrl(context: Context): String {
        // The QR code and phone unbinding addresses share the untieApi group and, like the userApi
        // and msgApi paths, have no .action suffix.
        return StsCacheUtil.getBaseUrl(context) + "/sjd/untieApi/getQrcode"
    }

    //         缓存私钥接口
    fun getCachePriKeyUrl(context: Context): String {
        return StsCacheUtil.getBaseUrl(context) + "/sjd/sdk2/cachePriKey.action"
    }

    //         公安认证接口
    fun getPoliceVerifyUrl(context: Context): String {
        return StsCacheUtil.getBaseUrl(context) + "/sjd/userApi/policeVerify"
    }

    //         获取配置信息接口
    fun getConfigInfoUrl(context: Context): String {
        return StsCacheUtil.getBaseUrl(context) + "/sjd/config/getConfigInfo.action"
    }

    //         证书密码重置接口
    fun getCertPasswordResetUrl(context: Context): String {
        return StsCacheUtil.getBaseUrl(context) + "/sjd/sdk/certPasswordReset.action"
    }

    //         证书密码重置结果接口
    fun getCertPasswordResetResultUrl(context: Context): String {
        return StsCacheUtil.getBaseUrl(context) + "/sjd/sdk/certPasswordResetResult.action"
    }

    //         证书密码重置结果接口（第二版）
    fun getCertPasswordResetResult2Url(context: Context): String {
        // Differs from the previous result address only by the 2 in the path; both addresses are
        // kept, and the caller decides which one to use.
        return StsCacheUtil.getBaseUrl(context) + "/sjd/sdk/certPasswordResetResult2.action"
    }

    //         解绑手机号接口
    fun getUntiePhoneUrl(context: Context): String {
        return StsCacheUtil.getBaseUrl(context) + "/sjd/untieApi/untiePhone"
    }

    //         印章证书及图片或签名识别接口
    fun getCertSealRecCertAndPicOrSignUrl(context: Context): String {
        // This address and the next share the recCertAndPicOrSign action and differ only in the
        // certSeal versus certSign group.
        return StsCacheUtil.getBaseUrl(context) + "/sjd/certSeal/recCertAndPicOrSign.action"
    }

    //         签名证书及图片或签名识别接口
    fun getCertSignRecCertAndPicOrSignUrl(context: Context): String {
        return StsCacheUtil.getBaseUrl(context) + "/sjd/certSign/recCertAndPicOrSign.action"
    }
}
