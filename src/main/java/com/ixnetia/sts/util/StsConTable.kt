package com.ixnetia.sts.util

/**
 * 类描述：核心库参数对照表
 */
internal object StsConTable {
    /**
     * The string keys below are lookup names for stored values. Renaming one makes data saved
     * under the old name unreachable.
     */
    const val sdk_version = "75"             /*sdk版本*/
    const val equipment_type = "android"     /*设备类型*/
    /**
     * StsKeyboardUtil treats any flag other than cancel or ok as a PIN error. Failed is also its
     * starting value.
     */
    const val keyboard_flag_cancel = 1       /*键盘 - 取消*/
    const val keyboard_flag_ok = 2           /*键盘 - 确定*/
    const val keyboard_flag_failed = 3       /*键盘 - 错误*/
    const val reset_pin_status_not_apply = 1 /*重置PIN状态 - 未申请*/
    const val reset_pin_status_reviewing = 2 /*重置PIN状态 - 审核中*/
    const val reset_pin_status_valid_code = 3/*重置PIN状态 - 有效验证码*/
    const val reset_pin_status_reviewed = 4  /*重置PIN状态 - 审核完成*/
    const val cert_type_user = 10010         /*证书类型 - 用户电子证书*/
    const val cert_type_company = 10011      /*证书类型 - 单位电子证书*/
    const val cert_type_vh = 10012           /*证书类型 - 车辆电子证书*/
    const val cert_type_untie_phone = 10013  /*证书类型 - 解绑其他手机电子证书*/
    const val cert_type_download_cert = 10014/*证书类型 - 下载证书*/
    const val FileKey_UniqueId = "UniqueId"             /*fileKey - UniqueId*/
    const val FileKey_UniqueReset = "UniqueReset"       /*fileKey - UniqueReset*/
    const val FileKey_DeviceId = "DeviceId"             /*fileKey - DeviceId*/
    const val FileKey_Pin = "PIN"                       /*fileKey - PIN*/
    const val FileKey_SignCert = "SignCert"             /*fileKey - SignCert*/
    const val FileKey_SignPrivateKey = "SignPrivateKey" /*fileKey - SignPrivateKey*/
    const val FileKey_EncCert = "EncCert"               /*fileKey - EncCert*/
    const val FileKey_EncPrivateKey = "EncPrivateKey"   /*fileKey - EncPrivateKey*/
    const val FileKey_SignCertInfo = "SignCertInfo"     /*fileKey - SignCertInfo*/
    const val FileKey_EncCertInfo = "EncCertInfo"       /*fileKey - EncCertInfo*/
    const val CacheKey_BaseUrl = "StsBaseUrl"          /*缓存Key - BaseUrl*/
    const val CacheKey_AppKey = "StsAppKey"            /*缓存Key - AppKey*/
    const val CacheKey_SecretKey = "StsSecretKey"      /*缓存Key - SecretKey*/
    const val CacheKey_Log = "StsLog"                  /*缓存Key - 日志标志*/
    const val CacheKey_ThemeColor = "StsThemeColor"    /*缓存Key - 主题色*/
    const val CacheKey_UseId = "StsUseId"              /*缓存Key - 缓存证书UseId*/
    const val CacheKey_PkCacheDialogHintFlag = "StsPKCacheDialogHintFlag"/*缓存Key - 缓存弹窗不再提示标记*/
    /**
     * Decrypting a CBC result needs the IV it was made with. The IV and the encrypted result must
     * be saved and cleared together.
     */
    const val CacheKey_Fingerprint = "StsFingerprint"/*缓存Key - 缓存指纹标记*/
    const val CacheKey_FingerprintIV = "StsFingerprintIV"/*缓存Key - 缓存指纹IV*/
    const val CacheKey_FingerprintEncryptResult = "StsFingerprintEncryptResult"/*缓存Key - 缓存指纹加密结果*/
    const val CacheKey_FaceLicenseFileName = "StsFaceLicenseFileName"  /*缓存Key - 人脸License文件名*/
    const val CacheKey_FaceLicenseID = "StsFaceLicenseID"              /*缓存Key - 人脸License ID*/
    const val CacheKey_ResetApplyStatus = "StsResetApplyStatus"        /*缓存Key - 重置PIN申请状态*/
}
