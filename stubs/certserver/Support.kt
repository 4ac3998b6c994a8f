// Stand-in for the SDK maker's certificate server (test double, not the real service):
// small helpers for it: JSON output, form bodies, digests, identity checks, data codecs.
package certserver

import java.io.ByteArrayInputStream
import java.net.URLDecoder
import java.security.MessageDigest
import java.security.SecureRandom
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.time.format.ResolverStyle
import java.util.Base64
import javax.imageio.ImageIO

/** A business error: HTTP 200 with this rtnCode and rtnMsg. */
internal class Fail(val code: Int, msg: String) : Exception(msg)

internal fun fail(code: Int, msg: String): Nothing = throw Fail(code, msg)

internal val rnd = SecureRandom()

internal fun randomHex(bytes: Int = 16): String = hex(ByteArray(bytes).also { rnd.nextBytes(it) })

internal fun randomDigits(n: Int): String = buildString { repeat(n) { append(rnd.nextInt(10)) } }

internal fun hex(b: ByteArray): String = b.joinToString("") { "%02x".format(it.toInt() and 0xff) }

internal fun md5hex(s: String): String = hex(MessageDigest.getInstance("MD5").digest(s.toByteArray(Charsets.UTF_8)))

internal fun b64(b: ByteArray): String = Base64.getEncoder().encodeToString(b)

/** Base64 with whitespace ignored; null when it does not decode. */
internal fun unb64(s: String): ByteArray? =
    try { Base64.getDecoder().decode(s.replace(Regex("\\s"), "")) } catch (e: IllegalArgumentException) { null }

// ---------------------------------------------------------------- JSON (output only)

/** Writes String, Number, Boolean, Map, List (and null) as JSON; anything else as its string. */
internal fun json(v: Any?): String = StringBuilder().also { writeJson(it, v) }.toString()

private fun writeJson(sb: StringBuilder, v: Any?) {
    when (v) {
        null -> sb.append("null")
        is Int, is Long -> sb.append(v.toString())
        is Boolean -> sb.append(v.toString())
        is Map<*, *> -> {
            sb.append('{')
            var first = true
            for ((k, x) in v) {
                if (!first) sb.append(',')
                first = false
                quote(sb, k.toString()); sb.append(':'); writeJson(sb, x)
            }
            sb.append('}')
        }
        is List<*> -> {
            sb.append('[')
            v.forEachIndexed { i, x -> if (i > 0) sb.append(','); writeJson(sb, x) }
            sb.append(']')
        }
        else -> quote(sb, v.toString())
    }
}

private fun quote(sb: StringBuilder, s: String) {
    sb.append('"')
    for (c in s) {
        when {
            c == '"' -> sb.append("\\\"")
            c == '\\' -> sb.append("\\\\")
            c == '\n' -> sb.append("\\n")
            c == '\r' -> sb.append("\\r")
            c == '\t' -> sb.append("\\t")
            c < ' ' || c == '\u2028' || c == '\u2029' -> sb.append("\\u%04x".format(c.code))
            else -> sb.append(c)
        }
    }
    sb.append('"')
}

// ---------------------------------------------------------------- form bodies and signature

/** `k=v&k2=v2&` with URL-encoded UTF-8 values; empty pieces skipped, split on the first '='. */
internal fun parseForm(body: String): MutableMap<String, String> {
    val m = LinkedHashMap<String, String>()
    for (piece in body.split('&')) {
        if (piece.isEmpty()) continue
        val i = piece.indexOf('=')
        val k = if (i < 0) piece else piece.substring(0, i)
        val v = if (i < 0) "" else piece.substring(i + 1)
        m[URLDecoder.decode(k, "UTF-8")] = URLDecoder.decode(v, "UTF-8")
    }
    return m
}

/** md5hex(secret + values in natural key order), `signature` excluded. */
internal fun signParams(secret: String, params: Map<String, String>): String =
    md5hex(secret + params.filterKeys { it != "signature" }.toSortedMap().values.joinToString(""))

