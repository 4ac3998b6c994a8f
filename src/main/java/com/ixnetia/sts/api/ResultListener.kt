package com.ixnetia.sts.api

/**
 * Reports one outcome per request: onSuccess gets a local message when no reply was read (no
 * network, an HTTP error or an exception), onFailure gets the server's JSON reply.
 */
interface ResultListener {
    fun onSuccess(msg: String)
    fun onFailure(msg: String)
}
