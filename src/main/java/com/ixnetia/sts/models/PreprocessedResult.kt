package com.ixnetia.sts.models

/**
 * 预处理结果信息
 */
data class PreprocessedResult(
    /**
     * 返回成功标示
     */
    var resultCode: Int = 0,
    /**
     * 返回码描述信息
     */
    var resultMsg: String = "",
    /**
     * 是否存在本地系统黑名单
     */
    var black: String = "",
    /**
     * 是否存在本地系统白名单
     */
    var white: String = "",
    /**
     * 注销已有证书提示
     */
    var popup: String = "",
    /**
     * 注销已有证书提示信息
     */
    var popupMsg: String = "",
    /**
     * 申请个人证书接口等级
     */
    var auci: String = "",
    /**
     * 申请企业证书接口等级
     */
    var aeci: String = "",
    /**
     * 申请虚拟人证书接口等级
     */
    var avci: String = "",
    /**
     * 设置密码接口
     */
    var spi: String = "",
    /**
     * 签名验证密码
     */
    var vps: String = "",
    /**
     * 解密验证密码
     */
    var vpd: String = "",
    /**
     * 登录验证密码
     */
    var vpl: String = "",
    /**
     * 密钥失效接口
     */
    var kii: String = "",
    /**
     * 失效计时单位
     */
    var kiu: String = "",
    /**
     * 失效时间
     */
    var kit: String = "",
    /**
     * 服务器密钥剩余失效时间
     */
    var ksit: String = "",
    /**
     * 可以支持的用户实名认证的认证类型
     */
    var at: String = "",
    /**
     * 启用人脸比对代替PIN
     */
    var sfi: String = ""
)
