package com.ixnetia.sts.api

/**
 * Reports one outcome, success or failure, as a message string.
 */
interface ResultListener {
    fun onSuccess(msg: String)
    fun onFailure(msg: String)
}
