/*
 * Stores SDK settings and per-account certificate material for an Android app. Plain settings such
 * as base URL, app key, secret key, use id, face license, log flag and theme color go into the
 * default SharedPreferences under fixed keys. Account-scoped flags use keys built by getFileName
 * from the current baseUrl, appKey, secretKey and useId. Unique ids, PIN, certificates and private
 * keys are written as files in the app's files directory through NativeLoader and read back as
 * strings, and the stored certificate info is parsed from JSON into StsCertInfo. Because every
 * account-scoped name depends on those four settings, they have to be set before any account data
 * is read or written, and changing one of them makes later calls use a different set of entries.
 */
package com.ixnetia.sts.util

import android.content.Context
import android.content.SharedPreferences
import android.text.TextUtils
import androidx.core.content.ContextCompat
import androidx.preference.PreferenceManager
import com.ixnetia.sts.R
import com.ixnetia.sts.StsCodeTable
import com.ixnetia.sts.jni.JniModel
import com.ixnetia.sts.jni.NativeLoader
import com.ixnetia.sts.models.GetCertResult
import com.ixnetia.sts.models.StsCertInfo
import org.json.JSONException
import org.json.JSONObject
import java.io.File

/**
 * A singleton, so the cached preferences in dsp are shared by every caller in the process.
 */
object StsCacheUtil {

    /**
     * Set lazily by getCacheManager and kept for the life of the process, so the first Context
     * passed decides which preferences instance later calls use.
     */
    private var dsp : SharedPreferences? = null

    private fun logD(context: Context, log: String) {
        StsLogUtil.logD(context, log)
    }

    private fun logE(context: Context, log: String) {
        StsLogUtil.logE(context, log)
    }

    /**
     * Each preference setter here and below writes with commit, which is synchronous and returns
     * false when the write to storage fails.
     */
    fun setBaseUrl(context: Context, url: String): Boolean {
        val cacheManager = getCacheManager(context)
        val editor = cacheManager.edit()
        editor.putString("StsBaseUrl", url)
        return editor.commit()
    }

    fun getBaseUrl(context: Context): String {
        val cacheManager = getCacheManager(context)
        var baseUrl = cacheManager.getString("StsBaseUrl", "")

        // getString is declared nullable even when a default is given, so null is mapped to "" to
        // keep the return type non-null.
        if (baseUrl == null) {
            baseUrl = ""
        }


        if (!TextUtils.isEmpty(baseUrl)) {
            if (baseUrl.endsWith("/")) {
                baseUrl = baseUrl.substring(0, baseUrl.length - 1)
            }
        }

        return baseUrl
    }

    fun setAppKey(context: Context, appKey: String): Boolean {
        val cacheManager = getCacheManager(context)
        val editor = cacheManager.edit()
        editor.putString("StsAppKey", appKey)
        return editor.commit()
    }

    fun getAppKey(context: Context): String {
        val cacheManager = getCacheManager(context)
        var appKey = cacheManager.getString("StsAppKey", "")

        if (appKey == null) {
            appKey = ""
        }

        return appKey
    }

    fun setSecretKey(context: Context, secretKey: String): Boolean {
        val cacheManager = getCacheManager(context)
        val editor = cacheManager.edit()
        editor.putString("StsSecretKey", secretKey)
        return editor.commit()
    }

    fun getSecretKey(context: Context): String {
        val cacheManager = getCacheManager(context)
        var secretKey = cacheManager.getString("StsSecretKey", "")

        if (secretKey == null) {
            secretKey = ""
        }

        return secretKey
    }

    fun setUseId(context: Context, useId: String): Boolean {
        val cacheManager = getCacheManager(context)
        val editor = cacheManager.edit()
        editor.putString("StsUseId", useId)
        return editor.commit()
    }

    fun getUseId(context: Context): String {
        val cacheManager = getCacheManager(context)
        var useId = cacheManager.getString("StsUseId", "")

        if (useId == null) {
            useId = ""
        }

        return useId
    }