// ---------------------------------------------------------------- identity checks (§8)

private val PHONE = Regex("^1[3-9]\\d{9}$")

internal fun isPhone(s: String) = PHONE.matches(s)

/** 18-character resident ID: checksum and a real past birth date. */
internal fun isIdNumber(raw: String): Boolean {
    val s = raw.uppercase()
    if (!Regex("^\\d{17}[0-9X]$").matches(s)) return false
    val w = intArrayOf(7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2)
    val sum = (0 until 17).sumOf { (s[it] - '0') * w[it] }
    if ("10X98765432"[sum % 11] != s[17]) return false
    return try {
        val d = LocalDate.parse(s.substring(6, 14),
            DateTimeFormatter.ofPattern("uuuuMMdd").withResolverStyle(ResolverStyle.STRICT))
        d.isBefore(LocalDate.now()) && d.year >= 1900
    } catch (e: Exception) { false }
}

/** 12–19 digits passing the Luhn check. */
internal fun isBankCard(s: String): Boolean {
    if (!Regex("^\\d{12,19}$").matches(s)) return false
    var sum = 0
    for ((i, c) in s.reversed().withIndex()) {
        var d = c - '0'
        if (i % 2 == 1) { d *= 2; if (d > 9) d -= 9 }
        sum += d
    }
    return sum % 10 == 0
}

private const val USCC_CHARS = "0123456789ABCDEFGHJKLMNPQRTUWXY"

/** Unified social credit code: 18 characters, weighted mod-31 check character. */
internal fun isUscc(raw: String): Boolean {
    val s = raw.uppercase()
    if (s.length != 18 || s.any { USCC_CHARS.indexOf(it) < 0 }) return false
    val w = intArrayOf(1, 3, 9, 27, 19, 26, 16, 17, 20, 29, 25, 13, 8, 24, 10, 30, 28)
    val sum = (0 until 17).sumOf { USCC_CHARS.indexOf(s[it]) * w[it] }
    return USCC_CHARS[(31 - sum % 31) % 31] == s[17]
}

internal fun isName(s: String) = s.trim().length in 2..30

/** Base64 PNG or JPEG that ImageIO decodes, at least minSide × minSide; the bytes, else null. */
internal fun decodeImage(b64text: String, minSide: Int = 1): ByteArray? {
    val b = unb64(b64text) ?: return null
    val png = b.size > 8 && b[0] == 0x89.toByte() && b[1] == 'P'.code.toByte() && b[2] == 'N'.code.toByte() && b[3] == 'G'.code.toByte()
    val jpg = b.size > 3 && b[0] == 0xFF.toByte() && b[1] == 0xD8.toByte() && b[2] == 0xFF.toByte()
    if (!png && !jpg) return null
    val img = try { ImageIO.read(ByteArrayInputStream(b)) } catch (e: Exception) { null } ?: return null
    return if (img.width >= minSide && img.height >= minSide) b else null
}

// ---------------------------------------------------------------- data_type codec (§7)

/** Bytes of a form value per data_type: "0","2","3" UTF-8, "1" hex, "4" base64; else 301. */
internal fun decodeData(data: String, type: String): ByteArray = when (type) {
    "0", "2", "3" -> data.toByteArray(Charsets.UTF_8)
    "1" -> {
        if (data.length % 2 != 0 || !Regex("^[0-9a-fA-F]*$").matches(data)) fail(301, "数据解码失败")
        ByteArray(data.length / 2) { data.substring(it * 2, it * 2 + 2).toInt(16).toByte() }
    }
    "4" -> unb64(data) ?: fail(301, "数据解码失败")
    else -> fail(301, "不支持的数据类型")
}

/** The inverse of [decodeData]: UTF-8 string, lower-case hex or base64. */
internal fun encodeData(b: ByteArray, type: String): String = when (type) {
    "1" -> hex(b)
    "4" -> b64(b)
    else -> String(b, Charsets.UTF_8)
}
