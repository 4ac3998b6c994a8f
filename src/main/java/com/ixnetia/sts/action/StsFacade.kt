/*
 * Exposes one shared facade that turns app requests for certificate work into calls on a remote
 * certificate service. Most public methods first run validate against the service address, user id
 * and keys cached in StsCacheUtil. A failure is copied into the caller's own result type through
 * resultCode and resultMsg. On success the method builds a request-specific callback object and
 * hands it to connectService, which passes it through PermissionRouter.openPermission inside a
 * CertKeyQuery. The image methods give their handler straight to openPermission with no
 * CertKeyQuery, while callPreprocess and getDepartmentNo skip the router and send a parameter map
 * directly to CertApi. The facade holds no state of its own, so every setting it needs must
 * already be in the cache when a call is made.
 */
package com.ixnetia.sts.action

import android.app.Activity
import android.text.TextUtils

import com.ixnetia.sts.StsCodeTable
import com.ixnetia.sts.api.CertApi
import com.ixnetia.sts.apply.PermissionRouter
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
import com.ixnetia.sts.models.PreprocessedResult
import com.ixnetia.sts.models.SignImgResult
import com.ixnetia.sts.models.StsCompanyInfo
import com.ixnetia.sts.models.StsScanInfo
import com.ixnetia.sts.models.StsSignImgSetting
import com.ixnetia.sts.models.StsUserInfo
import com.ixnetia.sts.models.StsVHInfo
import com.ixnetia.sts.util.StsBaseUtil
import com.ixnetia.sts.util.StsCacheUtil
import com.ixnetia.sts.util.StsConTable

import java.util.HashMap
import java.util.regex.Pattern

/**
 * Single entry point for all certificate operations. Every public call except callPreprocess, the
 * fingerprint getter, getLocalCert and signImageLocal first runs validate and reports failure
 * through the caller's result type without contacting the service.
 */
class StsFacade private constructor() {

    companion object {
        /**
         * The constructor is private, so this eagerly created object is the only StsFacade; every
         * caller shares it.
         */
        val instance: StsFacade = StsFacade()
    }

    /**
     * 功能描述:连接服务
     * @param activity: 上下文对象
     */
    private fun connectService(activity: Activity,callBack:(call: CommonResult) -> Unit) {
        // Each request class passed here is used as a (CommonResult) -> Unit, so a new request
        // type must fit that function type to go through this path. connect passes the caller's
        // own lambda, so that caller gets CertKeyQuery's result directly.
        PermissionRouter.openPermission(activity,CertKeyQuery(activity,callBack))
    }

    //预处理
    fun callPreprocess(activity: Activity,pn:String, callBack: (call: PreprocessedResult) -> Unit) {
        // No validate step comes first here, so the map holds whatever the cache returns, even
        // empty values, and it is sent as is.
        val parameters = HashMap<String, String>()
        parameters["app_key"] = StsCacheUtil.getAppKey(activity)
        parameters["secret_key"] = StsCacheUtil.getSecretKey(activity)
        parameters["pn"] = pn
        parameters["unique_id"] = StsCacheUtil.getUniqueId(activity)
        parameters["phone_info"] = StsBaseUtil.getDeviceIdentification(activity)
        // nonce and time are made fresh on each call. time is epoch milliseconds written as a
        // decimal string.
        parameters["nonce"] = StsBaseUtil.getRandomNumber()
        parameters["time"] = System.currentTimeMillis().toString()
        CertApi.requestPreprocess(activity,parameters,callBack)
    }

    /**
     * 功能描述:重置个人用户密码
     * @param activity: 上下文对象
     * @param stsUserInfo: 用户信息
     * @param callback: 结果回调
     */
    fun resetUserPin(activity: Activity, stsUserInfo: StsUserInfo, callback: (call: CommonResult) -> Unit) {
        // 参数判断
        val validateResult = validate(activity)
        // validate returns null only when every check passes. The result type here is already
        // CommonResult, so the failure is forwarded unchanged.
        if (null != validateResult){
            callback.invoke(validateResult)
            return
        }
        // validate does not check the fields of stsUserInfo, so any content in it reaches
        // UserInfoCallback.
        val connectResultListener = UserInfoCallback(activity, stsUserInfo, callback)
        connectService(activity, connectResultListener)
    }