    fun setFaceLicenseID(context: Context, faceLicenseID: String): Boolean {
        val cacheManager = getCacheManager(context)
        val editor = cacheManager.edit()
        editor.putString("StsFaceLicenseID", faceLicenseID)
        return editor.commit()
    }

    fun getFaceLicenseID(context: Context): String {
        val cacheManager = getCacheManager(context)
        var faceLicenseID = cacheManager.getString("StsFaceLicenseID", "")

        if (faceLicenseID == null) {
            faceLicenseID = ""
        }

        return faceLicenseID
    }

    fun setFaceLicenseFileName(context: Context, faceLicenseFileName: String): Boolean {
        val cacheManager = getCacheManager(context)
        val editor = cacheManager.edit()
        editor.putString("StsFaceLicenseFileName", faceLicenseFileName)
        return editor.commit()
    }

    fun getFaceLicenseFileName(context: Context): String {
        val cacheManager = getCacheManager(context)
        var faceLicenseFileName = cacheManager.getString("StsFaceLicenseFileName", "")

        if (faceLicenseFileName == null) {
            faceLicenseFileName = ""
        }

        return faceLicenseFileName
    }

    /**
     * getStsLogFlag reads this value back with 0 as the default when nothing has been stored.
     */
    fun setStsLogFlag(context: Context, logFlag: Int): Boolean {
        val cacheManager = getCacheManager(context)
        val editor = cacheManager.edit()
        editor.putInt("StsLog", logFlag)
        return editor.commit()
    }

    fun getStsLogFlag(context: Context): Int {
        val cacheManager = getCacheManager(context)
        return cacheManager.getInt("StsLog", 0)
    }

    fun setThemeColor(context: Context, color: Int): Boolean {
        val cacheManager = getCacheManager(context)
        val editor = cacheManager.edit()
        editor.putInt("StsThemeColor", color)
        return editor.commit()
    }

    fun getThemeColor(context: Context): Int {
        val cacheManager = getCacheManager(context)
        // When no color is stored, the stsColorPrimary resource is resolved against the given
        // context and returned instead.
        return cacheManager.getInt("StsThemeColor", ContextCompat.getColor(context, R.color.stsColorPrimary))
    }

    private fun getCacheManager(context: Context): SharedPreferences {
        if (dsp == null) {
            dsp = PreferenceManager.getDefaultSharedPreferences(context)
        }
        // dsp is a mutable property, so Kotlin cannot smart-cast it after the null check. The
        // elvis operator gives a non-null value without using !!.
        return dsp ?: PreferenceManager.getDefaultSharedPreferences(context)
    }

    fun setFingerprintFlag(context: Context, fingerprintFlag: Boolean): Boolean {
        val cacheManager = getCacheManager(context)
        val editor = cacheManager.edit()
        // The key goes through getFileName, so each baseUrl/appKey/secretKey/useId combination
        // keeps its own flag in the same preferences file.
        editor.putBoolean(getFileName(context, "StsFingerprint"), fingerprintFlag)
        return editor.commit()
    }

    fun getFingerprintFlag(context: Context): Boolean {
        val cacheManager = getCacheManager(context)
        return cacheManager.getBoolean(getFileName(context, "StsFingerprint"), false)
    }

    /**
     * Together with setFingerprintIV, this keeps the stored fingerprint encryption output and its
     * IV as strings under account-scoped keys.
     */
    fun setFingerprintFlagEncryptResult(context: Context, result: String): Boolean {
        val cacheManager = getCacheManager(context)
        val editor = cacheManager.edit()
        editor.putString(getFileName(context, "StsFingerprintEncryptResult"), result)
        return editor.commit()
    }

    fun getFingerprintFlagEncryptResult(context: Context): String {
        val cacheManager = getCacheManager(context)
        var fingerprintEncryptResult = cacheManager.getString(getFileName(context, "StsFingerprintEncryptResult"), "")

        if (fingerprintEncryptResult == null) {
            fingerprintEncryptResult = ""
        }

        return fingerprintEncryptResult
    }

