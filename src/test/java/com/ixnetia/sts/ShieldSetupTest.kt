/*
 * Checks STShield's setup calls and the local certificate cache without starting a certificate
 * server. Values given to the init calls are read back through StsCacheUtil. Empty arguments throw
 * and leave the values stored earlier in place. Operations with missing or bad settings answer
 * with a result code. Later assertions in each test depend on state written by earlier lines of
 * the same test, so the order of calls matters.
 */
package com.ixnetia.sts

import com.ixnetia.Device
import com.ixnetia.sts.models.ApplyCertResult
import com.ixnetia.sts.models.CertSignResult
import com.ixnetia.sts.models.CommonResult
import com.ixnetia.sts.models.SignImgResult
import com.ixnetia.sts.models.StsUserInfo
import com.ixnetia.sts.util.StsCacheUtil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The SDK's configuration, its argument checks and the local certificate cache. */
@RunWith(RobolectricTestRunner::class)
class ShieldSetupTest {
    private val host = Device.host()

    @Test
    fun initStoresWhatLaterCallsReadAndRefusesEmptyArguments() {
        STShield.init(host, "http://127.0.0.1:1", "app", "secret").initUseId(host, "user-1")
            .initThemeColor(host, 0xFF00AA00.toInt()).initFace(host, "lic", "lic.file")
        assertEquals("http://127.0.0.1:1", StsCacheUtil.getBaseUrl(host))
        assertEquals("app", StsCacheUtil.getAppKey(host))
        assertEquals("secret", StsCacheUtil.getSecretKey(host))
        assertEquals("user-1", StsCacheUtil.getUseId(host))
        assertEquals(0xFF00AA00.toInt(), StsCacheUtil.getThemeColor(host))
        assertEquals("lic", StsCacheUtil.getFaceLicenseID(host))
        assertEquals("lic.file", StsCacheUtil.getFaceLicenseFileName(host))

        // initServerURL and initKeys replace the URL and keys stored by init.
        STShield.initServerURL(host, "http://127.0.0.1:2").initKeys(host, "app2", "secret2")
        assertEquals("http://127.0.0.1:2", StsCacheUtil.getBaseUrl(host))
        assertEquals("secret2", StsCacheUtil.getSecretKey(host))

        // Each empty argument throws NullPointerException, and the reads that follow show that the
        // values stored before are kept.
        assertThrows(NullPointerException::class.java) { STShield.init(host, "http://x", "", "s") }
        assertThrows(NullPointerException::class.java) { STShield.initServerURL(host, "") }
        assertThrows(NullPointerException::class.java) { STShield.initKeys(host, "k", "") }
        assertThrows(NullPointerException::class.java) { STShield.initUseId(host, "") }
        assertThrows(NullPointerException::class.java) { STShield.initFace(host, "", "f") }
        assertEquals("http://127.0.0.1:2", StsCacheUtil.getBaseUrl(host))
        assertEquals("app2", StsCacheUtil.getAppKey(host))
        assertEquals("user-1", StsCacheUtil.getUseId(host))
        assertEquals("lic", StsCacheUtil.getFaceLicenseID(host))
    }

    @Test
    fun operationsReportMissingSettingsWithoutTheNetwork() {
        fun sign(): CertSignResult = Device.await { STShield.certSign(host, "data", STShield.DATA_TYPE_ORIGINAL, "pn", it) }
        // The expected code changes as settings are filled in, so each step relies on the one
        // before it: nothing set gives 10508, then an ftp base URL gives 10509, then an http URL
        // without keys or user id gives 10517.
        assertEquals(10508, sign().resultCode)
        StsCacheUtil.setBaseUrl(host, "ftp://127.0.0.1")
        assertEquals(10509, sign().resultCode)
        StsCacheUtil.setBaseUrl(host, "http://127.0.0.1:1")
        assertEquals(10517, sign().resultCode)
        STShield.initUseId(host, "user-1")
        // With a user id but still no keys, getSignImgFromService is expected to give 10518.
        assertEquals(10518, Device.await<SignImgResult> { STShield.getSignImgFromService(host, it) }.resultCode)
        STShield.initKeys(host, "app", "secret")
        // Once URL, user id and keys are all present, it is the empty data string that is refused,
        // with 10501.
        assertEquals(10501, Device.await<CertSignResult> { STShield.certSign(host, "", STShield.DATA_TYPE_ORIGINAL, "pn", it) }.resultCode)
        val user = StsUserInfo().apply { userName = "张三"; cardNum = "11010519491231002X" }
        // A PIN containing a letter is expected to be refused with 10515.
        assertEquals(10515, Device.await<ApplyCertResult> { STShield.applyPersonalCertWithPIN(host, "12a456", false, user, it) }.resultCode)
    }

    @Test
    fun checkCertWithoutALocalCertificateAnswers10502() {
        STShield.init(host, "http://127.0.0.1:1", "app", "secret").initUseId(host, "user-1")
        val result: CommonResult = Device.await { STShield.checkCert(host, it) }
        // A cleanly initialised cache holds no certificate, and checkCert is expected to answer
        // 10502.
        assertEquals(10502, result.resultCode)
    }

    @Test
    fun localCertificateIsReadClearedAndCheckedFromTheCache() {
        STShield.init(host, "http://127.0.0.1:1", "app", "secret").initUseId(host, "user-1")
        StsCacheUtil.setUniqueId(host, "u-1")
        StsCacheUtil.setSignCert(host, "SIGN")
        StsCacheUtil.setEncCert(host, "ENC")
        StsCacheUtil.setSignPrivateKey(host, "KEY")
        // The info JSON is what getLocalCert parses into stsCertInfo, whose subjectDN CN is
        // checked below.
        StsCacheUtil.setSignCertInfo(host, """{"subjectDN":{"CN":"张三"}}""")
        assertTrue(STShield.isLocalCertExist(host))
        val cert = STShield.getLocalCert(host, STShield.CERT_TYPE_SIGNCERT)
        assertEquals(1, cert.resultCode)
        assertEquals("SIGN", cert.signCert)
        assertEquals("张三", cert.stsCertInfo!!.subjectDN.CN)

        // Once the cache is cleared, setting the sign cert again does not bring the certificate
        // back, and getSignCert is expected to read an empty string.
        assertEquals(1, STShield.clearCert(host).resultCode)
        assertFalse(STShield.isLocalCertExist(host))
        StsCacheUtil.setSignCert(host, "SIGN")
        assertFalse(STShield.isLocalCertExist(host))
        assertEquals("", StsCacheUtil.getSignCert(host))
    }

    @Test
    fun deviceIdIsStableAndNotEmpty() {
        val id = STShield.getDeviceID(host)
        // The ID must be 32 characters long and must be the same on a second call.
        assertEquals(32, id.length)
        assertEquals(id, STShield.getDeviceID(host))
        assertNotEquals("", id)
    }
}
