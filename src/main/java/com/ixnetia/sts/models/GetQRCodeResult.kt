/*
 * Carries a result code and message plus a QR code string, which defaults to empty.
 */
package com.ixnetia.sts.models

/**
 * 生成二维码结果
 */
class GetQRCodeResult {
    /**
     * 返回码
     */
    var resultCode:Int = 0
    /**
     * 返回码描述信息
     */
    var resultMsg:String = ""

    /**
     * 二维码
     */
    var qrCode:String = ""

    constructor()

    /**
     * Leaves qrCode as the empty string.
     */
    constructor(resultCode:Int, resultMsg:String) {
        this.resultCode = resultCode
        this.resultMsg = resultMsg
    }

    /**
     * Fills all three fields at once.
     */
    constructor(resultCode:Int, resultMsg:String, qrCode:String) {
        this.resultCode = resultCode
        this.resultMsg = resultMsg
        this.qrCode = qrCode
    }
}
