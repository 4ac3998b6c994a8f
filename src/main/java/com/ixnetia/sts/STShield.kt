/*
 * Exposes one shared object as the entry point for a phone-based certificate service.
 * Configuration calls check that their string arguments are non-empty, write them to StsCacheUtil,
 * and return the same object so they can be chained. Each certificate, signing, encryption,
 * account, scan, PIN, fingerprint and signature-image call passes its Activity, arguments and
 * result callback unchanged to the matching method on StsFacade.instance. Overloads without a
 * dataFormat argument pass DATA_FORMAT_DEFAULT to the full overload. Only isLocalCertExist,
 * getLocalCert, clearCert, getFingerprintStatus and getDeviceID return a value directly; the rest
 * report only through their callback.
 */
package com.ixnetia.sts

import android.app.Activity
import android.content.Context
import android.text.TextUtils
import com.ixnetia.sts.action.StsFacade
import com.ixnetia.sts.models.ApplyCertResult
import com.ixnetia.sts.models.CertDecryptResult
import com.ixnetia.sts.models.CertEncryptResult
import com.ixnetia.sts.models.CertLoginResult
import com.ixnetia.sts.models.CertSealResult
import com.ixnetia.sts.models.CertSignResult
import com.ixnetia.sts.models.CommonResult
import com.ixnetia.sts.models.GetCertResult
import com.ixnetia.sts.models.GetDepartmentNoResult
import com.ixnetia.sts.models.GetQRCodeResult
import com.ixnetia.sts.models.PKCacheResult
import com.ixnetia.sts.models.SignImgResult
import com.ixnetia.sts.models.StsCompanyInfo
import com.ixnetia.sts.models.StsScanInfo
import com.ixnetia.sts.models.StsSignImgSetting
import com.ixnetia.sts.models.StsUserInfo
import com.ixnetia.sts.models.StsVHInfo
import com.ixnetia.sts.util.StsBaseUtil
import com.ixnetia.sts.util.StsCacheUtil

/**
 * STShield SDK
 */
object STShield {
    /**
     * 证书类型：签名证书
     */
    const val CERT_TYPE_SIGNCERT = 1

    /**
     * 证书类型：加密证书
     */
    const val CERT_TYPE_ENCCERT = 2

    /**
     * 证书状态：1 冻结
     */
    const val CERT_STATUS_TYPE_FREEZE = 1

    /**
     * 证书状态：2 解冻，激活
     */
    const val CERT_STATUS_TYPE_UNFREEZE = 2

    /**
     * 证书状态：3 撤销，注销
     */
    const val CERT_STATUS_TYPE_REVOKE = 3

    /**
     * 数据类型：0 原数据到16进制
     */
    const val DATA_TYPE_ORIGINAL_TO_HEXADECIMAL = "0"

    /**
     * 数据类型：1 16进制到byte
     */
    const val DATA_TYPE_BYTE_BY_HEXADECIMAL = "1"

    /**
     * 数据类型：2 中文数据到16进制
     */
    const val DATA_TYPE_CHINESE_TO_HEXADECIMAL = "2"

    /**
     * 数据类型：3 原始byte
     */
    const val DATA_TYPE_ORIGINAL = "3"

    /**
     * 数据类型：4 Base64数据到byte
     */
    const val DATA_TYPE_BYTE_BY_BASE64 = "4"

    /**
     * 证件类型 00 身份证
     */
    const val CARD_TYPE_ID_CARD = "00"

    /**
     * 证件类型 01 临时身份证
     */
    const val CARD_TYPE_TEMPORARY_ID_CARD = "01"

    /**
     * 证件类型 04 军人身份证
     */
    const val CARD_TYPE_MILITARY_ID_CARD = "04"

    /**
     * 证件类型 05 武警身份证
     */
    const val CARD_TYPE_ARMED_POLICE_ID_CARD = "05"

    /**
     * 证件类型 02 户口本
     */
    const val CARD_TYPE_HOUSEHOLD_REGISTER = "02"

    /**
     * 证件类型 03 护照
     */
    const val CARD_TYPE_PASSPORT = "03"

    /**
     * 证件类型 身份证
     */
    const val CARD_TYPE_ID_CARD_NAME = "身份证"

    /**
     * 证件类型 临时身份证
     */
    const val CARD_TYPE_TEMPORARY_ID_CARD_NAME = "临时身份证"

