/*
 * Holds a certificate lookup result: code, message, the two certificate strings and optional
 * certificate details, with no holder information.
 */
package com.ixnetia.sts.models

class GetCertResult {
    constructor() : super() {
        resultMsg = ""
        enCert = ""
        signCert = ""
    }

    constructor(resultCode: Int, resultMsg: String) : super() {
        this.resultMsg = ""
        enCert = ""
        signCert = ""
        this.resultCode = resultCode
        this.resultMsg = resultMsg
    }

    /**
     * The property declarations list resultMsg before resultCode, but this parameter list starts
     * with resultCode, so follow the constructor order when calling it.
     */
    constructor(resultCode: Int, resultMsg: String, enCert: String, signCert: String, stsCertInfo: StsCertInfo?) : super() {
        this.resultMsg = ""
        this.enCert = ""
        this.signCert = ""
        this.resultCode = resultCode
        this.resultMsg = resultMsg
        this.enCert = enCert
        this.signCert = signCert
        this.stsCertInfo = stsCertInfo
    }

    var resultMsg = ""

    var enCert = ""

    var signCert = ""

    var resultCode = 0

    var stsCertInfo: StsCertInfo? = null

}