    /**
     * 功能描述:变更个人用户证书信息-提交数据
     * @param activity: 上下文对象
     * @param stsUserInfo: 用户信息
     * @param callback: 结果回调
     */
    fun changeUser(activity: Activity, stsUserInfo: StsUserInfo,callback: (call: CommonResult) -> Unit) {
        val validateResult = validate(activity)
        if (null != validateResult){
            callback.invoke(validateResult)
            return
        }
        // This has the same shape as resetUserPin, but the user info goes to UserInfoRequest and
        // not to UserInfoCallback.
        val connectResultListener = UserInfoRequest(activity, stsUserInfo, callback)
        connectService(activity, connectResultListener)
    }

    /**
     * 功能描述:获取二维码
     * @param activity: 上下文对象
     * @param callback: 结果回调
     */
    fun getQrCode(activity: Activity, callback: (call: GetQRCodeResult) -> Unit) {
        val validateResult = validate(activity)
        if (null != validateResult){
            // The callback expects GetQRCodeResult, so the failure's code and message are copied
            // into that type. The later methods use the same pattern with their own result
            // classes.
            callback.invoke(GetQRCodeResult(validateResult.resultCode,validateResult.resultMsg))
            return
        }
        val connectResultListener = QrCodeFallbackCallback(activity, callback)
        connectService(activity, connectResultListener)
    }

    /**
     * 功能描述:扫码申请证书
     * @param activity: 上下文对象
     * @param qrData: 二维码
     * @param callback: 结果回调
     */
    fun applyCertByQr(activity: Activity, qrData: String, callback: (call: ApplyCertResult) -> Unit) {
        // qrData is passed as a vararg, so an empty code fails with the no-data result before its
        // format is checked.
        val validateResult = validate(activity, qrData)
        if (null != validateResult){
            callback.invoke(ApplyCertResult(validateResult.resultCode,validateResult.resultMsg))
            return
        }
        // A URL containing the configured base address and a backslash before the qcid is the only
        // accepted form; anything else yields 10512.
        if (qrData.contains(StsCacheUtil.getBaseUrl(activity)) && qrData.contains("\\")) {
            //解析出qcid
            val qcidUrls: List<String> = qrData.split("\\")
            // The backslash check above makes sure the split gives at least two segments, so index
            // 1 exists. Segments after the second one are ignored.
            var qcid: String = qcidUrls[1]
            // The qcid is the text after the first '=' in the second segment. For example,
            // "qcid=42" gives "42". With no '=', indexOf returns -1, so the substring starts at 0
            // and the whole segment is kept.
            qcid = qcid.substring(qcid.indexOf("=") + 1)
            val connectResultListener = ApplyQcidCertCallback(activity,qcid, callback)
            connectService(activity, connectResultListener)
        } else {
            callback.invoke(ApplyCertResult(StsCodeTable.rtnCode_qr_code_error,"二维码错误"))
            return
        }
    }

    /**
     * 功能描述:参数判断
     * @param activity 上下文对象
     * @param vargs 其他参数
     * @return 判断结果
     */
    private fun validate(activity: Activity, vararg vargs: String): CommonResult? {
        // prefix and prefixS hold the first 7 and first 8 characters of the address. They stay
        // empty when the address is shorter, so substring never goes past the end.
        var prefix = ""
        var prefixS = ""
        val baseUrl = StsCacheUtil.getBaseUrl(activity)
        if (!TextUtils.isEmpty(baseUrl) && baseUrl.length >= 7) {
            prefix = baseUrl.substring(0, 7)
        }
        if (!TextUtils.isEmpty(baseUrl) && baseUrl.length >= 8) {
            prefixS = baseUrl.substring(0, 8)
        }
        // The checks return the first failure in this order: address missing, address format, user
        // id, keys, then the extra arguments.
        if (TextUtils.isEmpty(baseUrl)) {
            return CommonResult(StsCodeTable.rtnCode_url_not_init, "未初始化服务地址")
        }
        if (!"http://".equals(prefix, ignoreCase = true) && !"https://".equals(prefixS, ignoreCase = true)) {
            return CommonResult(StsCodeTable.rtnCode_url_error, "服务器地址格式有误")
        }
        //获取用户唯一标识
        val useId = StsCacheUtil.getUseId(activity)
        val appKey = StsCacheUtil.getAppKey(activity)
        val secretKey = StsCacheUtil.getSecretKey(activity)
        if (TextUtils.isEmpty(useId)) {
            return CommonResult(StsCodeTable.rtnCode_useid_is_empty, "用户唯一标识为空")
        } else if (TextUtils.isEmpty(appKey) || TextUtils.isEmpty(secretKey)) {
            return CommonResult(StsCodeTable.rtnCode_key_is_empty, "授权码为空")
        } else {
            // When no varargs are given, the loop does not run, so the method returns null and the
            // call counts as valid.
            var isEmpty = false
            for (arg in vargs) {
                if (TextUtils.isEmpty(arg)) {
                    isEmpty = true
                    break
                }
            }
            return if (isEmpty) {
                CommonResult(StsCodeTable.rtnCode_no_data, "参数不全或为空")
            } else {
                null
            }
        }
    }

