/*
 * Checks whether the device can do fingerprint authentication, then runs an authentication that
 * encrypts or decrypts a fixed app string with a cipher from StsCipherHelper, keeping the results
 * through StsCacheUtil. openBiometric, verifyBiometric and closeBiometric all go through init,
 * which re-runs isBiometricEnable and then calls authenticate. authenticate uses BiometricPrompt
 * on API 28 and up, and FingerprintManagerCompat with a custom AlertDialog below that. On success
 * with a crypto object, dealCipher either stores a new ciphertext and IV or decrypts the stored
 * ones and compares, so enabling must succeed once before verify or close can decrypt. Results
 * reach the caller as isSuccess, isBioChange and a message, while isBacked and alertDialog are
 * object-wide state shared across calls.
 */
package com.ixnetia.sts.util

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.hardware.biometrics.BiometricPrompt
import android.os.Build
import android.os.CancellationSignal
import android.text.TextUtils
import android.util.Base64
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.TextView
import androidx.core.hardware.fingerprint.FingerprintManagerCompat
import com.ixnetia.sts.R
import java.io.UnsupportedEncodingException
import java.nio.charset.Charset
import java.nio.charset.StandardCharsets
import java.security.GeneralSecurityException
import javax.crypto.Cipher

/**
 * @Desc 工具类-生物识别
 * @Note
 * 此处加解密的Data未使用实际数据，目的是为了记录是否成功启用指纹功能，与具体业务数据无关
 */

object StsBiometricUtil {

    /**
     * Cleared at the start of every init and set by either cancel button, so it covers only the
     * current authentication.
     */
    private var isBacked = false  //是否在指纹验证中手动取消了（true为手动取消导致的取消，故不显示onAuthenticationError回调的提示信息）
    /**
     * Holds the pre-API-28 dialog so a later authenticate can dismiss the previous one before
     * creating another.
     */
    private var alertDialog: AlertDialog? = null


    /**
     * 判断当前设备是否支持指纹功能
     */
    fun isBiometricEnable(context: Context, callback: (support: Boolean, isEnrolled: Boolean, msg: String) -> Unit) {
        // Below API 23 this returns before FingerprintManagerCompat is touched, reporting support
        // and isEnrolled both false.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            logE(context, "Android6.0以下系统不支持生物识别功能")
            StsCacheUtil.setFingerprintFlag(context, false)
            callback.invoke(false, false, "Android6.0以下系统不支持生物识别功能")
            return
        }

        val fingerprintManagerCompat = FingerprintManagerCompat.from(context)

