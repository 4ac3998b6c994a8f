/*
 * Holds an encryption result code, message and encrypted text; it is not Serializable.
 */
package com.ixnetia.sts.models

class CertEncryptResult {
    constructor() : super() {
        resultMsg = ""
        encryptData = ""
    }

    /**
     * Leaves encryptData empty, so callers should check resultCode before reading it.
     */
    constructor(resultCode: Int, resultMsg: String) : super() {
        this.resultMsg = ""
        encryptData = ""
        this.resultCode = resultCode
        this.resultMsg = resultMsg
    }

    constructor(resultCode: Int, resultMsg: String, encryptData: String) : super() {
        this.resultMsg = ""
        this.encryptData = ""
        this.resultCode = resultCode
        this.resultMsg = resultMsg
        this.encryptData = encryptData
    }

    var resultCode = 0

    var resultMsg = ""

    var encryptData: String = ""
}