    /**
     * 功能描述:重置单位密码
     * @param activity 上下文对象
     * @param stsCompanyInfo 公司信息
     * @param callback 结果回调
     */
    fun resetCompanyPin(activity: Activity, stsCompanyInfo: StsCompanyInfo, callback: (call: CommonResult) -> Unit) {
        val validateResult = validate(activity)
        if (null != validateResult){
            callback.invoke(validateResult)
            return
        }
        // The company info is not checked here. Reset uses CompanyInfoCallback2, while
        // changeCompany below uses CompanyInfoCallback.
        val connectResultListener = CompanyInfoCallback2(activity, stsCompanyInfo, callback)
        connectService(activity, connectResultListener)
    }

    /**
     * 功能描述:变更单位证书信息-提交数据
     * @param activity: 上下文对象
     * @param stsCompanyInfo: 公司信息
     * @param callback: 结果回调
     */
    fun changeCompany(activity: Activity, stsCompanyInfo: StsCompanyInfo, callback: (call: CommonResult) -> Unit) {
        val validateResult = validate(activity)
        if (null != validateResult){
            callback.invoke(validateResult)
            return
        }
        val connectResultListener = CompanyInfoCallback(activity, stsCompanyInfo, callback)
        connectService(activity, connectResultListener)
    }

    /**
     * 功能描述:签名验证
     * @param activity: 上下文对象
     * @param data
     * @param dataFormat
     * @param signData
     * @param dataType
     * @param callback: 结果回调
     */
    fun verifySign(activity: Activity, data: String, dataFormat: String, signData: String, dataType: String,callback: (call: CommonResult) -> Unit) {
        // Only data, signData and dataType must be non-empty. An empty dataFormat passes
        // validation.
        val validateResult = validate(activity,data,signData,dataType)
        if (null != validateResult){
            callback.invoke(validateResult)
            return
        }
        // SignDataRequest takes dataType before signData, which is the reverse of this method's
        // parameter order. Keep that order when editing this call.
        val connectResultListener = SignDataRequest(activity, data,dataFormat,dataType,signData,callback)
        connectService(activity, connectResultListener)
    }

    /**
     * 功能描述:重置干系人密码
     * @param activity 上下文对象
     * @param stsVHInfo 印章信息
     * @param callback 结果回调
     */
    fun resetVhPin(activity: Activity, stsVHInfo: StsVHInfo, callback: (call: CommonResult) -> Unit) {
        val validateResult = validate(activity)
        if (null != validateResult){
            callback.invoke(validateResult)
            return
        }
        // stsVHInfo is not validated. Reset goes to VHInfoCallback, while changeVh uses
        // VHInfoRequest.
        val connectResultListener = VHInfoCallback(activity, stsVHInfo, callback)
        connectService(activity, connectResultListener)
    }

    /**
     * 功能描述:变更干系人证书信息-提交数据
     * @param activity 上下文对象
     * @param stsVHInfo 印章信息
     * @param callback 结果回调
     */
    fun changeVh(activity: Activity, stsVHInfo: StsVHInfo, callback: (call: CommonResult) -> Unit) {
        val validateResult = validate(activity)
        if (null != validateResult){
            callback.invoke(validateResult)
            return
        }
        val connectResultListener = VHInfoRequest(activity, stsVHInfo, callback)
        connectService(activity, connectResultListener)
    }

