/*
 * Computes a file's MD5 by streaming it in 8 KB reads, so the whole file is never held in memory,
 * then formats the 16-byte digest as 32 hex characters.
 */
package lib.common.base.utils

import java.io.File
import java.security.MessageDigest

/**
 * 文件 MD5
 */
object FileHasher {
    /** 返回文件内容的小写十六进制 MD5 */
    fun hash(file: File): String {
        val digest = MessageDigest.getInstance("MD5")
        file.inputStream().use { input ->
            val buffer = ByteArray(8192)
            var read = input.read(buffer)
            while (read > 0) {
                digest.update(buffer, 0, read)
                read = input.read(buffer)
            }
        }
        return digest.digest().joinToString("") { "%02x".format(it) }
    }
}
