// Stand-in for the SDK maker's certificate server (test double, not the real service).
// It speaks the protocol the SDK (com.ixnetia.sts) uses: form POSTs under <base>/sjd/..., md5 request signatures,
// JSON replies with an integer rtnCode; real keys, certificates, CMS and identity checks; state in memory.
package certserver

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.KeyPair
import java.security.PrivateKey
import java.security.cert.X509Certificate
import java.util.Calendar
import java.util.Date
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/** Per-app_key configuration: the getConfigInfo flags (wire values), reset mode, departments, lists. */
class AppConfig(val secret: String) {
    @Volatile var auci = "2"
    @Volatile var aeci = "2"
    @Volatile var avci = "2"
    @Volatile var spi = "0"
    @Volatile var vps = "0"
    @Volatile var vpd = "0"
    @Volatile var vpl = "0"
    @Volatile var kii = "0"
    @Volatile var kiu = "h"
    @Volatile var kit = "2"
    @Volatile var at = "0"
    @Volatile var sfi = "0"
    /** 100 reset at once, 101 manual review, 102 SMS code to the holder's phone (msg_type "3" for [CertServer.lastSmsCode]). */
    @Volatile var resetMode = 100
    /** (deptNo, deptName) pairs for getDeptInfo. */
    val departments: MutableList<Pair<String, String>> = CopyOnWriteArrayList(listOf("001" to "默认部门"))
    /** Identity values (USER card_num, ENT ent_register_no, VH user_name, download phone_num) reported black. */
    val blacklist: MutableSet<String> = ConcurrentHashMap.newKeySet()
    /** null: everyone white; else only these identity values. */
    @Volatile var whitelist: MutableSet<String>? = null

    /** No user interaction: direct apply, no PIN, no face, no PK cache. */
    fun direct() = apply { auci = "2"; aeci = "2"; avci = "2"; spi = "0"; vps = "0"; vpd = "0"; vpl = "0"; sfi = "0"; kii = "0" }
    /** PIN set at apply, asked before sign/seal, decrypt, login/scan. */
    fun pin() = apply { direct(); spi = "1"; vps = "1"; vpd = "1"; vpl = "1" }
    /** As [pin], with face liveness replacing the PIN. */
    fun face() = apply { pin(); sfi = "1" }
    /** PK cache with the dialog's default of [hours]. */
    fun pkCache(hours: Int = 2) = apply { kii = "1"; kit = hours.toString() }
    /** Real-name apply: auci "4"/"5" with at "1" bank, "2" face, else both; "6" bank then face. */
    fun realName(auci: String = "4", at: String = "1") = apply { this.auci = auci; this.at = at }
}

enum class CertStatus { ACTIVE, FROZEN, REVOKED }

/** A read-only view of one issued certificate holder, for tests. */
class CertSnapshot(val uniqueId: String, val appKey: String, val category: String, val status: CertStatus,
                   val phoneInfo: String, val notAfter: Date, val signCert: X509Certificate, val encCert: X509Certificate,
                   val fields: Map<String, String>)

/** What a web page's QR would carry: the fields of a client `StsScanInfo`. */
data class ScanSession(val url: String, val qcid: String, val type: String, val flag: String, val pn: String, val ut: String)

/** [status] "PENDING" or "DONE"; when done, [signData] is base64 SHA256withRSA over [challenge] (UTF-8) by [signCert]. */
data class ScanResult(val qcid: String, val type: String, val status: String, val challenge: String,
                      val uniqueId: String, val signData: String, val signCert: String)

class CertServer(private val port: Int = 0, apps: Map<String, String> = mapOf("demo-app" to "s3cr3t")) {
    private val apps = ConcurrentHashMap<String, AppConfig>().apply { apps.forEach { (k, s) -> put(k, AppConfig(s)) } }
    private val pki = Pki()
    private val lock = Any()
    private var http: HttpServer? = null
    private var pool: ExecutorService? = null


    private class Holder(val uniqueId: String, val app: String, val category: String, val fields: MutableMap<String, String>,
                         var phoneInfo: String, val signKeys: KeyPair, val encKeys: KeyPair,
                         var signCert: X509Certificate, var encCert: X509Certificate, val signWrapped: String, val encWrapped: String) {
        var status = CertStatus.ACTIVE
    }
    private class Sms(val code: String, val sentAt: Long) { var used = false; var tries = 0 }
    private class Mark(val app: String, val kind: String, val name: String, val id: String, val entName: String = "",
                       val uscc: String = "", val expires: Long = now() + 30 * 60_000) { var used = false }
    private class Reset(val id: String, val uniqueId: String, val mode: Int, val code: String = "") {
        val created = now(); var state = "101"; var tries = 0
    }
    private class Pk(val token: String, var expires: Long, val seconds: Long, val autoExtend: Boolean)
    private class Qr(val uniqueId: String, val expires: Long) { var used = false }
    private class Scan(val s: ScanSession, val challenge: String) { var result: ScanResult? = null }
    private class Seal(val tokens: String, val expires: Long)