    /**
     * 功能描述:设置签名图片（base64串）
     * @param activity 上下文对象
     * @param imgBase64 图片的base64数据
     * @param callback 结果回调
     */
    fun setSignImage(activity: Activity, imgBase64: String, callback: (call: SignImgResult) -> Unit) {
        val validateResult = validate(activity)
        if (null != validateResult){
            callback.invoke(SignImgResult(validateResult.resultCode,validateResult.resultMsg))
            return
        }
        // imgBase64 is not among the validated values, so an empty string is passed on. The
        // handler goes straight to openPermission, without the CertKeyQuery wrapper that
        // connectService adds.
        PermissionRouter.openPermission(activity,ImageOcrCallback(activity,imgBase64,callback))
    }

    /**
     * 功能描述:扫码签名
     * @param activity 上下文对象
     * @param scanInfo 中包含扫描出来的二维码内容
     * @param callback 结果回调
     */
    fun scanSign(activity: Activity, scanInfo: StsScanInfo, callback: (call: CommonResult) -> Unit) {
        // All six scan fields, including ut, must be non-empty; scanLogin checks the same
        // fields except ut.
        val validateResult = validate(activity,scanInfo.url,scanInfo.qcid,scanInfo.type,scanInfo.flag,scanInfo.pn,scanInfo.ut)
        if (null != validateResult){
            callback.invoke(validateResult)
            return
        }
        // ScanCertCallback takes scanInfo before activity, unlike most other request classes here.
        val connectResultListener = ScanCertCallback(scanInfo,activity,callback)
        connectService(activity, connectResultListener)
    }

    /**
     * 功能描述:签名
     * @param activity 上下文对象
     * @param data 待签名数据
     * @param dataFormat 签名摘要算法
     * @param dataType 是否还原原始数据
     * @param pn 证书唯一编号
     * @param callback 结果回调
     */
    fun signCert(
        activity: Activity,
        data: String,
        dataFormat: String,
        dataType: String,
        pn: String,
        callback: (call: CertSignResult) -> Unit
    ) {
        // Only data and dataType are required. pn and dataFormat are passed to CertSignHandler
        // even when they are empty.
        val validateResult = validate(activity,data,dataType)
        if (null != validateResult){
            callback.invoke(CertSignResult(validateResult.resultCode,validateResult.resultMsg))
            return
        }
        // pn comes before data in this constructor. CertLoginHandler below uses the same order.
        val connectResultListener = CertSignHandler(activity,pn, data,dataFormat,dataType,callback)
        connectService(activity, connectResultListener)
    }

    /**
     * 功能描述:稍后使用
     * @param activity 上下文对象
     * @param callback 结果回调
     */
    fun postponeCert(activity: Activity, callback: (call: CommonResult) -> Unit) {
        val validateResult = validate(activity)
        if (null != validateResult){
            callback.invoke(validateResult)
            return
        }
        // No arguments beyond the cached settings are checked. SignRetryCallback receives only the
        // activity and the callback.
        val connectResultListener = SignRetryCallback(activity, callback)
        connectService(activity, connectResultListener)
    }

    /**
     * 功能描述:证书登录
     * @param activity 上下文对象
     * @param data 原文
     * @param dataFormat 摘要算法
     * @param dataType 是否是原始数据
     * @param pn 证书唯一编号
     * @param callback 结果回调
     */
    fun loginCert(activity: Activity, data: String, dataFormat: String, dataType: String, pn: String,callback: (call: CertLoginResult) -> Unit) {
        // As in signCert, only data and dataType are checked. pn and dataFormat are not.
        val validateResult = validate(activity,data,dataType)
        if (null != validateResult){
            callback.invoke(CertLoginResult(validateResult.resultCode,validateResult.resultMsg))
            return
        }
        val connectResultListener = CertLoginHandler(activity,pn, data,dataFormat,dataType,callback)
        connectService(activity, connectResultListener)
    }

    /**
     * 功能描述:设置pk缓存时间
     * @param activity 上下文对象
     * @param pn 证书唯一编号
     * @param callback 结果回调
     */
    fun setPkCacheTime(activity: Activity, pn: String, callback: (call: PKCacheResult) -> Unit) {
        val validateResult = validate(activity)
        if (null != validateResult){
            callback.invoke(PKCacheResult(validateResult.resultCode,validateResult.resultMsg))
            return
        }
        // An empty pn is not caught here. Setting the cache time uses PKCacheInitCallback, while
        // clearPkCacheTime uses PKCacheRequest.
        val connectResultListener = PKCacheInitCallback(activity,pn,callback)
        connectService(activity, connectResultListener)
    }

