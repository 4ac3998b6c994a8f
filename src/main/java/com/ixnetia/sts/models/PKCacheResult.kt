/*
 * Carries a result code and message plus a token string, defaulting to zero and empty strings.
 */
package com.ixnetia.sts.models

/**
 * 缓存私钥结果
 */
class PKCacheResult {

    /**
     * 返回码
     */
    var resultCode : Int = 0
    /**
     * 返回码描述信息
     */
    var resultMsg : String = ""

    /**
     * 令牌串
     */
    var token : String = ""

    constructor()

    /**
     * Sets code and message; token keeps its empty default.
     */
    constructor(resultCode:Int, resultMsg:String) {
        this.resultCode = resultCode
        this.resultMsg = resultMsg
    }

    constructor(resultCode:Int, resultMsg:String, token : String) {
        this.resultCode = resultCode
        this.resultMsg = resultMsg
        this.token = token
    }
}