    private val holders = LinkedHashMap<String, Holder>()
    private val sms = HashMap<List<String>, Sms>()
    private val lastSms = HashMap<List<String>, String>()
    private val marks = HashMap<String, Mark>()
    private val resets = LinkedHashMap<String, Reset>()
    private val pkSessions = HashMap<List<String>, Pk>()
    private val qrs = HashMap<String, Qr>()
    private val scans = HashMap<String, Scan>()
    private val images = HashMap<List<String>, String>()
    private val faces = HashMap<String, ByteArray>()
    private val seals = HashMap<List<String>, Seal>()

    // ------------------------------------------------------------------ lifecycle and hooks

    fun start(): CertServer {
        val s = HttpServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0)
        val p = Executors.newFixedThreadPool(4) { r -> Thread(r, "certserver").apply { isDaemon = true } }
        s.createContext("/") { handle(it) }
        s.executor = p
        s.start()
        http = s; pool = p
        return this
    }

    fun stop() {
        http?.stop(0); pool?.shutdownNow(); http = null; pool = null
    }

    /** The SDK's base URL: "http://127.0.0.1:<port>". */
    val url: String get() = "http://127.0.0.1:" + (http ?: error("not started")).address.port

    fun config(appKey: String = "demo-app"): AppConfig = apps[appKey] ?: error("unknown app_key $appKey")

    /** The last code generated for (phone, msg_type): "1" bank, "2" company, "4" download, "3" PIN reset (mode 102). */
    fun lastSmsCode(phone: String, msgType: String): String? = synchronized(lock) { lastSms[listOf(phone, msgType)] }

    /** Approves or rejects a pending review, by uniqueReset or by uniqueId (its latest pending one). */
    fun approveReset(uniqueResetOrId: String, approve: Boolean): Boolean = synchronized(lock) {
        val r = resets[uniqueResetOrId] ?: resets.values.lastOrNull { it.uniqueId == uniqueResetOrId && it.state == "101" }
        if (r == null || r.state != "101") return false
        r.state = if (approve) "102" else "103"
        true
    }

    /** A pending scan session of [type] "sign" or "login" (the URL is this server's scan/<type>.action). */
    fun createScanSession(type: String, pn: String = "", ut: String = "0", flag: String = "1", baseUrl: String = url): ScanSession {
        require(type == "sign" || type == "login") { "type must be sign or login" }
        val s = ScanSession("$baseUrl/sjd/scan/$type.action", randomHex(), type, flag, pn, ut)
        synchronized(lock) { scans[s.qcid] = Scan(s, "scan|${s.qcid}|${randomHex(8)}") }
        return s
    }

    fun scanResult(qcid: String): ScanResult? = synchronized(lock) {
        val sc = scans[qcid] ?: return null
        sc.result ?: ScanResult(qcid, sc.s.type, "PENDING", sc.challenge, "", "", "")
    }

    fun cert(uniqueId: String): CertSnapshot? = synchronized(lock) {
        holders[uniqueId]?.let { CertSnapshot(it.uniqueId, it.app, it.category, it.status, it.phoneInfo, it.signCert.notAfter,
            it.signCert, it.encCert, HashMap(it.fields)) }
    }

    /** Re-issues the holder's certificates with a validity that ended a second ago (to test 403 and postpone). */
    fun expire(uniqueId: String) = synchronized(lock) {
        val h = holders[uniqueId] ?: error("unknown $uniqueId")
        reissue(h, Date(now() - 2 * 86_400_000L), Date(now() - 1000))
    }

    // ------------------------------------------------------------------ transport

    private inner class Req(val p: Map<String, String>, val appKey: String, val cfg: AppConfig, val base: String) {
        operator fun get(k: String) = p[k] ?: ""
        fun need(k: String) = p[k].let { if (it.isNullOrEmpty()) fail(100, "参数缺失：$k") else it }
        val phoneInfo get() = this["phone_info"]
    }

    private val routes: Map<String, (Req) -> Map<String, Any?>> = mapOf(
        "config/getConfigInfo.action" to ::getConfigInfo,
        "config/checkCert.action" to ::checkCert,
        "sdk2/certApply.action" to ::certApply,
        "sdk3/certDown.action" to ::certDown,
        "untieApi/getQrcode" to ::getQrcode,
        "untieApi/untiePhone" to ::untiePhone,
        "sdk/certSign.action" to { r -> sign(r, false) },
        "sdk2/certLogin.action" to { r -> sign(r, true) },
        "sdk/certVerify.action" to ::certVerify,
        "sdk/certEncrypt.action" to ::certEncrypt,
        "sdk/certDecrypt.action" to ::certDecrypt,
        "certSeal/recCertAndPicOrSign.action" to ::certSeal,
        "certSign/recCertAndPicOrSign.action" to ::setSignImage,
        "certSign/getCertAndPicOrSign.action" to ::getSignImage,
        "sdk2/cachePriKey.action" to ::cachePriKey,
        "sdk/certStatusUpdate.action" to ::statusUpdate,
        "sdk/certPostpone.action" to ::postpone,
        "sdk/certUpdate.action" to ::certUpdate,
        "sdk/certPasswordReset.action" to ::passwordReset,
        "sdk/certPasswordResetResult.action" to ::passwordResetResult,
        "sdk/certPasswordResetResult2.action" to ::passwordResetResult2,
        "sdk3/getDeptInfo.action" to ::getDeptInfo,
        "msgApi/smsSend" to ::smsSend,
        "userApi/bankVerify" to { r -> bankVerify(r, false) },
        "userApi/entAndBankVerify" to { r -> bankVerify(r, true) },
        "userApi/policeVerify" to ::policeVerify,
        "userApi/faceVerify" to ::faceVerify,
        "scan/sign.action" to { r -> scan(r, "sign") },
        "scan/login.action" to { r -> scan(r, "login") })

    private fun handle(ex: HttpExchange) {
        try {
            val path = ex.requestURI.path
            val i = path.indexOf("/sjd/")
            val name = if (i < 0) "" else path.substring(i + 5)
            val route = routes[name]
            if (route == null || ex.requestMethod != "POST") {
                ex.sendResponseHeaders(if (route == null) 404 else 405, -1); return
            }
            val params = parseForm(String(ex.requestBody.readAllBytes(), Charsets.UTF_8))
            val reply: Map<String, Any?> = try {
                val sig = params.remove("signature") ?: ""
                val appKey = params["app_key"] ?: ""
                val cfg = apps[appKey] ?: fail(101, "app_key无效")
                if (signParams(cfg.secret, params) != sig) fail(101, "签名错误")
                val base = "http://" + (ex.requestHeaders.getFirst("Host") ?: "127.0.0.1") + path.substring(0, i)
                val r = Req(params, appKey, cfg, base)
                if (name == "sdk2/certApply.action") route(r) else synchronized(lock) { route(r) }
            } catch (f: Fail) {
                mapOf("rtnCode" to f.code, "rtnMsg" to (f.message ?: ""))
            } catch (e: Exception) {
                mapOf("rtnCode" to 500, "rtnMsg" to "服务内部错误：$e")
            }
            val out = json(reply).toByteArray(Charsets.UTF_8)
            ex.responseHeaders.set("Content-Type", "application/json;charset=UTF-8")
            ex.sendResponseHeaders(200, out.size.toLong())
            ex.responseBody.use { it.write(out) }
        } catch (e: Exception) {
            try { ex.sendResponseHeaders(500, -1) } catch (_: Exception) { }
        } finally {
            ex.close()
        }
    }

    private fun ok(vararg f: Pair<String, Any?>, msg: String = "成功"): Map<String, Any?> =
        linkedMapOf<String, Any?>("rtnCode" to 1, "rtnMsg" to msg).apply { putAll(f) }

    // ------------------------------------------------------------------ holders, identity

    private fun idKey(category: String, f: Map<String, String>) = when (category) {
        "USER" -> "USER|" + f["card_num"].orEmpty().uppercase()
        "ENT" -> "ENT|" + f["ent_register_no"].orEmpty().uppercase()
        else -> "VH|" + f["user_name"].orEmpty() + "|" + f["cert_o"].orEmpty()
    }

    private fun idValue(category: String, f: Map<String, String>) = when (category) {
        "USER" -> f["card_num"].orEmpty().uppercase()
        "ENT" -> f["ent_register_no"].orEmpty().uppercase()
        else -> f["user_name"].orEmpty()
    }

    private fun dn(category: String, fields: Map<String, String>): List<Pair<String, String>> {
        val f = fields.withDefault { "" }
        return when (category) {
            "USER" -> listOf("C" to "CN", "ST" to f.getValue("phone_num"), "L" to f.getValue("user_city"),
                "OU" to f.getValue("dept_no"), "CN" to f.getValue("user_name"), "GIVENNAME" to f.getValue("card_num"),
                "E" to f.getValue("user_email"))
            "ENT" -> listOf("C" to "CN", "ST" to f.getValue("phone_num"), "O" to f.getValue("user_name"),
                "OU" to f.getValue("ent_register_no"), "CN" to f.getValue("user_name"),
                "GIVENNAME" to f.getValue("legal_person"), "E" to f.getValue("user_email"))
            else -> listOf("C" to "CN", "ST" to f.getValue("cert_s"), "L" to f.getValue("cert_l"), "O" to f.getValue("cert_o"),
                "OU" to f.getValue("cert_ou"), "CN" to f.getValue("user_name"), "E" to f.getValue("cert_e"))
        }
    }

    private fun reissue(h: Holder, notBefore: Date, notAfter: Date) {
        h.signCert = pki.issue(dn(h.category, h.fields), h.signKeys.public, true, notBefore, notAfter)
        h.encCert = pki.issue(dn(h.category, h.fields), h.encKeys.public, false, notBefore, notAfter)
    }

    private fun fullSet(h: Holder) = ok(
        "uniqueId" to h.uniqueId,
        "signCert" to b64(h.signCert.encoded), "signCertInfo" to pki.certInfo(h.signCert, h.fields),
        "signPrivateKey" to h.signWrapped,
        "encCert" to b64(h.encCert.encoded), "encCertInfo" to pki.certInfo(h.encCert, h.fields),
        "encPrivateKey" to h.encWrapped)

    /** unknown 323, revoked 392. */
    private fun holderOf(r: Req, idParam: String = "unique_id"): Holder {
        val h = holders[r.need(idParam)]
        if (h == null || h.app != r.appKey) fail(323, "证书不存在")
        if (h.status == CertStatus.REVOKED) fail(392, "证书已注销")
        return h
    }

    /** The checks of a certificate-using call: 323, 392, key 451, device 451, frozen 401, expired 403. */
    private fun use(r: Req, keyParam: String? = null, enc: Boolean = false, idParam: String = "unique_id",
                    device: Boolean = true, frozenOk: Boolean = false, expiredOk: Boolean = false): Pair<Holder, PrivateKey?> {
        val h = holderOf(r, idParam)
        val key = keyParam?.let { pki.unwrapFor(r[it], h.uniqueId, if (enc) h.encCert else h.signCert) ?: fail(451, "私钥不匹配") }
        if (device && h.phoneInfo != r.phoneInfo) fail(451, "设备不匹配")
        if (!frozenOk && h.status == CertStatus.FROZEN) fail(401, "证书已冻结")
        if (!expiredOk && Date().after(h.signCert.notAfter)) fail(403, "证书已过期")
        return h to key
    }

    private fun liveMark(r: Req, kinds: Set<String>, ok: (Mark) -> Boolean): Mark {
        val m = marks[r["unique_mark"]]
        if (m == null || m.app != r.appKey || m.used || now() > m.expires || m.kind !in kinds || !ok(m)) fail(211, "uniqueMark无效")
        return m
    }

    private fun checkSms(r: Req, phone: String, type: String, code: String) {
        val s = sms[listOf(r.appKey, phone, type)]
        if (s == null || s.used || s.tries >= 5 || now() > s.sentAt + 5 * 60_000) fail(201, "验证码错误或已失效")
        if (s.code != code) { s.tries++; fail(201, "验证码错误") }
        s.used = true
    }

    // ------------------------------------------------------------------ config, apply, download, untie

    private fun getConfigInfo(r: Req): Map<String, Any?> {
        val c = r.cfg
        var key: String? = null
        val ids = HashSet<String>()
        when (val cat = r["cert_category"]) {
            "USER", "ENT", "VH" -> if (cat == "USER" && r["card_num"].isEmpty() && r["phone_num"].isNotEmpty()) {
                ids += r["phone_num"]
                holders.values.lastOrNull { it.app == r.appKey && it.category == "USER" && it.status != CertStatus.REVOKED &&
                    it.fields["phone_num"] == r["phone_num"] }?.let { key = idKey("USER", it.fields); ids += idValue("USER", it.fields) }
            } else { key = idKey(cat, r.p); ids += idValue(cat, r.p) }
            else -> holders[r["unique_id"]]?.takeIf { it.app == r.appKey }?.let { key = idKey(it.category, it.fields); ids += idValue(it.category, it.fields) }
        }
        ids.remove("")
        val popup = key != null && holders.values.any { it.app == r.appKey && it.status == CertStatus.ACTIVE &&
            idKey(it.category, it.fields) == key && it.phoneInfo != r.phoneInfo }
        val white = c.whitelist?.let { w -> ids.any { it in w } } ?: true
        val pk = livePk(r["unique_id"], r["pn"])
        val ksit = if (pk == null) "0" else ((pk.expires - now() + 999) / 1000).toString()
        return ok("black" to ids.any { it in c.blacklist }.toString(), "white" to white.toString(),
            "popup" to popup.toString(), "popupMsg" to if (popup) "该身份已在其他设备持有证书，继续将注销原设备上的证书" else "",
            "data" to linkedMapOf("auci" to c.auci, "aeci" to c.aeci, "avci" to c.avci, "spi" to c.spi, "vps" to c.vps,
                "vpd" to c.vpd, "vpl" to c.vpl, "kii" to c.kii, "kiu" to c.kiu, "kit" to c.kit, "ksit" to ksit, "at" to c.at, "sfi" to c.sfi))
    }

    private val applyFields = listOf("user_name", "card_type", "card_num", "phone_num", "user_city", "user_email", "dept_no",
        "ent_register_no", "legal_person", "cert_o", "cert_ou", "cert_s", "cert_l", "cert_e", "cert_ext2", "cert_ext3", "cert_ext4")

    /** Runs outside the server lock (key generation); takes it for the checks and the commit. */
    private fun certApply(r: Req): Map<String, Any?> {
        val cat = r["cert_category"]
        val f = applyFields.associateWith { r[it].trim() }.toMutableMap()
        val name = r.need("user_name").trim()
        when (cat) {
            "USER" -> {
                r.need("card_num")
                if (f["card_type"]!!.isEmpty()) f["card_type"] = "00"
                if (f["card_type"] !in setOf("00", "01", "02", "03", "04", "05")) fail(100, "证件类型无效")
                if (f["card_type"] in setOf("00", "01") && !isIdNumber(f["card_num"]!!)) fail(210, "身份证号校验失败")
                f["card_num"] = f["card_num"]!!.uppercase()
                if (!isName(name)) fail(210, "姓名校验失败")
            }
            "ENT" -> if (!isUscc(r.need("ent_register_no"))) fail(210, "统一社会信用代码校验失败")
            "VH" -> {}
            else -> fail(100, "cert_category无效")
        }
        if (cat != "VH" && f["phone_num"]!!.isNotEmpty() && !isPhone(f["phone_num"]!!)) fail(100, "手机号格式错误")
        val needMark = (cat == "USER" && r.cfg.auci in setOf("4", "5", "6")) || (cat == "ENT" && r.cfg.aeci in setOf("4", "5"))
        val markCheck = { synchronized(lock) {
            if (!needMark) null
            else if (cat == "USER") liveMark(r, setOf("BANK", "FACE")) { it.id == f["card_num"] && it.name == name }
            else liveMark(r, setOf("ENT")) { it.uscc == f["ent_register_no"]!!.uppercase() && it.entName == name }
        } }
        markCheck()
        val signKeys = pki.newKeyPair()
        val encKeys = pki.newKeyPair()
        return synchronized(lock) {
            markCheck()?.used = true
            val key = idKey(cat, f)
            holders.values.filter { it.app == r.appKey && it.status != CertStatus.REVOKED && idKey(it.category, it.fields) == key }
                .forEach { it.status = CertStatus.REVOKED }
            var id: String
            do id = randomHex() while (holders.containsKey(id))
            val nb = Date(now() - 60_000)
            val na = Calendar.getInstance().apply { add(Calendar.YEAR, 1) }.time
            val h = Holder(id, r.appKey, cat, f, r.phoneInfo, signKeys, encKeys,
                pki.issue(dn(cat, f), signKeys.public, true, nb, na), pki.issue(dn(cat, f), encKeys.public, false, nb, na),
                pki.wrap(signKeys.private, id), pki.wrap(encKeys.private, id))
            holders[id] = h
            fullSet(h)
        }
    }

    private fun certDown(r: Req): Map<String, Any?> {
        val phone = r.need("phone_num")
        checkSms(r, phone, "4", r.need("verify_code"))
        val h = holders.values.lastOrNull { it.app == r.appKey && it.status == CertStatus.ACTIVE && it.category == "USER" &&
            it.fields["phone_num"] == phone && (r["dept_no"].isEmpty() || it.fields["dept_no"] == r["dept_no"]) }
            ?: fail(330, "没有可下载的证书")
        h.phoneInfo = r.phoneInfo
        return fullSet(h)
    }

    private fun getQrcode(r: Req): Map<String, Any?> {
        val (h, _) = use(r)
        val qcid = randomHex()
        qrs[qcid] = Qr(h.uniqueId, now() + 5 * 60_000)
        return ok("data" to "${r.base}/sjd/untieApi/untiePhone\\qcid=$qcid")
    }

    private fun untiePhone(r: Req): Map<String, Any?> {
        val q = qrs[r.need("qcid")]
        if (q == null || q.used || now() > q.expires) fail(211, "二维码无效或已过期")
        val h = holders[q.uniqueId]
        if (h == null || h.app != r.appKey) fail(211, "二维码无效")
        if (h.status == CertStatus.REVOKED) fail(392, "证书已注销")
        q.used = true
        h.phoneInfo = r.phoneInfo
        return fullSet(h)
    }

    private fun checkCert(r: Req): Map<String, Any?> {
        val h = holderOf(r)
        pki.unwrapFor(r["sign_private_key"], h.uniqueId, h.signCert) ?: fail(451, "私钥不匹配")
        if (r["enc_private_key"].isNotEmpty()) pki.unwrapFor(r["enc_private_key"], h.uniqueId, h.encCert) ?: fail(451, "私钥不匹配")
        if (h.phoneInfo != r.phoneInfo) fail(496, "证书已在其他设备使用")
        return ok("signCert" to b64(h.signCert.encoded), "signCertInfo" to pki.certInfo(h.signCert, h.fields),
            "encCert" to b64(h.encCert.encoded), "encCertInfo" to pki.certInfo(h.encCert, h.fields))
    }

    // ------------------------------------------------------------------ sign, verify, encrypt, decrypt, seal

    /** p1 for sign/login/verify: false = raw, true = CMS SignedData. */
    private fun sigFormat(f: String) = when (f) {
        "", "default", "p1" -> false
        "p7" -> true
        else -> fail(302, "不支持的数据格式")
    }

    private fun encFormat(f: String) = when (f) {
        "", "default", "p1" -> false
        "p7", "p7envelope" -> true
        else -> fail(302, "不支持的数据格式")
    }

    private fun dataOf(r: Req) = decodeData(r.need("data"), r["data_type"].ifEmpty { "0" })

    private fun livePk(uid: String, pn: String): Pk? {
        val k = listOf(uid, pn)
        val s = pkSessions[k] ?: return null
        if (now() > s.expires) { pkSessions.remove(k); return null }
        return s
    }

    /** PK-cache rules for token_time: > 0 new session, "0" clear, "-1" keep (extend if auto). The live token or "". */
    private fun pkCache(r: Req, h: Holder): String {
        val k = listOf(h.uniqueId, r["pn"])
        val t = r["token_time"].toLongOrNull()
        when {
            t == null -> {}
            t > 0 -> pkSessions[k] = Pk(randomHex(), now() + t * 1000, t, r["token_attach"].endsWith("|true"))
            t == 0L -> pkSessions.remove(k)
            else -> livePk(h.uniqueId, r["pn"])?.let { if (it.autoExtend) it.expires = now() + it.seconds * 1000 }
        }
        return livePk(h.uniqueId, r["pn"])?.token ?: ""
    }

    private fun sign(r: Req, login: Boolean): Map<String, Any?> {
        val (h, key) = use(r, "sign_private_key")
        val p7 = sigFormat(if (login) r["data_format"] else r.need("data_format"))
        val sig = pki.sign(dataOf(r), key!!, h.signCert, p7)
        return ok("signData" to b64(sig), "signCert" to b64(h.signCert.encoded), "token2" to pkCache(r, h))
    }

    private fun certVerify(r: Req): Map<String, Any?> {
        val (h, _) = use(r, device = false, frozenOk = true, expiredOk = true)
        val p7 = sigFormat(r["data_format"])
        val sig = unb64(r.need("sign_data")) ?: fail(301, "签名值解码失败")
        if (!pki.verify(dataOf(r), sig, h.signCert.publicKey, p7)) fail(303, "验签失败")
        return ok()
    }

    private fun certEncrypt(r: Req): Map<String, Any?> {
        val (h, _) = use(r, device = false)
        return ok("encData" to b64(pki.encrypt(dataOf(r), h.encCert, encFormat(r["data_format"]))))
    }

    private fun certDecrypt(r: Req): Map<String, Any?> {
        val (_, key) = use(r, "enc_private_key", enc = true)
        val p7 = encFormat(r["data_format"])
        val ct = unb64(r.need("data")) ?: fail(301, "数据解码失败")
        return ok("decData" to encodeData(pki.decrypt(ct, key!!, p7), r["data_type"]))
    }

    private fun certSeal(r: Req): Map<String, Any?> {
        if (r["type"] != "1") fail(100, "type无效")
        val (h, key) = use(r, "data_base64", idParam = "data_id")
        val msg = "${r["pn"]}|${h.uniqueId}|${now()}"
        val tokens = b64(pki.sign(msg.toByteArray(Charsets.UTF_8), key!!, h.signCert, false))
        seals[listOf(h.uniqueId, r["pn"])] = Seal(tokens, now() + 10 * 60_000)
        return ok("tokens" to tokens)
    }

    private fun cachePriKey(r: Req): Map<String, Any?> {
        val (h, _) = use(r, "sign_private_key")
        return ok("token" to pkCache(r, h))
    }

    // ------------------------------------------------------------------ sign images

    private fun setSignImage(r: Req): Map<String, Any?> {
        val id = r.need("data_id")
        val img = decodeImage(r.need("data_base64")) ?: fail(210, "签名图片无效")
        images[listOf(r.appKey, id)] = b64(img)
        return ok()
    }

    private fun getSignImage(r: Req): Map<String, Any?> {
        val img = images[listOf(r.appKey, r.need("data_id"))] ?: fail(100, "未设置签名图片")
        return ok("data" to mapOf("data_base64" to img))
    }

    // ------------------------------------------------------------------ lifecycle of a certificate

    private fun statusUpdate(r: Req): Map<String, Any?> {
        val (h, _) = use(r, frozenOk = true, expiredOk = true)
        when (r["update_type"]) {
            "freeze" -> if (h.status == CertStatus.ACTIVE) h.status = CertStatus.FROZEN else fail(100, "证书已冻结")
            "unfreeze" -> if (h.status == CertStatus.FROZEN) h.status = CertStatus.ACTIVE else fail(100, "证书未冻结")
            "revoke" -> { h.status = CertStatus.REVOKED; pkSessions.keys.removeIf { it[0] == h.uniqueId } }
            else -> fail(100, "update_type无效")
        }
        return ok()
    }

    private fun postpone(r: Req): Map<String, Any?> {
        val (h, _) = use(r, frozenOk = true, expiredOk = true)
        val from = maxOf(now(), h.signCert.notAfter.time)
        reissue(h, Date(now() - 60_000), Calendar.getInstance().apply { timeInMillis = from; add(Calendar.YEAR, 1) }.time)
        return fullSet(h)
    }

    private fun certUpdate(r: Req): Map<String, Any?> {
        val (h, _) = use(r)
        val keys = when (h.category) { "USER" -> listOf("user_name", "phone_num", "user_city", "user_email")
            "ENT" -> listOf("user_name", "phone_num"); else -> listOf("user_name") }
        val upd = HashMap<String, String>()
        for (k in keys) if (r.p.containsKey(k)) {
            val v = r[k].trim()
            if (k == "user_name" && v.isEmpty()) fail(100, "参数缺失：user_name")
            if (k == "phone_num" && v.isNotEmpty() && !isPhone(v)) fail(100, "手机号格式错误")
            upd[k] = v
        }
        h.fields.putAll(upd)
        reissue(h, Date(now() - 60_000), h.signCert.notAfter)
        return fullSet(h)
    }

    // ------------------------------------------------------------------ PIN reset trio

    private fun passwordReset(r: Req): Map<String, Any?> {
        val h = holderOf(r)
        val f = h.fields
        val same = when {
            r.p.containsKey("card_num") -> h.category == "USER" && r["card_num"].equals(f["card_num"], true)
            r.p.containsKey("ent_register_no") -> h.category == "ENT" && r["ent_register_no"].equals(f["ent_register_no"], true)
            else -> true
        } && r["user_name"].trim() == f["user_name"]
        if (!same) fail(210, "身份信息与证书持有人不符")
        val id = randomHex()
        return when (r.cfg.resetMode) {
            101 -> { resets[id] = Reset(id, h.uniqueId, 101); ok("status" to "101", "uniqueReset" to id) }
            // Mode 102 here also sends no SMS to the holder's phone. The code is only stored on
            // the Reset and under msg_type "3" for lastSmsCode, where the real service would send
            // it to the holder. passwordResetResult2 accepts it for five minutes and allows up to
            // five wrong tries.
            102 -> {
                val phone = f[if (h.category == "VH") "cert_s" else "phone_num"].orEmpty()
                if (!isPhone(phone)) fail(100, "证书中没有可用的手机号")
                val code = randomDigits(6)
                resets[id] = Reset(id, h.uniqueId, 102, code)
                lastSms[listOf(phone, "3")] = code
                ok("status" to "102", "uniqueReset" to id)
            }
            else -> ok("status" to "100")
        }
    }

    private fun resetOf(r: Req): Reset {
        val x = resets[r.need("unique_reset")]
        if (x == null || x.uniqueId != r["unique_id"]) fail(100, "重置申请不存在")
        return x
    }

    private fun passwordResetResult(r: Req) = ok("status" to resetOf(r).state)

    private fun passwordResetResult2(r: Req): Map<String, Any?> {
        val x = resetOf(r)
        if (x.mode != 102 || x.state != "101") return ok("status" to x.state)
        if (now() > x.created + 5 * 60_000) { x.state = "103"; return ok("status" to "103") }
        val code = r["verify_code"]
        if (code.isEmpty()) return ok("status" to "101")
        if (code != x.code) {
            if (++x.tries >= 5) { x.state = "103"; return ok("status" to "103") }
            fail(201, "验证码错误")
        }
        x.state = "102"
        return ok("status" to "102")
    }

    // ------------------------------------------------------------------ departments, SMS, real-name checks

    private fun getDeptInfo(r: Req) = ok("deptList" to r.cfg.departments.map { mapOf("deptNo" to it.first, "deptName" to it.second) })

    /**
     * In this stub, smsSend sends no text message. It keeps the six-digit code in memory for
     * checkSms and returns it through lastSmsCode, so tests read it from the server object. The
     * real service delivers the code to the given phone by SMS. Resends for the same app, phone
     * and msg_type within 60 seconds still fail with 202.
     */
    private fun smsSend(r: Req): Map<String, Any?> {
        val phone = r.need("phone")
        val type = r.need("msg_type")
        if (!isPhone(phone)) fail(100, "手机号格式错误")
        val k = listOf(r.appKey, phone, type)
        sms[k]?.let { if (now() - it.sentAt < 60_000L) fail(202, "发送过于频繁，请稍后再试") }
        val code = randomDigits(6)
        sms[k] = Sms(code, now())
        lastSms[listOf(phone, type)] = code
        return ok(msg = "验证码已发送")
    }

    private fun bankVerify(r: Req, ent: Boolean): Map<String, Any?> {
        val name = r.need("user_name").trim()
        val id = r.need("id_card").uppercase()
        val bank = r.need("bank_card")
        val phone = r.need("phone")
        val code = r.need("verify_code")
        if (!isPhone(phone)) fail(100, "手机号格式错误")
        if (!isName(name)) fail(210, "姓名校验失败")
        if (!isIdNumber(id)) fail(210, "身份证号校验失败")
        if (!isBankCard(bank)) fail(210, "银行卡号校验失败")
        val entName = if (ent) r["ent_name"].trim() else ""
        val uscc = if (ent) r["szhyh"].uppercase() else ""
        if (ent && entName.isEmpty()) fail(210, "企业名称为空")
        if (ent && !isUscc(uscc)) fail(210, "统一社会信用代码校验失败")
        checkSms(r, phone, if (ent) "2" else "1", code)
        val mark = randomHex()
        marks[mark] = Mark(r.appKey, if (ent) "ENT" else "BANK", name, id, entName, uscc)
        return ok("uniqueMark" to mark)
    }

    private fun policeVerify(r: Req): Map<String, Any?> {
        val name = r.need("user_name").trim()
        val id = r.need("id_card").uppercase()
        if (!isName(name) || !isIdNumber(id)) fail(210, "身份信息校验失败")
        val img = decodeImage(r.need("best_image"), 100) ?: fail(210, "人像照片无效")
        if (r["unique_mark"].isNotEmpty()) liveMark(r, setOf("BANK")) { it.id == id && it.name == name }.used = true
        faces[id] = img
        val mark = randomHex()
        marks[mark] = Mark(r.appKey, "FACE", name, id)
        return ok("uniqueMark" to mark)
    }

    private fun faceVerify(r: Req): Map<String, Any?> {
        val h = holders[r.need("unique_id")]
        if (h == null || h.app != r.appKey || h.status == CertStatus.REVOKED) fail(210, "证书不存在或已注销")
        if (h.status == CertStatus.FROZEN) fail(401, "证书已冻结")
        decodeImage(r.need("best_image")) ?: fail(210, "人像照片无效")
        return ok()
    }

    // ------------------------------------------------------------------ scan sign / login

    private fun scan(r: Req, type: String): Map<String, Any?> {
        val sc = scans[r.need("qcid")]
        if (sc == null || sc.s.type != type || sc.result != null) fail(100, "二维码无效或已使用")
        val (h, key) = use(r, "sign_private_key")
        val sig = pki.sign(sc.challenge.toByteArray(Charsets.UTF_8), key!!, h.signCert, false)
        sc.result = ScanResult(sc.s.qcid, type, "DONE", sc.challenge, h.uniqueId, b64(sig), b64(h.signCert.encoded))
        if (type == "login" || r["ut"] == "1") pkCache(r, h)
        return ok()
    }
}

private fun now() = System.currentTimeMillis()

/** Starts the stand-in on the port in args[0] (default 0 = a free one), prints its URL and keeps running. */
fun main(args: Array<String>) {
    val s = CertServer(args.getOrNull(0)?.toIntOrNull() ?: 0).start()
    println(s.url)
    println("app_key demo-app / secret s3cr3t")
    Thread.currentThread().join()
}