    /**
     * 功能描述:修改PIN码
     * @param activity 上下文对象
     * @param callback 结果回调
     */
    fun modifyPin(activity: Activity, callback: (call: CommonResult) -> Unit) {
        val validateResult = validate(activity)
        if (null != validateResult){
            callback.invoke(validateResult)
            return
        }
        // ReauthCallback gets only the activity and the callback. No PIN value passes through this
        // facade.
        val connectResultListener = ReauthCallback(activity,callback)
        connectService(activity, connectResultListener)
    }

    /**
     * 功能描述:根据证书类型获取证书
     * @param activity 上下文对象
     * @param certType 证书类型
     * @param callback 结果回调
     */
    fun getCertByType(activity: Activity, certType: Int, callback: (call: GetCertResult) -> Unit) {
        //参数判断
        val validateResult = validate(activity)
        if (null != validateResult){
            callback.invoke(GetCertResult(validateResult.resultCode,validateResult.resultMsg))
            return
        }
        // GetCertFallback takes the callback first, then the activity and certType. certType is
        // forwarded without any range check.
        val connectResultListener = GetCertFallback(callback,activity,certType)
        connectService(activity, connectResultListener)
    }

    /**
     * 功能描述:按设置获取签名图片
     * @param activity 上下文对象
     * @param setting 签名参数配置对象
     * @param callback 结果回调
     */
    fun signImageWithServer(activity: Activity, setting: StsSignImgSetting?, callback: (call: SignImgResult) -> Unit) {
        val validateResult = validate(activity)
        if (null != validateResult){
            callback.invoke(SignImgResult(validateResult.resultCode,validateResult.resultMsg))
            return
        }
        // setting may be null. It is passed on unchecked, and the route again skips CertKeyQuery.
        PermissionRouter.openPermission(activity,SignImgSettingCallback(activity,setting,callback))
    }
    /**
     * 功能描述:生成签名图片
     * @param activity 上下文对象
     * @param callback 结果回调
     */
    fun getSignImage(activity: Activity, callback: (call: SignImgResult) -> Unit) {
        // 参数判断
        val validateResult = validate(activity)
        if (null != validateResult){
            callback.invoke(SignImgResult(validateResult.resultCode,validateResult.resultMsg))
            return
        }
        // UseIdRequest is handed straight to openPermission with no extra input beyond the cached
        // settings.
        PermissionRouter.openPermission(activity,UseIdRequest(activity,callback))
    }

    /**
     * 功能描述:连接证书服务
     * @param activity 上下文对象
     * @param callback 结果回调
     */
    fun connect(activity: Activity, callback: (call: CommonResult) -> Unit) {
        // 参数判断
        val validateResult = validate(activity)
        if (null != validateResult){
            callback.invoke(validateResult)
            return
        }
        // The caller's lambda itself becomes the listener, so on success the caller receives
        // whatever CertKeyQuery reports.
        connectService(activity,callback)
    }

    /**
     * 功能描述:获取科室编号
     * @param activity 上下文对象
     * @param callback 结果回调
     */
    fun getDepartmentNo(activity: Activity, callback: (call: GetDepartmentNoResult) -> Unit) {
        val validateResult = validate(activity)
        if (null != validateResult){
            callback.invoke(GetDepartmentNoResult(validateResult.resultCode,validateResult.resultMsg))
            return
        }
        // Unlike callPreprocess, this map has version and a fixed equipment_type but no pn or
        // unique_id. It goes to CertApi directly, without the permission router.
        val parameters = HashMap<String, String>()
        parameters["app_key"] = StsCacheUtil.getAppKey(activity)
        parameters["secret_key"] = StsCacheUtil.getSecretKey(activity)
        parameters["phone_info"] = StsBaseUtil.getDeviceIdentification(activity)
        parameters["version"] = StsConTable.sdk_version
        parameters["equipment_type"] = "android"
        parameters["nonce"] = StsBaseUtil.getRandomNumber()
        parameters["time"] = System.currentTimeMillis().toString()
        CertApi.requestDepartmentNo(activity,parameters,callback)

    }