    /**
     * 证件类型 军人身份证
     */
    const val CARD_TYPE_MILITARY_ID_CARD_NAME = "军人身份证"

    /**
     * 证件类型 武警身份证
     */
    const val CARD_TYPE_ARMED_POLICE_ID_CARD_NAME = "武警身份证"

    /**
     * 证件类型 户口本
     */
    const val CARD_TYPE_HOUSEHOLD_REGISTER_NAME = "户口本"

    /**
     * 证件类型 护照
     */
    const val CARD_TYPE_PASSPORT_NAME = "护照"

    /**
     * 数据格式 默认数据格式
     */
    const val DATA_FORMAT_DEFAULT = "default"

    /**
     * 数据格式 PKCS1格式
     */
    const val DATA_FORMAT_P1 = "p1"

    /**
     * 数据格式 PKCS7格式
     */
    const val DATA_FORMAT_P7 = "p7"

    /**
     * 数据格式 PKCS7-envelope格式
     */
    const val DATA_FORMAT_P7_ENVELOPE = "p7envelope"

    /**
     * 签名图方向：自适应
     */
    const val ORIENTATION_AUTO = 1

    /**
     * 横屏
     */
    const val ORIENTATION_LANDSCAPE = 2

    /**
     * 竖屏
     */
    const val ORIENTATION_PORTRAIT = 3

    /**
     * Stores the base URL, app key and secret key in one call. It does the same work as calling
     * initServerURL and then initKeys, and it returns this object so the other init calls can
     * follow in a chain.
     */
    fun init(
        context: Context,
        url: String,
        appKey: String,
        secretKey: String
    ): STShield {
        // TextUtils.isEmpty is true for a zero-length string, so "" in any of the three arguments
        // is rejected. A blank string such as " " passes this check and is stored.
        if (TextUtils.isEmpty(url)
            || TextUtils.isEmpty(appKey)
            || TextUtils.isEmpty(secretKey)
        ) {
            // Empty input raises NullPointerException rather than IllegalArgumentException, so a
            // caller that wraps setup in a try block must catch this type. The check runs before
            // any write, so a failure leaves all three stored values as they were.
            throw NullPointerException("初始化手机盾失败，参数为空")
        }
        // The three setters run inside run with StsCacheUtil as the receiver, so this refers to
        // StsCacheUtil and not to STShield. They run in the order listed, each using the same
        // context.
        StsCacheUtil.run {
            this.setBaseUrl(context, url)
            this.setAppKey(context, appKey)
            this.setSecretKey(context, secretKey)
        }
        return this
    }

    /**
     * Updates only the base URL and leaves the stored keys alone. It rejects an empty url in the
     * same way as init.
     */
    fun initServerURL(context: Context, url: String): STShield {
        if (TextUtils.isEmpty(url)) {
            throw NullPointerException("初始化手机盾失败，参数为空")
        }
        StsCacheUtil.run {
            this.setBaseUrl(context, url)
        }
        return this
    }

    /**
     * Replaces the app key and the secret key together. The method throws if either one is empty,
     * and in that case neither key is written.
     */
    fun initKeys(context: Context, appKey: String, secretKey: String): STShield {
        if (TextUtils.isEmpty(appKey) || TextUtils.isEmpty(secretKey)) {
            throw NullPointerException("初始化手机盾失败，参数为空")
        }
        StsCacheUtil.run {
            this.setAppKey(context, appKey)
            this.setSecretKey(context, secretKey)
        }
        return this
    }


    /**
     * Stores the useId value after rejecting an empty string with the same NullPointerException
     * used by the other init methods.
     */
    fun initUseId(context: Context, useId: String): STShield {
        if (TextUtils.isEmpty(useId)) {
            throw NullPointerException("初始化手机盾失败，参数为空")
        }
        StsCacheUtil.setUseId(context, useId)
        return this
    }

    /**
     * Takes any Int with no range check and stores it as given, so an unset or zero colour is also
     * written.
     */
    fun initThemeColor(context: Context, themeColor: Int): STShield {
        StsCacheUtil.setThemeColor(context, themeColor)
        return this
    }

