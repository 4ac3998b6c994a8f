/*
 * Holds one certificate's details as mutable, serializable string fields, with three nested
 * holders grouping the subject extension values, the subject DN attributes and the issuer DN
 * attributes. Every string starts empty and every holder starts as a fresh empty instance, so a
 * partly filled object holds no nulls.
 */
package com.ixnetia.sts.models

import java.io.Serializable

/**
 * 证书信息，由 StsCacheUtil.parseCert 从证书信息JSON解析
 */
class StsCertInfo : Serializable {
    var publicKey = ""
    var notBefore = ""
    var certAlgorithm = ""
    var certSN = ""
    var notAfter = ""
    var keyUsage = ""
    var version = ""
    var subjectEXT = SubjectEXTBean()
    var subjectDN = SubjectDNBean()
    var issuerDN = IssuerDNBean()

    class SubjectEXTBean : Serializable {
        var certExt2 = ""
        var certExt3 = ""
        var certExt4 = ""
        var certExt9 = ""
    }

    class SubjectDNBean : Serializable {
        var E = ""
        var ST = ""
        var GIVENNAME = ""
        var C = ""
        var L = ""
        var OU = ""
        var O = ""
        var CN = ""
    }

    class IssuerDNBean : Serializable {
        var ST = ""
        var C = ""
        var L = ""
        var OU = ""
        var O = ""
        var CN = ""
    }
}
