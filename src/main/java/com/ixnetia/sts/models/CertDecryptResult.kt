/*
 * Holds a decryption result code, message and decrypted text; unlike ApplyCertResult it is not
 * Serializable.
 */
package com.ixnetia.sts.models

class CertDecryptResult {
    constructor() : super() {
        resultMsg = ""
        decryptData = ""
    }

    /**
     * Leaves decryptData empty, so an empty value shows that no data was supplied.
     */
    constructor(resultCode: Int, resultMsg: String) : super() {
        this.resultMsg = ""
        decryptData = ""
        this.resultCode = resultCode
        this.resultMsg = resultMsg
    }

    constructor(resultCode: Int, resultMsg: String, decryptData: String) : super() {
        this.resultMsg = ""
        this.decryptData = ""
        this.resultCode = resultCode
        this.resultMsg = resultMsg
        this.decryptData = decryptData
    }

    var resultCode = 0

    var resultMsg = ""

    var decryptData: String = ""
}