    /**
     * The license ID and the license file name must both be non-empty. Both are written together
     * inside a single run block.
     */
    fun initFace(context: Context, faceLicenseID: String, faceLicenseFileName: String): STShield {
        if (TextUtils.isEmpty(faceLicenseID) || TextUtils.isEmpty(faceLicenseFileName)) {
            throw NullPointerException("初始化手机盾失败，参数为空")
        }
        StsCacheUtil.run {
            setFaceLicenseID(context, faceLicenseID)
            setFaceLicenseFileName(context, faceLicenseFileName)
        }
        return this
    }

    /**
     * 检查卡端证书
     */
    fun checkCert(activity: Activity, callback: Function1<CommonResult, Unit>) {
        // Passes the check to StsFacade.connect. The outcome arrives only through the CommonResult
        // callback.
        StsFacade.instance.connect(activity, callback)
    }

    /**
     * 登录
     */
    fun certLogin(
        activity: Activity,
        data: String,
        dataType: String,
        pn: String,
        callback: Function1<CertLoginResult, Unit>
    ) {
        // Reaches the six-argument overload with DATA_FORMAT_DEFAULT in the dataFormat position.
        // The caller's dataType is passed as the fourth argument, so the two string arguments do
        // not swap places.
        certLogin(activity, data, DATA_FORMAT_DEFAULT, dataType, pn, callback)
    }

    /**
     * 登录
     */
    fun certLogin(
        activity: Activity,
        data: String,
        dataFormat: String,
        dataType: String,
        pn: String,
        callback: Function1<CertLoginResult, Unit>) {
        // The argument order matches the facade's loginCert: data, dataFormat, dataType, pn.
        StsFacade.instance.loginCert(activity, data, dataFormat, dataType, pn, callback)
    }

    /**
     * 解密
     */
    fun certDecrypt(
        activity: Activity,
        decData: String,
        dataType: String,
        pn: String,
        callback: Function1<CertDecryptResult, Unit>
    ) {
        // Fills in DATA_FORMAT_DEFAULT and delegates to the overload that takes an explicit
        // format.
        certDecrypt(activity, decData, DATA_FORMAT_DEFAULT, dataType, pn, callback)
    }

    /**
     * 解密
     */
    fun certDecrypt(
        activity: Activity,
        decData: String,
        dataFormat: String,
        dataType: String,
        pn: String,
        callback: Function1<CertDecryptResult, Unit>) {
        // Passes decData through as the data to decrypt, with the format, type and pn in the same
        // order they were received.
        StsFacade.instance.decryptData(activity, decData, dataFormat, dataType, pn, callback)
    }

    /**
     * 加密
     */
    fun certEncrypt(
        activity: Activity,
        data: String,
        dataType: String,
        callback: Function1<CertEncryptResult, Unit>
    ) {
        // Unlike login, decrypt and sign, encryption takes no pn argument, so this overload passes
        // four values on together with the callback.
        certEncrypt(activity, data, DATA_FORMAT_DEFAULT, dataType, callback)
    }

    /**
     * 加密
     */
    fun certEncrypt(
        activity: Activity,
        data: String,
        dataFormat: String,
        dataType: String,
        callback: Function1<CertEncryptResult, Unit>) {
        // Forwards to StsFacade.encryptData. The result is delivered through CertEncryptResult.
        StsFacade.instance.encryptData(activity, data, dataFormat, dataType, callback)
    }

    /**
     * 印章
     */
    fun certSeal(
        activity: Activity,
        pn: String,
        callback: Function1<CertSealResult, Unit>
    ) {
        // Needs only the pn and the callback. There is no data or format argument.
        StsFacade.instance.sealCert(activity, pn, callback)
    }

    /**
     * 签名
     */
    fun certSign(
        activity: Activity,
        data: String,
        dataType: String,
        pn: String,
        callback: Function1<CertSignResult, Unit>
    ) {
        // Delegates to the full certSign overload with DATA_FORMAT_DEFAULT. For example,
        // certSign(a, "x", DATA_TYPE_ORIGINAL, pn, cb) becomes certSign(a, "x", "default", "3",
        // pn, cb).
        certSign(activity, data, DATA_FORMAT_DEFAULT, dataType, pn, callback)
    }

    /**
     * 签名
     */
    fun certSign(
        activity: Activity,
        data: String,
        dataFormat: String,
        dataType: String,
        pn: String,
        callback: Function1<CertSignResult, Unit>) {
        // Forwards to StsFacade.signCert with the parameters in the order they were declared.
        StsFacade.instance.signCert(activity, data, dataFormat, dataType, pn, callback)
    }