    fun setFingerprintIV(context: Context, iv: String): Boolean {
        val cacheManager = getCacheManager(context)
        val editor = cacheManager.edit()
        editor.putString(getFileName(context, "StsFingerprintIV"), iv)
        return editor.commit()
    }

    fun getFingerprintIV(context: Context): String {
        val cacheManager = getCacheManager(context)
        var fingerprintIV = cacheManager.getString(getFileName(context, "StsFingerprintIV"), "")

        if (fingerprintIV == null) {
            fingerprintIV = ""
        }

        return fingerprintIV
    }

    fun setResetApplyStatus(context: Context, resetApplyStatus: Int): Boolean {
        val cacheManager = getCacheManager(context)
        val editor = cacheManager.edit()
        editor.putInt(getFileName(context, "StsResetApplyStatus"), resetApplyStatus)
        return editor.commit()
    }

    fun getResetApplyStatus(context: Context): Int {
        val cacheManager = getCacheManager(context)
        // When nothing is stored, this returns the same not-applied status that clearCache writes
        // back.
        return cacheManager.getInt(getFileName(context, "StsResetApplyStatus"), StsConTable.reset_pin_status_not_apply)
    }

    /**
     * The file-based setters return nothing, so a failed write shows up only in the debug log
     * written by writeFile.
     */
    fun setUniqueReset(context: Context, uniqueReset: String) {
        writeFile(context, getFileName(context, "UniqueReset"), uniqueReset)
    }

    /**
     * Returns "" both when the file is missing and when the native read fails, because readFile
     * maps any non-200 code to "".
     */
    fun getUniqueReset(context: Context): String {
        return readFile(context, getFileName(context, "UniqueReset"))
    }

    fun setUniqueId(context: Context, uniqueId: String) {
        writeFile(context, getFileName(context, "UniqueId"), uniqueId)
    }

    fun getUniqueId(context: Context): String {
        return readFile(context, getFileName(context, "UniqueId"))
    }

    fun setPIN(context: Context, pin: String) {
        writeFile(context, getFileName(context, "PIN"), pin)
    }

    fun getPIN(context: Context): String {
        return readFile(context, getFileName(context, "PIN"))
    }


    fun setSignCert(context: Context, data: String) {
        writeFile(context, getFileName(context, "SignCert"), data)
    }

    fun getSignCert(context: Context): String {
        return readFile(context, getFileName(context, "SignCert"))
    }

    fun setSignCertInfo(context: Context, data: String) {
        writeFile(context, getFileName(context, "SignCertInfo"), data)
    }


    /**
     * Returns null when nothing was read. Otherwise parseCert runs, and it can also return null if
     * the stored text is not valid JSON.
     */
    fun getSignCertInfo(context: Context): StsCertInfo? {
        val signCertInfoEncode = readFile(context, getFileName(context, "SignCertInfo"))

        return if (TextUtils.isEmpty(signCertInfoEncode)) {
            null
        } else {
            parseCert(context, signCertInfoEncode)
        }
    }

    fun setSignPrivateKey(context: Context, data: String) {
        writeFile(context, getFileName(context, "SignPrivateKey"), data)
    }

    fun getSignPrivateKey(context: Context): String {
        return readFile(context, getFileName(context, "SignPrivateKey"))
    }

    fun setEncCert(context: Context, data: String) {
        writeFile(context, getFileName(context, "EncCert"), data)
    }

    fun getEncCert(context: Context): String {
        return readFile(context, getFileName(context, "EncCert"))
    }

    fun setEncCertInfo(context: Context, data: String) {
        writeFile(context, getFileName(context, "EncCertInfo"), data)
    }

    fun getEncCertInfo(context: Context): StsCertInfo? {
        val encCertInfoEncode = readFile(context, getFileName(context, "EncCertInfo"))

        return if (TextUtils.isEmpty(encCertInfoEncode)) {
            null
        } else {
            parseCert(context, encCertInfoEncode)
        }
    }

