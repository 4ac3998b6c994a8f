package com.ixnetia.sts.models

import java.io.Serializable

/**
 * Serializable pair of a result code and message for calls that return no other data.
 */
class CommonResult : Serializable {
    constructor() : super() {
        resultMsg = ""
    }

    constructor(resultCode: Int, resultMsg: String) : super() {
        this.resultMsg = ""
        this.resultCode = resultCode
        this.resultMsg = resultMsg
    }

    var resultCode = 0
        set(value) {
            field = value
        }

    var resultMsg = ""
        set(value) {
            field = value
        }
}
