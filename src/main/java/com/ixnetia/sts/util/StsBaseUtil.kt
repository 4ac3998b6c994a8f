/*
 * Provides stateless helpers in a singleton. They turn strings and byte arrays into lowercase hex
 * MD5 text, build a device identifier from build properties passed through a native routine and
 * then hashed, and hash the app's first signing certificate. They also generate 16-digit random
 * strings, check connectivity, show toasts and join map values in key order. Every MD5 result
 * comes from the private byte-array getMd5Str, and failures give an empty string.
 */
package com.ixnetia.sts.util

import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.text.TextUtils
import android.widget.Toast

import com.ixnetia.sts.jni.NativeLoader

import java.io.File
import java.nio.charset.Charset
import java.nio.charset.StandardCharsets
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.util.Random

object StsBaseUtil {
    /**
     * 获取设备唯一标识信息
     *
     * @param context 上下文
     * @return 设备标识的md5值
     */
    @SuppressLint("HardwareIds")
    private fun getDeviceID(context: Context): String {
        // The build fields are joined with no separators, and SDK_INT is appended as decimal text.
        val di: String = Build.BRAND + Build.MANUFACTURER + Build.PRODUCT + Build.MODEL + Build.VERSION.RELEASE + Build.VERSION.SDK_INT
        StsLogUtil.logI(context, " ")
        StsLogUtil.logI(context, "设备标识信息")
        // The native call receives the joined string and a "DeviceId" path inside the app's files
        // directory. If it returns null, the raw string is hashed instead, so the hash always gets
        // input.
        val idSo = NativeLoader.getDeviceIdentification(di, context.filesDir.toString() + File.separator + "DeviceId") ?: di
        StsLogUtil.logI(context, "deviceInfo = $di")
        StsLogUtil.logI(context, "idSo = $idSo")
        val diMD5 = getMd5Str(idSo)
        StsLogUtil.logI(context, "diMD5 = $diMD5")
        return diMD5
    }

    /**
     * 获取应用签名的md5值
     *
     * @return 应用签名的md5值
     */
    fun getAppMd5(context: Context): String {
        try {
            val pm: PackageManager = context.packageManager
            val packageInfo: PackageInfo = pm.getPackageInfo(context.packageName, PackageManager.GET_SIGNATURES)
            val signatures = packageInfo.signatures
            // Only the first signature's certificate bytes are hashed.
            val cert = signatures[0].toByteArray()
            return getMd5Str(cert)
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
        }
        // Reached only after NameNotFoundException, so callers get an empty string rather than an
        // exception.
        return ""
    }

    /**
     * 获取设备唯一标识信息
     *
     * @param context 上下文
     * @return 设备标识的md5值
     */
    @SuppressLint("HardwareIds")
    fun getDeviceIdentification(context: Context): String {
        return getDeviceID(context)
    }

    /**
     * 获取字符串的md5值
     *
     * @param str 待计算md5值的字符串
     * @return 字符串的md5值
     */
    fun getMd5Str(str: String): String {
        val bytes: ByteArray
        try {
            // Both branches encode as UTF-8; they differ only in how the charset is obtained.
            bytes = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) str.toByteArray(StandardCharsets.UTF_8) else str.toByteArray(
                Charset.forName("UTF-8")
            )
            return getMd5Str(bytes)
        } catch (e: NoSuchAlgorithmException) {
            e.printStackTrace()
        }
        return ""
    }

    /**
     * 生成随机数
     *
     * @return 16位随机数
     */
    fun getRandomNumber(): String {
        val sb = StringBuilder()
        val random = Random()
        var i = 0
        while (i < 16) {
            // Each pass appends one digit from 0 to 9, so the result is always 16 characters and
            // may start with zero, for example "0381…".
            sb.append(random.nextInt(10))
            i++
        }
        return sb.toString()
    }

    /**
     * 检查网络是否可用
     *
     * @param context 上下文
     * @return true 网络可用，false 网络不可用
     */
    fun isNetworkConnected(context: Context): Boolean {
        val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager?
            ?: return false
        // On Android M and later, a network counts only if its capabilities report
        // NET_CAPABILITY_VALIDATED. A null active network or null capabilities gives false, and
        // older versions fall back to NetworkInfo.isConnected.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val networkCapabilities = connectivityManager.getNetworkCapabilities(
                connectivityManager.activeNetwork
            )
            return networkCapabilities?.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED) ?: false
        }
        val activeNetworkInfo = connectivityManager.activeNetworkInfo
        return activeNetworkInfo?.isConnected ?: false
    }

    /**
     * 显示toast
     *
     * @param msg toast内容
     */
    fun showToast(context: Context?, msg: String?) {
        // TextUtils.isEmpty is true for both null and "", so no toast is shown for either.
        if (TextUtils.isEmpty(msg)) {
            return
        }
        Toast.makeText(context, msg, Toast.LENGTH_LONG).show()
    }

    /**
     * 按键排序后依次拼接map中的值
     *
     * @param map 待拼接的键值对
     * @return 拼接后的结果
     */
    fun sortList(map: Map<String, String>): String {
        val keys = ArrayList(map.keys)
        // Keys sort in natural String order, and only the values are appended, with no separators.
        // For example, {"b":"2","a":"1"} gives "12".
        keys.sort()
        val builder = StringBuilder()
        for (key in keys) {
            builder.append(map[key])
        }
        return builder.toString()
    }

    /**
     * 获取bytes的md5值
     *
     * @param bytes 待计算md5值的数组
     * @return bytes的md5值
     */
    private fun getMd5Str(bytes: ByteArray): String {
        try {
            val digest: ByteArray = MessageDigest.getInstance("MD5").digest(bytes)
            val strBuilder = StringBuilder()
            for (b in digest) {
                // The 0xff mask turns each signed byte into 0–255, so byte -1 becomes "ff" and
                // byte 10 becomes "a", padded to "0a". This yields 32 hex characters for the
                // 16-byte digest.
                var hexStr: String = Integer.toHexString(b.toInt() and 0xff)
                if (hexStr.length == 1) {
                    hexStr = "0$hexStr"
                }
                strBuilder.append(hexStr)
            }
            return strBuilder.toString()
        } catch (e: NoSuchAlgorithmException) {
            e.printStackTrace()
        }
        return ""
    }
}