    fun setEncPrivateKey(context: Context, data: String) {
        writeFile(context, getFileName(context, "EncPrivateKey"), data)
    }

    fun getEncPrivateKey(context: Context): String {
        return readFile(context, getFileName(context, "EncPrivateKey"))
    }

    fun setPKCacheDialogHintFlag(context: Context, pkCacheDialogHintFlag: Boolean): Boolean {
        val cacheManager = getCacheManager(context)
        val editor = cacheManager.edit()
        editor.putBoolean(getFileName(context, "StsPKCacheDialogHintFlag"), pkCacheDialogHintFlag)
        return editor.commit()
    }

    fun getPKCacheDialogHintFlag(context: Context): Boolean {
        val cacheManager = getCacheManager(context)
        return cacheManager.getBoolean(getFileName(context, "StsPKCacheDialogHintFlag"), false)
    }

    /**
     * @return File name : baseUrl (without "/", "." and ":")_appKey_secretKey_useId_key
     */
    fun getFileName(context: Context, key: String): String {
        return (getBaseUrl(context).replace("/", "")
            .replace(".", "").replace(":", "") + "_" + getAppKey(context) + "_"
                + getSecretKey(context) + "_" + getUseId(context) + "_" + key)
    }


    /**
     * 获取本地证书
     *
     * @return GetCertResult
     */
    fun getLocalCert(context: Context, certType: Int): GetCertResult {
        // The result code is set to success even when no files are stored. In that case both cert
        // strings are "" and stsCertInfo is null.
        val getCertResult = GetCertResult()
        getCertResult.resultCode = StsCodeTable.rtnCode_success
        getCertResult.resultMsg = "成功"
        getCertResult.enCert = getEncCert(context)
        getCertResult.signCert = getSignCert(context)

        // Only certType 1 picks the signing certificate info. Any other value, including 0 or a
        // negative one, picks the encryption info. Both cert strings are filled in either way.
        if (certType == 1) {
            getCertResult.stsCertInfo = getSignCertInfo(context)
        } else {
            getCertResult.stsCertInfo = getEncCertInfo(context)
        }

        return getCertResult
    }


    /**
     * 是否已申请证书(公私钥对)
     *
     * @return true:   已申请证书  false:   未申请证书
     */
    fun isCertExist(context: Context): Boolean {
        // All four queries run before the result is combined, and each one logs through queryFile.
        // The encryption cert and key files are not part of this check.
        val uniqueIdExists = queryFile(context, getFileName(context, "UniqueId"))
        val signCertExists = queryFile(context, getFileName(context, "SignCert"))
        val signCertInfoExists = queryFile(context, getFileName(context, "SignCertInfo"))
        val signPrivateKeyExists = queryFile(context, getFileName(context, "SignPrivateKey"))
        return uniqueIdExists && signCertExists && signCertInfoExists && signPrivateKeyExists
    }

    /**
     * 清除指定账号的全部缓存数据，保留主动设置的一些选项数据
     * baseUrl+"_"+appKey+"_"+secretKey+"_"+useId+"_"+name
     */
    fun clearCache(context: Context) {
        // Account entries are overwritten with false, default or empty values rather than removed.
        // Base URL, app key, secret key and use id are kept, so getFileName still resolves to the
        // same account afterwards.
        setFingerprintFlag(context, false)
        // This is the same value getResetApplyStatus returns when nothing is stored, so a cleared
        // account looks like a fresh one.
        setResetApplyStatus(context, StsConTable.reset_pin_status_not_apply)
        setPKCacheDialogHintFlag(context, false)

        // After these empty writes, the matching getters return "", just as they do when a read
        // fails.
        setUniqueReset(context, "")
        setUniqueId(context, "")
        setPIN(context, "")

        setEncCert(context, "")
        setEncCertInfo(context, "")
        setEncPrivateKey(context, "")

        setSignCert(context, "")
        setSignCertInfo(context, "")
        setSignPrivateKey(context, "")
    }