        if (!fingerprintManagerCompat.isHardwareDetected) {
            logE(context, "此设备不支持生物识别功能")
            StsCacheUtil.setFingerprintFlag(context, false)
            // No sensor: support and isEnrolled are both false. Both failures turn off the stored flag.
            callback.invoke(false, false, "此设备不支持生物识别功能")
        } else if (!fingerprintManagerCompat.hasEnrolledFingerprints()) {
            // A sensor exists but nothing is enrolled, so the callback gets support true and
            // isEnrolled false.
            logE(context, "此设备未注册过生物特征")
            StsCacheUtil.setFingerprintFlag(context, false)
            callback.invoke(true, false, "此设备未注册过生物特征")
        } else {
            // Only this branch reports full support, and it leaves the stored fingerprint flag as
            // it was.
            callback.invoke(true, true, "")
        }
    }


    /**
     * 开启指纹验证：加密流程
     * @param callback 指纹验证回调
     */
    fun openBiometric(context: Context, callback: (isSuccess: Boolean, isBioChange: Boolean, msg: String) -> Unit) {
        logI(context, " ")
        logI(context, "开启指纹-加密流程")

        // encrypt true asks for a fresh encrypt cipher, and success overwrites any stored
        // ciphertext and IV.
        init(context, true, false, callback)
    }


    /**
     * 验证指纹信息是否发生改变：解密流程（每次解密后不用清理指纹flag）
     * @param callback 指纹验证回调
     */
    fun verifyBiometric(context: Context, callback: (isSuccess: Boolean, isBioChange: Boolean, msg: String) -> Unit) {
        logI(context, " ")
        logI(context, "验证指纹-解密流程")

        // Decrypts without clearing, so the stored ciphertext and IV stay for later checks.
        init(context, false, false, callback)
    }


    /**
     * 关闭指纹验证：解密流程（解密后需清理指纹flag）
     * @param callback 指纹验证回调
     */
    fun closeBiometric(context: Context, callback: (isSuccess: Boolean, isBioChange: Boolean, msg: String) -> Unit) {
        logI(context, " ")
        logI(context, "关闭指纹-解密流程")

        // Decrypts with clearStatus true, so a matching result also wipes the stored flag, IV and
        // ciphertext.
        init(context, false, true, callback)
    }


    /**
     * 重置指纹flag以及指纹密文信息等
     */
    fun resetBiometricStatus(context: Context) {
        // With the IV emptied, a later decrypt-mode authenticate builds no cipher and a successful
        // finger is reported as (true, false) through the no-crypto branch.
        StsCacheUtil.setFingerprintFlag(context, false)
        StsCacheUtil.setFingerprintIV(context, "")
        StsCacheUtil.setFingerprintFlagEncryptResult(context, "")
    }


    /**
     * 指纹功能初始化
     * @param callback 指纹验证回调
     */
    private fun init(
        context: Context, encrypt: Boolean, clearStatus: Boolean,
        callback: (isSuccess: Boolean, isBioChange: Boolean, msg: String) -> Unit,
    ) {
        // Reset before the check so a cancel from an earlier prompt does not hide error messages
        // of this one.
        isBacked = false

        // isBiometricEnable invokes its callback synchronously, so init returns only after
        // authenticate has started or a failure has been reported.
        isBiometricEnable(context) { support, isEnrolled, msg ->

            if (support && isEnrolled) {
                authenticate(context, encrypt, clearStatus, callback)
            } else {
                callback.invoke(false, false, msg)
            }
        }
    }


    /**
     * 进行指纹验证
     */
    internal fun authenticate(
        context: Context, encrypt: Boolean, clearStatus: Boolean,
        callback: (isSuccess: Boolean, isBioChange: Boolean, msg: String) -> Unit,
    ) {
        // Read once and captured by both success callbacks; an empty value means no encryption
        // result was ever stored.
        val iv = StsCacheUtil.getFingerprintIV(context)
        // Encrypt mode always asks for a new encrypt cipher; decrypt mode builds one only when an
        // IV is stored, decoding it with the same NO_WRAP Base64 that dealCipher used to write it.
        val cipher = if (encrypt) {
            StsCipherHelper.initEncrypt(context)
        } else {
            if (!TextUtils.isEmpty(iv)) {
                StsCipherHelper.initDecrypt(context, Base64.decode(iv, Base64.NO_WRAP))
            } else {
                null
            }
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {

            // One signal is shared by the prompt and its negative button, so the button can stop
            // the running authentication.
            val cancellationSignal = CancellationSignal()
            val biometricPrompt = BiometricPrompt.Builder(context)
                .setTitle(context.getString(R.string.sts_biometric_dialog_title))    //Required
                .setSubtitle(context.getString(R.string.sts_biometric_dialog_subtitle))
                .setDescription(context.getString(R.string.sts_biometric_dialog_description))
                .setNegativeButton(
                    context.getString(R.string.sts_cancel),
                    context.mainExecutor,
                    DialogInterface.OnClickListener { _, _ ->
                        cancellationSignal.cancel()
                        // Set before the caller is told, so if onAuthenticationError fires after
                        // the cancel it returns and the caller gets only the cancel message.
                        isBacked = true

                        callback.invoke(false, false, "失败，用户点击取消")
                    }).build()

            /**
             * @param cryptoObject 如果有cipher，进行加解密操作，如果没有，获取当前指纹信息是否变化
             */
            val authenticationCallback = object : BiometricPrompt.AuthenticationCallback() {
                override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
                    if (isBacked) return

                    val msg = errString.toString()
                    logE(context, "生物识别 Error ：错误码 = $errorCode ；提示信息 = $msg")
                    callback.invoke(false, false, msg)
                }

                // Help messages are only shown as a toast; the prompt keeps waiting and the caller
                // is not called.
                override fun onAuthenticationHelp(helpCode: Int, helpString: CharSequence) {
                    val msg = helpString.toString()
                    logI(context, "生物识别 Help ：错误码 = $helpCode ；提示信息 = $msg")
                    StsToastUtil.showToastLongTime(context, msg)
                }

                // A rejected finger is only logged; the prompt stays open for another try and no
                // result reaches the caller.
                override fun onAuthenticationFailed() {
                    logI(context, "生物识别 Failed")
                }

                override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                    logI(context, "生物识别 Succeeded")

                    val cryptoObject = result.cryptoObject
                    // A crypto object comes back when authentication was started with a cipher,
                    // and its cipher is now unlocked for one doFinal.
                    if (cryptoObject != null) {
                        logI(context, "cryptoObject != null")
                        dealCipher(context, encrypt, clearStatus, cryptoObject.cipher, callback)
                    } else {
                        logI(context, "cryptoObject == null")
                        // Without a crypto object, a stored IV means saved data exists but could
                        // not be checked, which is reported as a fingerprint change (false, true);
                        // an empty IV is a plain success.
                        if (iv.isEmpty()) {
                            logI(context, "iv.isEmpty() 未使用加解密")
                            callback.invoke(true, false, "验证成功")
                        } else {
                            logI(context, "iv.isNotEmpty() 验证失败")
                            callback.invoke(false, true, "验证失败，指纹信息发生改变")
                        }
                    }
                }
            }

            // With a cipher, success unlocks the key-bound cipher; without one, the prompt only
            // checks that an enrolled finger matched.
            if (cipher != null) {
                biometricPrompt.authenticate(
                    BiometricPrompt.CryptoObject(cipher), cancellationSignal, context.mainExecutor, authenticationCallback
                )
            } else {
                biometricPrompt.authenticate(
                    cancellationSignal, context.mainExecutor, authenticationCallback
                )
            }

        } else {

            // FingerprintManagerCompat takes the androidx signal type rather than the platform one
            // used above.
            val cancellationSignal = androidx.core.os.CancellationSignal()
            val fingerprintManagerCompat = FingerprintManagerCompat.from(context)

            // Dismisses a dialog left from an earlier call so only one fingerprint dialog is
            // tracked and shown.
            if (alertDialog != null) {
                if (alertDialog!!.isShowing) alertDialog!!.dismiss()
                alertDialog = null
            }

            // Not cancelable, so back or outside touches cannot close it; only the cancel text or
            // the auth callbacks dismiss it.
            alertDialog = AlertDialog.Builder(context).setCancelable(false).create()
            // The dialog is shown before its window is configured, so the layout and content set
            // below replace what show() installed.
            alertDialog?.let { dialog ->
                dialog.show()

                val window = dialog.window
                if (window == null) {
                    logE(context, "指纹弹框初始化失败")
                    callback.invoke(false, false, "弹框初始化失败")
                    // This return leaves authenticate itself, so authentication never starts and
                    // the caller gets one failure.
                    return
                }

                val displayMetrics = DisplayMetrics()
                // If no WindowManager is returned, the window keeps its default width.
                val windowManager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager?
                if (windowManager != null) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                        // Real metrics include system decoration areas, so the width is based on
                        // the full screen.
                        windowManager.defaultDisplay.getRealMetrics(displayMetrics)
                    } else {
                        windowManager.defaultDisplay.getMetrics(displayMetrics)
                    }
                    // The dialog takes 80% of screen width, e.g. 1080 px wide gives 864 px.
                    val width = (displayMetrics.widthPixels * 0.8).toInt()
                    window.setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT)
                }

                val fingerView = LayoutInflater.from(context).inflate(R.layout.sts_dialog_fingerprint, null)
                window.setContentView(fingerView)
                // Cancel stops the sensor, closes the dialog, and marks the cancel before
                // reporting it.
                fingerView.findViewById<TextView>(R.id.fingerprint_dialog_cancel).setOnClickListener {
                    cancellationSignal.cancel()

                    dialog.dismiss()
                    isBacked = true

                    callback.invoke(false, false, "失败，用户点击取消")
                }

                val authenticationCallback = object : FingerprintManagerCompat.AuthenticationCallback() {
                    // Unlike the prompt path, an error here also dismisses the custom dialog
                    // before reporting.
                    override fun onAuthenticationError(errMsgId: Int, errString: CharSequence) {
                        if (isBacked) return

                        val msg = errString.toString()
                        logE(context, "指纹识别 Error ：错误码 = $errMsgId ；提示信息 = $msg")

                        if (errMsgId == 5) return  //错误码5（操作已取消）不回调错误信息
                        dialog.dismiss()
                        callback.invoke(false, false, msg)
                    }

                    override fun onAuthenticationHelp(helpMsgId: Int, helpString: CharSequence) {
                        val msg = helpString.toString()
                        logI(context, "指纹识别 Help ：错误码 = $helpMsgId ；提示信息 = $msg")
                        StsToastUtil.showToastLongTime(context, msg)
                    }

                    override fun onAuthenticationFailed() {
                        logI(context, "指纹识别 Failed")
                    }

                    override fun onAuthenticationSucceeded(result: FingerprintManagerCompat.AuthenticationResult) {
                        // The dialog closes first, before any crypto work or callback.
                        dialog.dismiss()
                        logI(context, "指纹识别 Succeeded")

                        val cryptoObject = result.cryptoObject
                        if (cryptoObject != null) {
                            logI(context, "cryptoObject != null")
                            dealCipher(context, encrypt, clearStatus, cryptoObject.cipher, callback)
                        } else {
                            logI(context, "cryptoObject == null")
                            if (iv.isEmpty()) {
                                logI(context, "iv.isEmpty() 未使用加解密")
                                callback.invoke(true, false, "验证成功")
                            } else {
                                logI(context, "iv.isNotEmpty() 验证失败")
                                callback.invoke(false, true, "验证失败，指纹信息发生改变")
                            }
                        }
                    }
                }

                if (cipher != null) {
                    fingerprintManagerCompat.authenticate(
                        FingerprintManagerCompat.CryptoObject(cipher), 0, cancellationSignal, authenticationCallback, null
                    )
                } else {
                    fingerprintManagerCompat.authenticate(
                        null, 0, cancellationSignal, authenticationCallback, null
                    )
                }
            }
        }
    }


    /**
     * 处理加解密：加密时保存密文和IV，解密时校验解密结果是否与原数据一致
     */
    internal fun dealCipher(
        context: Context, encrypt: Boolean, clearStatus: Boolean, cipher: Cipher?,
        callback: (isSuccess: Boolean, isBioChange: Boolean, msg: String) -> Unit,
    ) {

        // Reached with the cipher from the crypto object, which may be null.
        if (cipher != null) {
            logI(context, "cipher != null")

            try {
                // The plain text is a fixed string resource, so the ciphertext only proves the
                // fingerprint-bound key still works.
                val data = context.resources.getString(R.string.sts_name)
                val bytesData: ByteArray
                val bytesEncode: ByteArray

                if (encrypt) {  //加密流程
                    bytesData = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        data.toByteArray(StandardCharsets.UTF_8)
                    } else {
                        data.toByteArray(Charset.forName("UTF-8"))
                    }
                    // The authenticated cipher encrypts and picks its own IV, which is read back
                    // next and saved, since decryption needs the same IV.
                    bytesEncode = cipher.doFinal(bytesData)
                    val source = Base64.encodeToString(bytesEncode, Base64.NO_WRAP)
                    val iv = Base64.encodeToString(cipher.iv, Base64.NO_WRAP)
                    // Ciphertext and IV are stored together; a later decrypt uses both.
                    StsCacheUtil.setFingerprintFlagEncryptResult(context, source)
                    StsCacheUtil.setFingerprintIV(context, iv)

                    logI(context, "加密成功")
                    callback.invoke(true, false, "验证成功")
                } else {  //解密流程
                    //以下为已有的加密数据，用于解密进行验证
                    val source = StsCacheUtil.getFingerprintFlagEncryptResult(context)

                    val sourceByte = Base64.decode(source, Base64.NO_WRAP)
                    // If the key or IV no longer fit the ciphertext, doFinal throws a
                    // GeneralSecurityException, handled below.
                    val decrypted = cipher.doFinal(sourceByte)
                    val decryptData = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        String(decrypted, StandardCharsets.UTF_8)
                    } else {
                        String(decrypted, Charset.forName("UTF-8"))
                    }
                    logI(context, "decryptResult = $decryptData")

                    // A readable but different plain text is treated the same as a changed
                    // fingerprint set.
                    if (data != decryptData) {
                        logI(context, "验证失败 解密失败")
                        callback.invoke(false, true, "验证失败，指纹信息发生改变")
                    } else {
                        // Only closeBiometric passes true, so verifyBiometric keeps the stored
                        // data for next time.
                        if (clearStatus) {
                            logI(context, "解密同时清理证书数据")
                            resetBiometricStatus(context)
                        }

                        logI(context, "解密成功")
                        callback.invoke(true, false, "验证成功")
                    }
                }
            } catch (e: GeneralSecurityException) {
                e.printStackTrace()
                logI(context, "加解密异常 ${e.message}${e.localizedMessage}")
                // Any security failure sets isBioChange true, so callers treat it like a changed
                // fingerprint set.
                callback.invoke(false, true, "验证失败")
            } catch (e: UnsupportedEncodingException) {
                e.printStackTrace()
                logI(context, "加解密异常 ${e.message}${e.localizedMessage}")
                // Encoding failures use the same flags as security failures but a different
                // message.
                callback.invoke(false, true, "数据处理失败")
            }

        } else {
            logI(context, "cipher为空 == null")
            // A null cipher counts as a fingerprint change, matching the stored-IV case in
            // authenticate.
            callback.invoke(false, true, "验证失败，处理指纹数据失败")
        }
    }


    /**
     * Both log helpers forward to StsLogUtil with the caller's context.
     */
    internal fun logI(context: Context, msg: String) {
        StsLogUtil.logI(context, msg)
    }

    internal fun logE(context: Context, msg: String) {
        StsLogUtil.logE(context, msg)
    }
}
