/*
 * Holds a seal result code, message and token; the two-argument constructor leaves the token
 * empty.
 */
package com.ixnetia.sts.models

class CertSealResult {
    constructor() : super() {
        resultMsg = ""
        token = ""
    }

    constructor(resultCode: Int, resultMsg: String) : super() {
        this.resultMsg = ""
        token = ""
        this.resultCode = resultCode
        this.resultMsg = resultMsg
    }

    constructor(resultCode: Int, resultMsg: String, token: String) : super() {
        this.resultMsg = ""
        this.token = ""
        this.resultCode = resultCode
        this.resultMsg = resultMsg
        this.token = token
    }

    /**
     * Not Serializable, unlike the login and application results.
     */
    var resultCode = 0

    var resultMsg = ""

    var token: String = ""

}