    /**
     * 查询文件是否存在
     *
     * @param fileName 文件名
     * @return 是否存在
     */
    private fun queryFile(context: Context, fileName: String): Boolean {

        logD(context," ")
        logD(context,"查询文件是否存在")

        // Files sit directly in the app-private filesDir. The name comes from getFileName, so each
        // account has its own set of files.
        val path = context.filesDir.toString() + File.separator + fileName
        logD(context,"path = $path")

        // A new JniModel is created for each native call. Only the code and msg of the returned
        // result are read here.
        val jniModel = JniModel()
        val queryCode = NativeLoader.queryFile(jniModel, path)

        logD(context,"jniModel code = " + queryCode.code)
        logD(context,"jniModel msg = " + queryCode.msg)

        // Any code other than 200 counts as not existing, so native errors and absent files look
        // the same to isCertExist.
        return queryCode.code == 200
    }


    /**
     * 写入文件
     *
     * @param fileName 文件名
     * @param data 存储数据
     */
    private fun writeFile(context: Context, fileName: String, data: String) {
        logD(context," ")
        logD(context,"写入文件")

        val path = context.filesDir.toString() + File.separator + fileName
        logD(context,"path = $path")

        val jniModel = JniModel()

        // The argument order is data first, then path, unlike readFile and queryFile, which take
        // only the path.
        val writeCode = NativeLoader.writeFile(jniModel, data, path)

        // The write result is only logged and not returned, so callers cannot tell whether the
        // data was stored.
        logD(context,"jniModel code = " + writeCode.code)
        logD(context,"jniModel msg = " + writeCode.msg)
    }

    /**
     * 读取文件
     *
     * @param fileName 文件名
     * @return 文件内容
     */
    private fun readFile(context: Context, fileName: String): String {

        logD(context," ")
        logD(context,"读取文件")

        val path = context.filesDir.toString() + File.separator + fileName
        logD(context,"path = $path")

        val jniModel = JniModel()
        val readCode = NativeLoader.readFile(jniModel, path)

        logD(context,"jniModel code = " + readCode.code)
        // On success msg holds the file content (PIN, private keys), so it is not logged
        logD(context,"jniModel msg = " + if (readCode.code == 200) "***" else readCode.msg)

        // Any failure code is turned into "", so callers treat an unreadable file the same as an
        // empty or missing one.
        if (readCode.code != 200) {
            return ""
        }

        // On success, the native result carries the file content in msg rather than in a separate
        // field.
        return readCode.msg
    }

