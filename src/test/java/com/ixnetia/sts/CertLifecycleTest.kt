/*
 * Exercises what happens to a certificate after it is issued, checking both the SDK's cached copy
 * from getLocalCert and the server's record from server.cert, which is looked up by the cached
 * unique id. Small wrappers use Device.await to turn the callback-based STShield calls into
 * blocking results, so each test reads as a sequence of calls and asserted result codes. Within a
 * test, steps build on the server state the previous step left, so their order matters. The
 * departments test needs no certificate and configures the server's list directly.
 */
package com.ixnetia.sts

import android.util.Base64
import certserver.CertStatus
import com.ixnetia.Device
import com.ixnetia.sts.models.ApplyCertResult
import com.ixnetia.sts.models.CertSealResult
import com.ixnetia.sts.models.CertSignResult
import com.ixnetia.sts.models.CommonResult
import com.ixnetia.sts.models.GetDepartmentNoResult
import com.ixnetia.sts.models.StsUserInfo
import com.ixnetia.sts.util.StsCacheUtil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.security.Signature
import java.text.SimpleDateFormat
import java.util.Date

/** What happens to an issued certificate: seal, freeze/unfreeze/revoke, postpone, subject updates; departments. */
@RunWith(RobolectricTestRunner::class)
class CertLifecycleTest : ServerTestBase() {

    /**
     * Read from the cache on each call, so it always names the certificate applied last, which is
     * the key server.cert is queried with.
     */
    private fun uid() = StsCacheUtil.getUniqueId(host)
    private fun local() = STShield.getLocalCert(host, STShield.CERT_TYPE_SIGNCERT)
    /**
     * Signs a fixed text with the cached certificate; the tests below look only at its result
     * code, which follows the certificate's server status.
     */
    private fun sign() = Device.await<CertSignResult> { STShield.certSign(host, "合同", STShield.DATA_TYPE_ORIGINAL, "pn", it) }
    private fun status(type: Int) = Device.await<CommonResult> { STShield.changeCertStatus(host, type, it) }
    private fun updatePersonal(info: StsUserInfo) =
        Device.await<CommonResult> { STShield.updatePersonalCert(host, info, it) }

    /** Runs [update]; the cached certificate is then the server's new one: same key, subject CN [cn]. */
    private fun assertUpdated(cn: String, update: ((CommonResult) -> Unit) -> Unit) {
        // Kept as the Base64 string so it compares directly with the cached value after the
        // update.
        val before = local().signCert
        val r = Device.await(start = update)
        assertEquals(r.resultMsg, 1, r.resultCode)
        val after = local()
        assertEquals(cn, after.stsCertInfo!!.subjectDN.CN)
        // A different certificate with the same public key: the update reissues for the existing
        // key pair instead of generating a new one.
        assertNotEquals(before, after.signCert)
        assertEquals(cert(before).publicKey, cert(after.signCert).publicKey)
        // The cached certificate must equal the server's current one, encoded as NO_WRAP Base64
        // the way the cache holds it.
        assertEquals(Base64.encodeToString(server.cert(uid())!!.signCert.encoded, Base64.NO_WRAP), after.signCert)
    }

    @Test
    fun sealReturnsTokensSignedByTheUser() {
        applyPersonal()
        val t0 = System.currentTimeMillis()
        val sealed: CertSealResult = Device.await { STShield.certSeal(host, "pn-7", it) }
        val t1 = System.currentTimeMillis()
        assertEquals(sealed.resultMsg, 1, sealed.resultCode)
        // the tokens are the user's signature over pn|uniqueId|time of sealing
        val sig = Base64.decode(sealed.token, Base64.DEFAULT)
        // The algorithm must match the one the SDK signs with, or no candidate verifies.
        val v = Signature.getInstance("SHA256withRSA")
        // The sealing time isn't returned, so every millisecond from t0 to t1 inclusive is tried,
        // e.g. t1 - t0 = 3 gives four candidate strings; one match is enough.
        assertTrue((t0..t1).any { t ->
            v.initVerify(cert(local().signCert)); v.update("pn-7|${uid()}|$t".toByteArray()); v.verify(sig)
        })
    }

    @Test
    fun freezeStopsSigningUntilUnfreezeAndRevokeWipes() {
        applyPersonal()
        val id = uid()
        assertEquals(1, status(STShield.CERT_STATUS_TYPE_FREEZE).resultCode)
        assertEquals(CertStatus.FROZEN, server.cert(id)!!.status)
        // Freezing changes only the server status: signing is refused with 401, but the local
        // certificate stays cached.
        assertEquals(401, sign().resultCode)
        assertTrue(STShield.isLocalCertExist(host))

        assertEquals(1, status(STShield.CERT_STATUS_TYPE_UNFREEZE).resultCode)
        assertEquals(CertStatus.ACTIVE, server.cert(id)!!.status)
        // Unfreezing restores signing without applying again.
        assertEquals(1, sign().resultCode)

        assertEquals(1, status(STShield.CERT_STATUS_TYPE_REVOKE).resultCode)
        assertEquals(CertStatus.REVOKED, server.cert(id)!!.status)
        // After revocation, checkCert returns 10502, the same code a status change gets before any
        // certificate exists.
        assertEquals(10502, Device.await<CommonResult> { STShield.checkCert(host, it) }.resultCode)
    }

