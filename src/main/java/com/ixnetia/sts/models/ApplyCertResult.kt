/*
 * Carries the outcome of a certificate application: a code and message, the two certificate
 * strings, and certificate details plus one kind of holder information. Each constructor after the
 * first two sets exactly one of stsUserInfo, stsCompanyInfo or stsVHInfo and leaves the other two
 * null. Because the class is Serializable, serializing an instance requires any non-null info
 * object to be serializable as well.
 */
package com.ixnetia.sts.models

import java.io.Serializable

class ApplyCertResult : Serializable {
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
     * This constructor and the next two differ only in the type of their last parameter, so
     * passing a bare null there is ambiguous and needs a cast such as null as StsUserInfo?.
     */
    constructor(resultCode: Int, resultMsg: String, enCert: String, signCert: String, stsCertInfo: StsCertInfo?, stsUserInfo: StsUserInfo?) : super() {
        this.resultMsg = ""
        this.enCert = ""
        this.signCert = ""
        this.resultCode = resultCode
        this.resultMsg = resultMsg
        this.enCert = enCert
        this.signCert = signCert
        this.stsCertInfo = stsCertInfo
        this.stsUserInfo = stsUserInfo
    }

    constructor(
        resultCode: Int,
        resultMsg: String,
        enCert: String,
        signCert: String,
        stsCertInfo: StsCertInfo?,
        stsCompanyInfo: StsCompanyInfo?
    ) : super() {
        this.resultMsg = ""
        this.enCert = ""
        this.signCert = ""
        this.resultCode = resultCode
        this.resultMsg = resultMsg
        this.enCert = enCert
        this.signCert = signCert
        this.stsCertInfo = stsCertInfo
        this.stsCompanyInfo = stsCompanyInfo
    }

    constructor(
        resultCode: Int,
        resultMsg: String,
        enCert: String,
        signCert: String,
        stsCertInfo: StsCertInfo?,
        stsVHInfo: StsVHInfo?
    ) : super() {
        this.resultMsg = ""
        this.enCert = ""
        this.signCert = ""
        this.resultCode = resultCode
        this.resultMsg = resultMsg
        this.enCert = enCert
        this.signCert = signCert
        this.stsCertInfo = stsCertInfo
        this.stsVHInfo = stsVHInfo
    }

    /**
     * Property initializers run before any constructor body, so a field that a constructor does
     * not assign keeps its default of 0, an empty string or null.
     */
    var resultCode = 0

    var resultMsg: String = ""

    var enCert: String = ""

    var signCert: String = ""

    var stsCertInfo: StsCertInfo? = null

    var stsUserInfo: StsUserInfo? = null

    var stsCompanyInfo: StsCompanyInfo? = null

    var stsVHInfo: StsVHInfo? = null
}