    // 申请用户证书
    fun applyUserCert(activity: Activity, stsUserInfo: StsUserInfo, callback: (call: ApplyCertResult) -> Unit) {
        val validateResult = validate(activity)
        if (null != validateResult){
            callback.invoke(ApplyCertResult(validateResult.resultCode,validateResult.resultMsg))
            return
        }
        val connectResultListener = ApplyUserCertCallback(activity,stsUserInfo,callback)
        connectService(activity,connectResultListener)
    }

    // 申请个人证书
    fun applyCertWithPin(activity: Activity, pin: String, biometricFlag: Boolean, stsUserInfo: StsUserInfo, callback: (call: ApplyCertResult) -> Unit) {
        // 参数判断
        val validateResult = validate(activity,pin)
        if (null != validateResult){
            callback.invoke(ApplyCertResult(validateResult.resultCode,validateResult.resultMsg))
            return
        }
        // 验证PIN码,6位数字
        if (pin.length == 6 && Pattern.matches("^\\d{6}$", pin)) {
            // biometricFlag and stsUserInfo are forwarded unchanged. Only the PIN is checked
            // before the request is made.
            connectService(activity,ApplyUserBiometricCertCallback(activity,pin,biometricFlag,stsUserInfo,callback))
        } else {
            callback.invoke(ApplyCertResult(StsCodeTable.rtnCode_pin_num_error,"PIN码格式错误"))
            return
        }
    }

    // 申请公司证书
    fun applyCompanyCert(activity: Activity, stsCompanyInfo: StsCompanyInfo, callback: (call: ApplyCertResult) -> Unit) {
        val validateResult = validate(activity)
        if (null != validateResult){
            callback.invoke(ApplyCertResult(validateResult.resultCode,validateResult.resultMsg))
            return
        }
        // stsCompanyInfo is not validated before it reaches ApplyCompanyCertCallback.
        connectService(activity, ApplyCompanyCertCallback(activity,stsCompanyInfo,callback))
    }

    // 清除pk缓存时间
    fun clearPkCacheTime(activity: Activity, pn: String, callback: (call: PKCacheResult) -> Unit) {
        val validateResult = validate(activity)
        if (null != validateResult){
            callback.invoke(PKCacheResult(validateResult.resultCode,validateResult.resultMsg))
            return
        }
        // This is the clearing counterpart of setPkCacheTime, and pn is again not checked.
        connectService(activity,PKCacheRequest(activity,pn,callback))
    }

    // 申请印章证书
    fun applyVhCert(activity: Activity, stsVHInfo: StsVHInfo, callback: (call: ApplyCertResult) -> Unit) {
        val validateResult = validate(activity)
        if (null != validateResult){
            callback.invoke(ApplyCertResult(validateResult.resultCode,validateResult.resultMsg))
            return
        }
        // stsVHInfo goes unchecked to ApplyVHCertCallback.
        connectService(activity,ApplyVHCertCallback(activity,stsVHInfo,callback))
    }

    // 获取签名图片（不做参数判断）
    fun signImageLocal(
        activity: Activity,
        setting: StsSignImgSetting?,
        callback: (call: SignImgResult) -> Unit
    ) {
        // Runs with no validation at all, unlike signImageWithServer, so it proceeds even when
        // the address or keys are not set.
        PermissionRouter.openPermission(activity,SignImgSettingHandler(activity,setting,callback))
    }

    // 扫码登录
    fun scanLogin(activity: Activity, scanInfo: StsScanInfo, callback: (call: CommonResult) -> Unit) {
        // ut is not required here, unlike scanSign.
        val validateResult = validate(activity,scanInfo.url,scanInfo.qcid,scanInfo.type,scanInfo.flag,scanInfo.pn)
        if (null != validateResult){
            callback.invoke(validateResult)
            return
        }
        // ScanInfoCallback takes scanInfo first, matching ScanCertCallback in scanSign.
        connectService(activity,ScanInfoCallback(scanInfo,activity,callback))
    }

    // 印章接口
    fun sealCert(activity: Activity, pn: String, callback: (call: CertSealResult) -> Unit) {
        val validateResult = validate(activity)
        if (null != validateResult){
            callback.invoke(CertSealResult(validateResult.resultCode,validateResult.resultMsg))
            return
        }
        // Only the cached settings are validated here. An empty pn still reaches CertSealHandler.
        connectService(activity,CertSealHandler(activity,pn,callback))
    }