    @Test
    fun statusChangesTheServerRefuses() {
        assertEquals(10502, status(STShield.CERT_STATUS_TYPE_FREEZE).resultCode)
        applyPersonal()
        // Unfreezing an active certificate and freezing a frozen one both return 100 and change
        // nothing; the record stays FROZEN and the local copy is kept.
        assertEquals(100, status(STShield.CERT_STATUS_TYPE_UNFREEZE).resultCode)
        assertEquals(1, status(STShield.CERT_STATUS_TYPE_FREEZE).resultCode)
        assertEquals(100, status(STShield.CERT_STATUS_TYPE_FREEZE).resultCode)
        assertEquals(CertStatus.FROZEN, server.cert(uid())!!.status)
        assertTrue(STShield.isLocalCertExist(host))
    }

    @Test
    fun postponeMovesNotAfterOfAnExpiredCertificate() {
        applyPersonal()
        val id = uid()
        server.expire(id)
        // Once the record has expired, signing returns 403 and the cached notAfter already lies in
        // the past.
        assertEquals(403, sign().resultCode)
        // This is the pattern of the cached notAfter string, so format(notAfter) below compares
        // equal as text.
        val fmt = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
        assertTrue(fmt.parse(local().stsCertInfo!!.notAfter)!!.before(Date()))

        val r = Device.await<CommonResult> { STShield.postponeCert(host, it) }
        assertEquals(r.resultMsg, 1, r.resultCode)
        val notAfter = server.cert(id)!!.notAfter
        // The end date must be more than 364 × 86,400,000 ms, i.e. 364 days, past now.
        assertTrue(notAfter.time - System.currentTimeMillis() > 364 * 86_400_000L)
        // The cached string must equal the server's new date, so postponeCert refreshed the local
        // copy too.
        assertEquals(fmt.format(notAfter), local().stsCertInfo!!.notAfter)
        assertEquals(1, sign().resultCode)
    }

    @Test
    fun updatePersonalCertStoresTheNewSubject() {
        applyPersonal()
        assertUpdated("张小三") { STShield.updatePersonalCert(host, user().apply { userName = "张小三"; phoneNum = "13911112222" }, it) }
        // The new phone number appears in the subject's ST field.
        assertEquals("13911112222", local().stsCertInfo!!.subjectDN.ST)
    }

    @Test
    fun updateCompanyCertStoresTheNewSubject() {
        // Company and VH certificates are applied for directly, not through applyPersonal.
        val applied: ApplyCertResult = Device.await { STShield.applyCompanyCert(host, company(), it) }
        assertEquals(applied.resultMsg, 1, applied.resultCode)
        assertUpdated("新测试科技有限公司") { STShield.updateCompanyCert(host, company().apply { companyName = "新测试科技有限公司" }, it) }
    }

    @Test
    fun updateVHCertStoresTheNewSubject() {
        val applied: ApplyCertResult = Device.await { STShield.applyVHCert(host, vh(), it) }
        assertEquals(applied.resultMsg, 1, applied.resultCode)
        assertUpdated("王小五") { STShield.updateVHCert(host, vh().apply { userName = "王小五" }, it) }
    }

    @Test
    fun updatesTheServerRefusesKeepTheCertificate() {
        // Without a certificate, an update returns 10502.
        assertEquals(10502, updatePersonal(user()).resultCode)
        applyPersonal()
        val before = local().signCert
        // An empty name and a short phone number are both refused with 100, and neither changes
        // the cached certificate or the server's user_name.
        assertEquals(100, updatePersonal(user().apply { userName = "" }).resultCode)
        assertEquals(100, updatePersonal(user().apply { userName = "张小三"; phoneNum = "12345" }).resultCode)
        assertEquals(before, local().signCert)
        assertEquals("张三", server.cert(uid())!!.fields["user_name"])
    }

    @Test
    fun departmentNoReturnsTheServersList() {
        // The list holds code/name pairs; clearing it first makes the expected result exact.
        server.config().departments.apply { clear(); add("010" to "内科"); add("020" to "外科") }
        val r = Device.await<GetDepartmentNoResult> { STShield.getDepartmentNo(host, it) }
        assertEquals(r.resultMsg, 1, r.resultCode)
        // The server's order is kept.
        assertEquals(listOf("010" to "内科", "020" to "外科"), r.departmentList.map { it.departmentNo to it.departmentName })

        // an empty list is a service error
        server.config().departments.clear()
        assertEquals(10201, Device.await<GetDepartmentNoResult> { STShield.getDepartmentNo(host, it) }.resultCode)
    }
}
