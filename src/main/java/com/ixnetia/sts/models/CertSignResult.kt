/*
 * Has the same fields and constructor shapes as CertLoginResult but is not Serializable, so it
 * cannot be sent where that type is expected.
 */
package com.ixnetia.sts.models

class CertSignResult {
    constructor() : super() {
        resultMsg = ""
        signData = ""
        signCert = ""
        token = ""
    }

    constructor(resultCode: Int, resultMsg: String) : super() {
        this.resultMsg = ""
        signData = ""
        signCert = ""
        token = ""
        this.resultCode = resultCode
        this.resultMsg = resultMsg
    }

    /**
     * The parameters signData, signCert and token are all Strings, so their order must match
     * exactly, because the compiler cannot catch an argument swap.
     */
    constructor(resultCode: Int, resultMsg: String, signData: String, signCert: String, token: String) : super() {
        this.resultMsg = ""
        this.signData = ""
        this.signCert = ""
        this.token = ""
        this.resultCode = resultCode
        this.resultMsg = resultMsg
        this.signData = signData
        this.signCert = signCert
        this.token = token
    }

    var resultCode = 0

    var resultMsg = ""

    var signData = ""

    var signCert = ""

    var token: String = ""
}
