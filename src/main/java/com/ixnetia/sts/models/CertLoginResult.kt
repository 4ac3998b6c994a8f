/*
 * Serializable login result holding a code, message, signed data, signing certificate and token.
 */
package com.ixnetia.sts.models

import java.io.Serializable

class CertLoginResult : Serializable {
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
     * The last three parameters are all Strings in the order signData, signCert, token, so
     * swapping two arguments still compiles and silently stores values in the wrong fields.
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

    /**
     * Fields keep their declared defaults of 0 and empty strings unless a constructor overwrites
     * them.
     */
    var resultCode = 0

    var resultMsg = ""

    var signData = ""

    var signCert = ""

    var token = ""
}