    /**
     * 解析证书
     */
    private fun parseCert(context: Context, certInfo: String): StsCertInfo? {
        // The cert object is filled in field by field and returned only if every JSON access below
        // succeeds.
        val cert = StsCertInfo()

        try {
            val jsonObject = JSONObject(certInfo)

            // A missing top-level key becomes "", so partial JSON still parses. For example,
            // {"certSN":"01"} gives certSN "01" and every other string field "".
            cert.publicKey = if (jsonObject.has("publicKey")) jsonObject.getString("publicKey") else ""
            cert.notBefore = if (jsonObject.has("notBefore")) jsonObject.getString("notBefore") else ""
            cert.certAlgorithm = if (jsonObject.has("certAlgorithm")) jsonObject.getString("certAlgorithm") else ""
            cert.certSN = if (jsonObject.has("certSN")) jsonObject.getString("certSN") else ""
            cert.notAfter = if (jsonObject.has("notAfter")) jsonObject.getString("notAfter") else ""
            cert.keyUsage = if (jsonObject.has("keyUsage")) jsonObject.getString("keyUsage") else ""
            cert.version = if (jsonObject.has("version")) jsonObject.getString("version") else ""

            // The nested beans are created and assigned even when their section is absent, so a
            // successful parse never leaves subjectEXT, subjectDN or issuerDN null.
            val subjectEXTBean = StsCertInfo.SubjectEXTBean()
            var subjectEXTJsonObject: JSONObject

            if (jsonObject.has("subjectEXT")) {
                // getJSONObject throws JSONException if subjectEXT is present but not an object.
                // The whole parse then jumps to the catch and returns null.
                subjectEXTJsonObject = jsonObject.getJSONObject("subjectEXT")
                subjectEXTBean.certExt2 =
                    if (subjectEXTJsonObject.has("certExt2")) subjectEXTJsonObject.getString("certExt2") else ""
                subjectEXTBean.certExt3 =
                    if (subjectEXTJsonObject.has("certExt3")) subjectEXTJsonObject.getString("certExt3") else ""
                subjectEXTBean.certExt4 =
                    if (subjectEXTJsonObject.has("certExt4")) subjectEXTJsonObject.getString("certExt4") else ""
                subjectEXTBean.certExt9 =
                    if (subjectEXTJsonObject.has("certExt9")) subjectEXTJsonObject.getString("certExt9") else ""
            }
            cert.subjectEXT = subjectEXTBean

            val subjectDNBean = StsCertInfo.SubjectDNBean()
            var subjectDNJsonObject: JSONObject

            if (jsonObject.has("subjectDN")) {
                subjectDNJsonObject = jsonObject.getJSONObject("subjectDN")
                // The subject DN fields follow the same has/getString pattern, and each absent
                // attribute becomes "".
                subjectDNBean.E = if (subjectDNJsonObject.has("E")) subjectDNJsonObject.getString("E") else ""
                subjectDNBean.ST = if (subjectDNJsonObject.has("ST")) subjectDNJsonObject.getString("ST") else ""
                subjectDNBean.GIVENNAME =
                    if (subjectDNJsonObject.has("GIVENNAME")) subjectDNJsonObject.getString("GIVENNAME") else ""
                subjectDNBean.C = if (subjectDNJsonObject.has("C")) subjectDNJsonObject.getString("C") else ""
                subjectDNBean.L = if (subjectDNJsonObject.has("L")) subjectDNJsonObject.getString("L") else ""
                subjectDNBean.OU = if (subjectDNJsonObject.has("OU")) subjectDNJsonObject.getString("OU") else ""
                subjectDNBean.O = if (subjectDNJsonObject.has("O")) subjectDNJsonObject.getString("O") else ""
                subjectDNBean.CN = if (subjectDNJsonObject.has("CN")) subjectDNJsonObject.getString("CN") else ""
            }
            cert.subjectDN = subjectDNBean

            val issuerDNBean = StsCertInfo.IssuerDNBean()
            var issuerDNJsonObject: JSONObject

            if (jsonObject.has("issuerDN")) {
                issuerDNJsonObject = jsonObject.getJSONObject("issuerDN")
                // The issuer DN is read without the E and GIVENNAME attributes that the subject DN
                // reads.
                issuerDNBean.ST = if (issuerDNJsonObject.has("ST")) issuerDNJsonObject.getString("ST") else ""
                issuerDNBean.C = if (issuerDNJsonObject.has("C")) issuerDNJsonObject.getString("C") else ""
                issuerDNBean.L = if (issuerDNJsonObject.has("L")) issuerDNJsonObject.getString("L") else ""
                issuerDNBean.OU = if (issuerDNJsonObject.has("OU")) issuerDNJsonObject.getString("OU") else ""
                issuerDNBean.O = if (issuerDNJsonObject.has("O")) issuerDNJsonObject.getString("O") else ""
                issuerDNBean.CN = if (issuerDNJsonObject.has("CN")) issuerDNJsonObject.getString("CN") else ""
            }
            cert.issuerDN = issuerDNBean
        } catch (e: JSONException) {
            e.printStackTrace()
            logE(context,"解析证书 JSONException e：${e.message}")
            return null
        }

        return cert
    }
}