    /**
     * 签名验证
     */
    fun certVerifySign(
        activity: Activity,
        data: String,
        signData: String,
        dataType: String,
        callback: Function1<CommonResult, Unit>
    ) {
        // In the full overload, dataFormat comes before signData. This short form therefore
        // inserts DATA_FORMAT_DEFAULT between data and signData rather than after them.
        certVerifySign(activity, data, DATA_FORMAT_DEFAULT, signData, dataType, callback)
    }

    /**
     * 签名验证
     */
    fun certVerifySign(
        activity: Activity,
        data: String,
        dataFormat: String,
        signData: String,
        dataType: String,
        callback: Function1<CommonResult, Unit>
    ) {
        // Verification is delegated to StsFacade.verifySign with the arguments in the same order as
        // received.
        StsFacade.instance.verifySign(activity, data, dataFormat, signData, dataType, callback)
    }

    /**
     * 个人用户申请证书
     */
    fun applyPersonalCert(
        activity: Activity,
        stsUserInfo: StsUserInfo,
        callback: Function1<ApplyCertResult, Unit>
    ) {
        // Passes the user info to applyUserCert without a PIN. applyPersonalCertWithPIN is the
        // variant that also passes a PIN and an autoSet flag.
        StsFacade.instance.applyUserCert(activity, stsUserInfo, callback)
    }

    /**
     * 个人用户申请证书
     */
    fun applyPersonalCertWithPIN(
        activity: Activity,
        pin: String,
        autoSet: Boolean,
        stsUserInfo: StsUserInfo,
        callback: Function1<ApplyCertResult, Unit>
    ) {
        // Forwards the PIN, the autoSet flag and the user info to applyCertWithPin in that order,
        // ahead of the callback.
        StsFacade.instance
            .applyCertWithPin(activity, pin, autoSet, stsUserInfo, callback)
    }

    /**
     * 变更个人用户证书信息
     */
    fun updatePersonalCert(
        activity: Activity,
        stsUserInfo: StsUserInfo,
        callback: Function1<CommonResult, Unit>
    ) {
        // Forwards the StsUserInfo to StsFacade.changeUser.
        StsFacade.instance.changeUser(activity, stsUserInfo, callback)
    }

    /**
     * 重置个人用户密码
     */
    fun resetPersonalPIN(
        activity: Activity,
        stsUserInfo: StsUserInfo,
        callback: Function1<CommonResult, Unit>
    ) {
        // Forwards the StsUserInfo to StsFacade.resetUserPin.
        StsFacade.instance.resetUserPin(activity, stsUserInfo, callback)
    }

    /**
     * 干系人申请证书
     */
    fun applyVHCert(
        activity: Activity,
        stsVHInfo: StsVHInfo,
        callback: Function1<ApplyCertResult, Unit>
    ) {
        // The StsVHInfo calls use their own group of facade methods: applyVhCert, changeVh and
        // resetVhPin.
        StsFacade.instance.applyVhCert(activity, stsVHInfo, callback)
    }

    /**
     * 变更干系人证书信息
     */
    fun updateVHCert(
        activity: Activity,
        stsVHInfo: StsVHInfo,
        callback: Function1<CommonResult, Unit>
    ) {
        StsFacade.instance.changeVh(activity, stsVHInfo, callback)
    }

    /**
     * 重置干系人密码
     */
    fun resetVHPIN(
        activity: Activity,
        stsVHInfo: StsVHInfo,
        callback: Function1<CommonResult, Unit>
    ) {
        StsFacade.instance.resetVhPin(activity, stsVHInfo, callback)
    }

    /**
     * 单位申请证书
     */
    fun applyCompanyCert(
        activity: Activity,
        stsCompanyInfo: StsCompanyInfo,
        callback: Function1<ApplyCertResult, Unit>
    ) {
        // The StsCompanyInfo calls follow the same pattern, forwarding to applyCompanyCert,
        // changeCompany and resetCompanyPin.
        StsFacade.instance.applyCompanyCert(activity, stsCompanyInfo, callback)
    }

    /**
     * 变更单位证书信息
     */
    fun updateCompanyCert(
        activity: Activity,
        stsCompanyInfo: StsCompanyInfo,
        callback: Function1<CommonResult, Unit>
    ) {
        StsFacade.instance.changeCompany(activity, stsCompanyInfo, callback)
    }

