/*
 * Sends a signed, form-encoded POST on a background thread and hands the outcome back on the main
 * thread. post checks connectivity first. Then, on a new thread, it strips secret_key from the
 * map, adds an MD5 signature, writes the body, reads the reply and queues the result on
 * mainHandler. An HTTP 200 body goes to the listener's onFailure through ResponseNotifier, and
 * every local or HTTP error goes to onSuccess through ErrorNotifier, the convention CertApi's
 * listeners are written against. Each call opens and closes its own connection, and the only
 * shared state is the main-thread handler.
 */
package com.ixnetia.sts.api

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import com.ixnetia.sts.util.StsBaseUtil
import com.ixnetia.sts.util.StsLogUtil
import java.io.BufferedReader
import java.io.DataOutputStream
import java.io.InputStreamReader
import java.io.UnsupportedEncodingException
import java.net.HttpURLConnection
import java.net.MalformedURLException
import java.net.ProtocolException
import java.net.URL
import java.net.URLEncoder
import kotlin.concurrent.thread

object HttpRequester {
    /**
     * Bound to the main looper so every result posted from a worker thread reaches the listener on
     * the UI thread, where CertApi's callbacks may use the activity.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    private fun logInfo(context: Context, msg: String) {
        StsLogUtil.logI(context, msg)
    }

    private fun logError(context: Context, msg: String) {
        StsLogUtil.logE(context, msg)
    }

    /**
     * Queues a ResponseNotifier, which later passes the reply body to the listener's onFailure.
     */
    private fun postResponse(listener: ResultListener, resultMsg: String) {
        mainHandler.post(ResponseNotifier(listener, resultMsg))
    }

    /**
     * Queues an ErrorNotifier, which later passes the message to the listener's onSuccess.
     */
    private fun postError(listener: ResultListener, failMsg: String) {
        mainHandler.post(ErrorNotifier(listener, failMsg))
    }

    /**
     * Returns at once, and the listener is called later on the main thread. The one exception is a
     * missing network: onSuccess then runs synchronously on the calling thread, no thread starts
     * and the map is left unchanged.
     */
    fun post(activity: Activity, map: MutableMap<String, String>, url: String, listener: ResultListener) {
        if (!StsBaseUtil.isNetworkConnected(activity)) {
            logError(activity, "网络连接异常")
            listener.onSuccess("网络连接异常")
            return
        }
        // Everything below runs on a new thread per call and mutates map, which is the caller's
        // own object, so the caller must not change it concurrently.
        thread {
            // secret_key only feeds the signature and is removed before the body is built, so it
            // never appears in the form.
            val secretKey = map["secret_key"]
            map.remove("secret_key")
            // Rewrites each value in place, turning a null put in by a Java caller into an empty
            // string. Setting an existing key leaves a HashMap's key set unchanged, so this loop
            // can run while iterating. It also runs before signing, so the signed string and the
            // sent form hold the same values.
            for (key in map.keys) {
                val value = map[key] ?: ""
                map[key] = value
            }
            // Signature: MD5 of the secret key followed by the sorted parameters
            map["signature"] = StsBaseUtil.getMd5Str(secretKey + StsBaseUtil.sortList(map))
            logInfo(activity, " ")
            logInfo(activity, "发送 \r\n")
            logInfo(activity, url)

            var connection: HttpURLConnection? = null
            var reader: BufferedReader? = null
            try {
                connection = URL(url).openConnection() as HttpURLConnection
                connection.requestMethod = "POST"
                // The connect timeout is 5 s for every call. The read timeout is 60 s when the URL
                // contains certApply and 30 s otherwise; for example, a URL ending in /certApply
                // waits up to 60000 ms for the reply.
                connection.connectTimeout = 5000
                if (url.contains("certApply")) {
                    connection.readTimeout = 60000
                } else {
                    connection.readTimeout = 30000
                }
                connection.doOutput = true
                connection.doInput = true
                connection.useCaches = false
                connection.instanceFollowRedirects = true
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
                val dos = DataOutputStream(connection.outputStream)
                val body = StringBuilder()
                // The body is key=value pairs joined by & with a trailing &. Only values are
                // URL-encoded, and keys go as they stand. Each pair, including signature, is
                // logged in full.
                for (key in map.keys) {
                    val value = map[key]
                    logInfo(activity, "$key = $value")
                    body.append(key).append("=").append(URLEncoder.encode(value, "UTF-8")).append("&")
                }
                // writeBytes writes the low byte of each char, which is enough for the ASCII that
                // URLEncoder produces for the values.
                dos.writeBytes(body.toString())
                dos.flush()
                dos.close()
                // Reading responseCode sends the request and waits for the status line, so connect
                // and read timeouts usually surface here as an IOException.
                val responseCode = connection.responseCode
                // Any status other than 200, including other 2xx codes, counts as an error.
                // Example: a 404 reply with message Not Found reaches onSuccess as the fixed
                // prefix followed by 404Not Found, with no space between.
                if (responseCode != 200) {
                    logError(activity, "服务连接异常：$responseCode")
                    logError(activity, "错误信息：${connection.responseMessage}")
                    postError(listener, "服务连接异常：$responseCode${connection.responseMessage}")
                    return@thread
                }
                reader = BufferedReader(InputStreamReader(connection.inputStream))
                val builder = StringBuilder()
                var str: String?
                while (reader.readLine().also { str = it } != null) {
                    builder.append(str)
                }
                logInfo(activity, "接收 \r\n")
                val resultJson = builder.toString()
                logInfo(activity, "resultJson = $resultJson")
                postResponse(listener, resultJson)
            } catch (e: UnsupportedEncodingException) {
                e.printStackTrace()
                logError(activity, "UnsupportedEncodingException : ${e.message}")
                postError(listener, "编码异常：${e.message}")
            } catch (e: ProtocolException) {
                e.printStackTrace()
                logError(activity, "ProtocolException : ${e.message}")
                postError(listener, "协议异常：${e.message}")
            } catch (e: MalformedURLException) {
                e.printStackTrace()
                logError(activity, "MalformedURLException : ${e.message}")
                postError(listener, "URL异常：${e.message}")
            } catch (e: java.io.IOException) {
                e.printStackTrace()
                logError(activity, "IOException : ${e.message}")
                // Only an IOException whose message is exactly timeout maps to the fixed timeout
                // text. Other failures keep their own message after the IO prefix.
                if ("timeout" == e.message) {
                    postError(listener, "连接超时")
                } else {
                    postError(listener, "IO异常：${e.message}")
                }
            } finally {
                // Also runs after the early return for a non-200 status, so the reader is closed
                // and the connection disconnected on every path.
                if (reader != null) {
                    try {
                        reader.close()
                    } catch (e: java.io.IOException) {
                        e.printStackTrace()
                        logError(activity, "IOException_Close : ${e.message}")
                    }
                }
                connection?.disconnect()
            }
        }
    }

    /**
     * Sends an error or local message to onSuccess, which CertApi's listeners treat as text that
     * is not a server reply.
     */
    private class ErrorNotifier(private val listener: ResultListener, private val msg: String) : Runnable {
        override fun run() { listener.onSuccess(msg) }
    }

    /**
     * Sends the HTTP 200 body to onFailure, where CertApi's listeners parse it as JSON.
     */
    private class ResponseNotifier(private val listener: ResultListener, private val msg: String) : Runnable {
        override fun run() { listener.onFailure(msg) }
    }
}