    // 加密接口
    fun encryptData(
        activity: Activity,
        data: String,
        dataFormat: String,
        dataType: String,
        callback: (call: CertEncryptResult) -> Unit
    ) {
        // dataFormat is not checked. No pn is taken here, unlike decryptData.
        val validateResult = validate(activity,data,dataType)
        if (null != validateResult){
            callback.invoke(CertEncryptResult(validateResult.resultCode,validateResult.resultMsg))
            return
        }
        connectService(activity,CertEncryptCallback(activity,data,dataFormat,dataType,callback))
    }

    // 解密
    fun decryptData(
        activity: Activity,
        decData: String,
        dataFormat: String,
        dataType: String,
        pn: String,
        callback: (call: CertDecryptResult) -> Unit
    ) {
        // decData and dataType are required. pn and dataFormat are not.
        val validateResult = validate(activity,decData,dataType)
        if (null != validateResult){
            callback.invoke(CertDecryptResult(validateResult.resultCode,validateResult.resultMsg))
            return
        }
        connectService(activity,CertDecryptCallback(activity,pn,decData,dataFormat,dataType,callback))
    }

    // 设置证书状态
    fun changeCertStatus(activity: Activity, statusType: Int, callback: (call: CommonResult) -> Unit) {
        val validateResult = validate(activity)
        if (null != validateResult){
            callback.invoke(validateResult)
            return
        }
        // statusType is forwarded without a range check, and it comes before activity in the
        // CertStatusUpdate constructor.
        connectService(activity,CertStatusUpdate(statusType,activity,callback))
    }

    // 获取本地证书
    fun getLocalCert(activity: Activity, certType: Int): GetCertResult {
        // Reads from local cache only and returns synchronously; only the user id is checked, not
        // the address or keys.
        return if (TextUtils.isEmpty(StsCacheUtil.getUseId(activity))) {
            // This is the same code and message that validate uses for an empty user id, returned
            // directly instead of through a callback.
            GetCertResult(StsCodeTable.rtnCode_useid_is_empty, "用户唯一标识为空")
        } else {
            // The returned object comes straight from the cache read. Nothing is checked or
            // changed on the way.
            StsCacheUtil.getLocalCert(activity, certType)
        }
    }

    // 根据手机号和科室编号获取证书
    fun getCertByPhone(
        activity: Activity,
        phoneNum: String,
        departmentNo: String,
        certType: Int,
        callback: (call: GetCertResult) -> Unit
    ) {
        val validateResult = validate(activity)
        if (null != validateResult) {
            callback.invoke(GetCertResult(validateResult.resultCode, validateResult.resultMsg))
            return
        }
        // phoneNum and departmentNo are not passed to validate, so empty values reach
        // GetCertHandler. The constructor takes the callback first.
        connectService(activity, GetCertHandler(callback,activity,certType, phoneNum,departmentNo))
    }

    // 获取签名图片，没有时按设置生成
    fun getSignImageOrSet(activity: Activity, setting: StsSignImgSetting?, callback: (call: SignImgResult) -> Unit) {
        val validateResult = validate(activity)
        if (null != validateResult) {
            callback.invoke(SignImgResult(validateResult.resultCode, validateResult.resultMsg));
            return
        }
        // SignImgHandler takes the callback before setting, which is the reverse of the order in
        // SignImgSettingCallback. The nullable setting is forwarded unchecked.
        PermissionRouter.openPermission(activity,SignImgHandler(activity,callback,setting))
    }

    fun isFingerprintEnabled(activity: Activity): Boolean {
        // This reads a cached flag synchronously, with no validation and no contact with the
        // service.
        return StsCacheUtil.getFingerprintFlag(activity)
    }

    fun setFingerprintEnabled(activity: Activity, enabled: Boolean, callback: (call: CommonResult) -> Unit) {
        val validateResult = validate(activity)
        if (validateResult != null) {
            // A new CommonResult is built from the same code and message, so its contents match
            // the validate result.
            callback.invoke(CommonResult(validateResult.resultCode, validateResult.resultMsg))
            return
        }
        // The enabled flag is the last constructor argument. The change is made through the
        // service connection, not by writing the cached flag here.
        val connectResultListener = BiometricToggleCallback(activity, callback,enabled)
        connectService(activity, connectResultListener)
    }
}