    /**
     * 重置单位密码
     */
    fun resetCompanyPIN(
        activity: Activity,
        stsCompanyInfo: StsCompanyInfo,
        callback: Function1<CommonResult, Unit>
    ) {
        StsFacade.instance.resetCompanyPin(activity, stsCompanyInfo, callback)
    }

    /**
     * 下载证书
     */
    fun downloadCert(
        activity: Activity,
        phoneNum: String,
        departmentNo: String,
        idType: Int,
        callback: Function1<GetCertResult, Unit>
    ) {
        // Looks up a certificate from the phone number, department number and an integer idType.
        // All of them are forwarded without checks.
        StsFacade.instance.getCertByPhone(activity, phoneNum, departmentNo, idType, callback)
    }

    /**
     * 获取证书
     */
    fun getCert(
        activity: Activity,
        serialnoSign: Int,
        callback: Function1<GetCertResult, Unit>
    ) {
        // serialnoSign is passed to getCertByType as given. The CERT_TYPE_ constants in this
        // object are Int values of 1 and 2.
        StsFacade.instance.getCertByType(activity, serialnoSign, callback)
    }

    /**
     * 获取签名图片
     *
     * @param setting         签名参数配置对象
     * @param callback        回调
     */
    fun getSignImgAndSetItIfNotExist(
        activity: Activity,
        setting: StsSignImgSetting?,
        callback: Function1<SignImgResult, Unit>
    ) {
        // setting may be null here. The null is forwarded as is, and no default StsSignImgSetting
        // is built in this method.
        StsFacade.instance.getSignImageOrSet(activity, setting, callback)
    }

    /**
     * 解绑设备
     */
    fun untieEquipment(
        activity: Activity,
        qrData: String,
        callback: Function1<ApplyCertResult, Unit>
    ) {
        // Forwards qrData to StsFacade.applyCertByQr. The callback receives an ApplyCertResult,
        // not a CommonResult.
        StsFacade.instance.applyCertByQr(activity, qrData, callback)
    }

    /**
     * 扫码签名
     *
     * @param scanInfo 扫描结果对象
     */
    fun scanSign(
        activity: Activity,
        scanInfo: StsScanInfo,
        callback: Function1<CommonResult, Unit>
    ) {
        // Forwards the scan result object to StsFacade.scanSign.
        StsFacade.instance.scanSign(activity, scanInfo, callback)
    }

    /**
     * 扫码登录
     *
     * @param scanInfo 扫描结果对象
     */
    fun scanLogin(
        activity: Activity,
        scanInfo: StsScanInfo,
        callback: Function1<CommonResult, Unit>
    ) {
        // Forwards the scan result object to StsFacade.scanLogin.
        StsFacade.instance.scanLogin(activity, scanInfo, callback)
    }

    /**
     * 设置签名图片（base64串）
     */
    fun setSignImgBase64Str(
        activity: Activity,
        imgBase64: String,
        callback: Function1<SignImgResult, Unit>
    ) {
        // Passes the base64 image string to setSignImage without decoding or validating it.
        StsFacade.instance.setSignImage(activity, imgBase64, callback)
    }
    /**
     * 修改PIN码
     */
    fun modifyPIN(activity: Activity, callback: Function1<CommonResult, Unit>) {
        // Takes no PIN arguments and forwards only the Activity and the callback.
        StsFacade.instance.modifyPin(activity, callback)
    }

    /**
     * 打开或关闭指纹功能
     */
    fun openFingerprint(
        activity: Activity,
        isEnable: Boolean,
        callback: Function1<CommonResult, Unit>
    ) {
        // One method covers both directions: isEnable true or false is passed straight to
        // setFingerprintEnabled.
        StsFacade.instance.setFingerprintEnabled(activity, isEnable, callback)
    }

    /**
     * 获取本地是否存在证书，不存在时清除本地缓存
     */
    fun isLocalCertExist(context: Context): Boolean {
        // The existence check reads StsCacheUtil directly and does not go through StsFacade.
        var isExist = StsCacheUtil.isCertExist(context)
        if (!isExist) {
            // When no certificate is found, the whole local cache is cleared as a side effect. A
            // call that returns false can therefore also remove other values held by StsCacheUtil.
            StsCacheUtil.clearCache(context)
        }
        return isExist
    }

