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
     * 是否存在本地提示弹窗列表
     */
    var popup: String = "",
    /**
     * 本地对应提示弹窗消息提示信息
     */
    var popupMsg: String = "",
    /**
     * 应用签名证书信息
     */
    var auci: String = "",
    /**
     * 签名证书密钥算法标识
     */
    var aeci: String = "",
    /**
     * 签名证书签名和签名算法标识
     */
    var avci: String = "",
    /**
     * 应用类型标识
     */
    var spi: String = "",
    /**
     * 签名文档MD5摘要信息
     */
    var vps: String = "",
    /**
     * 签章服务标识
     */
    var vpd: String = "",
    /**
     * 签章文档类型标识
     */
    var vpl: String = "",
    /**
     * 使用印章证书信息
     */
    var kii: String = "",
    /**
     * 印章证书密钥算法标识
     */
    var kiu: String = "",
    /**
     * 印章证书签名和签名算法标识
     */
    var kit: String = "",
    /**
     * 印章证书类型
     */
    var ksit: String = "",
    /**
     * 防篡改标识
     */
    var at: String = "",
    /**
     * 签章服务类型标识
     */
    var sfi: String = ""
)
