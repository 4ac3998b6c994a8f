/*
 * Creates AES/CBC/PKCS7 ciphers backed by a key in the Android keystore on API 23 and above,
 * returning null on older systems or on any caught failure. initEncrypt generates the key and
 * hands back an encrypting cipher. initDecrypt later looks up the same alias and needs the IV from
 * that encrypting cipher. Both build the alias with StsCacheUtil.getFileName, so the context
 * passed to each must yield the same name.
 */
package com.ixnetia.sts.util

import android.content.Context
import android.os.Build
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties

import java.io.IOException
import java.security.GeneralSecurityException
import java.security.KeyStore

import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.spec.IvParameterSpec

/**
 * 加密帮助类
 */
object StsCipherHelper {
    private const val KEY_STORE_ALIAS = "biometricPromptKey"

    fun initEncrypt(context: Context): Cipher? {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            try {
                val cipher = Cipher.getInstance(KeyProperties.KEY_ALGORITHM_AES + "/"
                        + KeyProperties.BLOCK_MODE_CBC + "/"
                        + KeyProperties.ENCRYPTION_PADDING_PKCS7)
                val keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore")
                // Every call generates a new key under this alias and replaces any key already
                // stored there, so ciphertext from an earlier initEncrypt cannot be decrypted once
                // this runs again.
                val keyGenParameterSpec = KeyGenParameterSpec.Builder(StsCacheUtil.getFileName(context, KEY_STORE_ALIAS),
                        KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT)
                        .setUserAuthenticationRequired(true)    //使用密钥前需要用户认证
                        .setDigests(KeyProperties.DIGEST_SHA256)
                        .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                        .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7)
                        .build()
                keyGenerator.init(keyGenParameterSpec)
                // No IV is supplied, so in encrypt mode the cipher creates one. It must be read
                // from the returned cipher and kept for initDecrypt.
                cipher.init(Cipher.ENCRYPT_MODE, keyGenerator.generateKey())
                return cipher
            } catch (e: GeneralSecurityException) {
                e.printStackTrace()
            }
        }
        return null
    }


    fun initDecrypt(context: Context, ivBytes: ByteArray?): Cipher? {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            try {
                val cipher = Cipher.getInstance(KeyProperties.KEY_ALGORITHM_AES + "/"
                        + KeyProperties.BLOCK_MODE_CBC + "/"
                        + KeyProperties.ENCRYPTION_PADDING_PKCS7)
                val keyStore = KeyStore.getInstance("AndroidKeyStore")
                keyStore.load(null)
                val key = keyStore.getKey(StsCacheUtil.getFileName(context, KEY_STORE_ALIAS), null)
                // The IV must be the one from the encrypting cipher. A missing key or a wrong IV
                // ends in one of the catches below and the method returns null.
                cipher.init(Cipher.DECRYPT_MODE, key, IvParameterSpec(ivBytes))
                return cipher
            } catch (e: GeneralSecurityException) {
                e.printStackTrace()
            } catch (e: IOException) {
                e.printStackTrace()
            } catch (e: IllegalArgumentException) {
                e.printStackTrace()
            }
        }
        return null
    }
}
