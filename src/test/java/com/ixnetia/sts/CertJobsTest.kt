package com.ixnetia.sts

import android.util.Base64
import certserver.CertServer
import com.ixnetia.Device
import com.ixnetia.sts.models.ApplyCertResult
import com.ixnetia.sts.models.CertSignResult
import com.ixnetia.sts.models.CommonResult
import com.ixnetia.sts.models.StsUserInfo
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.ByteArrayInputStream
import java.security.Signature
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate

/** Certificate jobs through STShield against the certificate server stand-in. */
@RunWith(RobolectricTestRunner::class)
class CertJobsTest {
    private val server = CertServer().start()
    private val host = Device.host()

    init {
        STShield.init(host, server.url, "demo-app", "s3cr3t").initUseId(host, "user-1")
    }

    @After
    fun stop() = server.stop()

    private fun user() = StsUserInfo().apply {
        userName = "张三"; cardType = "00"; cardNum = "11010519491231002X"; phoneNum = "13800000000"
    }

    private fun applyPersonal(): ApplyCertResult = Device.await { STShield.applyPersonalCert(host, user(), it) }

    private fun cert(base64: String) = CertificateFactory.getInstance("X.509")
        .generateCertificate(ByteArrayInputStream(Base64.decode(base64, Base64.DEFAULT))) as X509Certificate

    @Test
    fun applyCheckSignAndRevoke() {
        assertEquals(10502, Device.await<CommonResult> { STShield.checkCert(host, it) }.resultCode)
        val applied = applyPersonal()
        assertEquals(applied.resultMsg, 1, applied.resultCode)
        assertTrue(STShield.isLocalCertExist(host))
        assertEquals("张三", STShield.getLocalCert(host, STShield.CERT_TYPE_SIGNCERT).stsCertInfo!!.subjectDN.CN)
        assertEquals(10503, Device.await<CommonResult> { STShield.checkCert(host, it) }.resultCode)

        val signed: CertSignResult = Device.await { STShield.certSign(host, "合同", STShield.DATA_FORMAT_P1, STShield.DATA_TYPE_ORIGINAL, "pn", it) }
        assertEquals(signed.resultMsg, 1, signed.resultCode)
        val verifier = Signature.getInstance("SHA256withRSA")
        verifier.initVerify(cert(signed.signCert))
        verifier.update("合同".toByteArray())
        assertTrue(verifier.verify(Base64.decode(signed.signData, Base64.DEFAULT)))

        assertEquals(1, Device.await<CommonResult> { STShield.changeCertStatus(host, STShield.CERT_STATUS_TYPE_REVOKE, it) }.resultCode)
        assertFalse(STShield.isLocalCertExist(host))
    }
}