    /**
     * 稍后使用
     */
    fun postponeCert(activity: Activity, callback: Function1<CommonResult, Unit>) {
        // Forwards the Activity and the callback to StsFacade.postponeCert.
        StsFacade.instance.postponeCert(activity, callback)
    }
    /**
     * 获取本地证书信息
     */
    fun getLocalCert(activity: Activity, serialnoSign: Int): GetCertResult {
        // A synchronous call: the GetCertResult is returned directly from the facade rather than
        // delivered through a callback.
        return StsFacade.instance.getLocalCert(activity, serialnoSign)
    }

    /**
     * 清除本地证书缓存
     */
    fun clearCert(context: Context): CommonResult {
        // Clears the cache with no condition and no check for whether a certificate exists.
        StsCacheUtil.clearCache(context)
        // Always reports StsCodeTable.rtnCode_success, because clearCache returns nothing that
        // this method inspects.
        return CommonResult(StsCodeTable.rtnCode_success, "清除成功")
    }

    /**
     * 设置证书状态
     */
    fun changeCertStatus(
        activity: Activity,
        type: Int,
        callback: Function1<CommonResult, Unit>
    ) {
        // type is forwarded as an Int without validation. The CERT_STATUS_TYPE_ constants in this
        // object take the values 1, 2 and 3.
        StsFacade.instance.changeCertStatus(activity, type, callback)
    }

    /**
     * 获取解绑设备二维码
     */
    fun getUntieEquipmentQRcode(
        activity: Activity,
        callback: Function1<GetQRCodeResult, Unit>
    ) {
        // Forwards to StsFacade.getQrCode. The QR code comes back in a GetQRCodeResult.
        StsFacade.instance.getQrCode(activity, callback)
    }

    /**
     * 清除PK缓存时间
     */
    fun clearPKCacheTime(
        activity: Activity,
        pn: String,
        callback: Function1<PKCacheResult, Unit>
    ) {
        // Forwards to clearPkCacheTime with the given pn. setPKCacheTime further down uses the
        // same argument shape.
        StsFacade.instance.clearPkCacheTime(activity, pn, callback)
    }

    /**
     * Forwards only the Activity and the callback. The department number is returned inside
     * GetDepartmentNoResult.
     */
    fun getDepartmentNo(
        activity: Activity,
        callback: Function1<GetDepartmentNoResult, Unit>
    ) {
        StsFacade.instance.getDepartmentNo(activity, callback)
    }

    fun getSignImgWithDrawingBoard(
        activity: Activity,
        setting: StsSignImgSetting?,
        callback: Function1<SignImgResult, Unit>
    ) {
        // This getter forwards to signImageLocal. setSignImgWithDrawingBoard below forwards the
        // same arguments to signImageWithServer.
        StsFacade.instance.signImageLocal(activity, setting, callback)
    }

    fun setSignImgWithDrawingBoard(
        activity: Activity,
        setting: StsSignImgSetting?,
        callback: Function1<SignImgResult, Unit>
    ) {
        // As in the getter, a null setting is passed through to the facade unchanged.
        StsFacade.instance.signImageWithServer(activity, setting, callback)
    }

    /**
     * Takes no setting and asks the facade's getSignImage for the image, returning it through
     * SignImgResult.
     */
    fun getSignImgFromService(
        activity: Activity,
        callback: Function1<SignImgResult, Unit>
    ) {
        StsFacade.instance.getSignImage(activity, callback)
    }

    /**
     * Returns a Boolean synchronously from StsFacade.isFingerprintEnabled.
     */
    fun getFingerprintStatus(activity: Activity): Boolean {
        return StsFacade.instance.isFingerprintEnabled(activity)
    }


    fun setPKCacheTime(
        activity: Activity,
        pn: String,
        callback: Function1<PKCacheResult, Unit>
    ) {
        // Mirrors clearPKCacheTime: pn and the callback go to setPkCacheTime, and the result comes
        // back as a PKCacheResult.
        StsFacade.instance.setPkCacheTime(activity, pn, callback)
    }

    /**
     * Returns the identifier from StsBaseUtil.getDeviceIdentification. It needs only a Context and
     * does not use StsFacade or StsCacheUtil.
     */
    fun getDeviceID(context: Context): String {
        return StsBaseUtil.getDeviceIdentification(context)
    }
}
