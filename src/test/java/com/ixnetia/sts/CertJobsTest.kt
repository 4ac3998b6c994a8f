package com.ixnetia.sts

import android.util.Base64
import com.ixnetia.Device
import com.ixnetia.sts.models.CertSignResult
import com.ixnetia.sts.models.CommonResult
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.security.Signature

/** Certificate jobs through STShield against the certificate server stand-in. */
@RunWith(RobolectricTestRunner::class)
class CertJobsTest : ServerTestBase() {

    @Test
    fun applyCheckSignAndRevoke() {
        assertEquals(10502, Device.await<CommonResult> { STShield.checkCert(host, it) }.resultCode)
        applyPersonal()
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
