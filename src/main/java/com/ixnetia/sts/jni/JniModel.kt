/*
 * Holds the status code and message that are passed into native file calls and returned from them.
 */
package com.ixnetia.sts.jni

data class JniModel(
    var code: Int = 0,
    var msg: String = ""
)
