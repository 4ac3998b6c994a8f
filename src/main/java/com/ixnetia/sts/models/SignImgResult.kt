/*
 * Carries a result code and message plus a signature image string, with a toString that prints all
 * three.
 */
package com.ixnetia.sts.models

/**
 * 签名图片结果(base64)
 */
class SignImgResult {
    /**
     * 返回码
     */
    var resultCode: Int = 0
    /**
     * 返回码描述信息
     */
    var resultMsg: String = ""

    /**
     * 签名图片Base64编码
     */
    var signImg: String = ""

    constructor()

    /**
     * Sets code and message; signImg stays empty.
     */
    constructor(resultCode: Int, resultMsg: String) {
        this.resultCode = resultCode
        this.resultMsg = resultMsg
    }

    constructor(resultCode: Int, resultMsg: String, signImg: String) {
        this.resultCode = resultCode
        this.resultMsg = resultMsg
        this.signImg = signImg
    }

    /**
     * Prints the full signImg text, so the output grows with the image size.
     */
    override fun toString(): String {
        return "resultCode = ${this.resultCode};  resultMsg = ${this.resultMsg}; signImg = ${this.signImg}"
    }
}
