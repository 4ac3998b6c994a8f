/*
 * Runs certificate operations through STShield on a device that holds a personal certificate:
 * check, sign in two formats, login, signature verification, encrypt and decrypt, and revoke.
 * Outputs are verified independently with JCA and Bouncy Castle rather than only through
 * STShield's result codes. Each asynchronous callback is awaited with Device.await. Where a PIN
 * guards the key, withPin types it on the keyboard dialog while driving the device.
 */
package com.ixnetia.sts

import android.util.Base64
import com.ixnetia.Device
import com.ixnetia.sts.models.ApplyCertResult
import com.ixnetia.sts.models.CertDecryptResult
import com.ixnetia.sts.models.CertEncryptResult
import com.ixnetia.sts.models.CertLoginResult
import com.ixnetia.sts.models.CertSignResult
import com.ixnetia.sts.models.CommonResult
import com.ixnetia.sts.util.StsCacheUtil
import com.ixnetia.sts.view.custom.StsKeyboardView
import org.bouncycastle.cms.CMSEnvelopedData
import org.bouncycastle.cms.CMSProcessableByteArray
import org.bouncycastle.cms.CMSSignedData
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import java.security.Signature

/** Certificate jobs through STShield against the certificate server stand-in. */
@RunWith(RobolectricTestRunner::class)
class CertJobsTest : ServerTestBase() {

    /** Whether [signData] (base64 SHA256withRSA) verifies over [data] with the public key of [signCert]. */
    private fun verifies(data: String, signData: String, signCert: String) = Signature.getInstance("SHA256withRSA").run {
        // initVerify with a certificate uses its public key. Kotlin's toByteArray encodes UTF-8,
        // so the Chinese text is verified over its UTF-8 bytes.
        initVerify(cert(signCert))
        update(data.toByteArray())
        verify(Base64.decode(signData, Base64.DEFAULT))
    }

    /** Runs [start] and types [pin] on the PIN keyboard dialog once it shows, until the callback delivers. */
    private fun <T> withPin(pin: String, start: ((T) -> Unit) -> Unit): T {
        var result: T? = null
        // A separate delivered flag is needed because a nullable T could make a null result look
        // like no delivery.
        var delivered = false
        var typed = false
        start { result = it; delivered = true }
        Device.drive {
            // typed guards against typing the PIN twice while the dialog is still showing on later
            // passes.
            val keyboard = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.findViewById<StsKeyboardView>(R.id.keyboard_view_sign)
            if (!typed && keyboard != null) { typed = true; Device.press(keyboard, *pin.toList().toTypedArray()) }
            delivered
        }
        // Fails when the callback delivered without a PIN dialog ever appearing.
        assertTrue("no PIN asked", typed)
        @Suppress("UNCHECKED_CAST")
        return result as T
    }

    private fun sign(data: String, format: String): CertSignResult =
        Device.await { STShield.certSign(host, data, format, STShield.DATA_TYPE_ORIGINAL, "pn", it) }

    @Test
    fun applyCheckSignAndRevoke() {
        // checkCert returns 10502 before the application and 10503 after it.
        assertEquals(10502, Device.await<CommonResult> { STShield.checkCert(host, it) }.resultCode)
        applyPersonal()
        assertTrue(STShield.isLocalCertExist(host))
        assertEquals("张三", STShield.getLocalCert(host, STShield.CERT_TYPE_SIGNCERT).stsCertInfo!!.subjectDN.CN)
        assertEquals(10503, Device.await<CommonResult> { STShield.checkCert(host, it) }.resultCode)

        val signed: CertSignResult = Device.await { STShield.certSign(host, "合同", STShield.DATA_FORMAT_P1, STShield.DATA_TYPE_ORIGINAL, "pn", it) }
        assertEquals(signed.resultMsg, 1, signed.resultCode)
        assertTrue(verifies("合同", signed.signData, signed.signCert))

        // Revoking returns 1 and removes the local certificate.
        assertEquals(1, Device.await<CommonResult> { STShield.changeCertStatus(host, STShield.CERT_STATUS_TYPE_REVOKE, it) }.resultCode)
        assertFalse(STShield.isLocalCertExist(host))
    }

    @Test
    fun loginSignsWithTheHeldCertificate() {
        applyPersonal()
        val login: CertLoginResult = Device.await { STShield.certLogin(host, "login|42", STShield.DATA_TYPE_ORIGINAL, "pn", it) }
        assertEquals(login.resultMsg, 1, login.resultCode)
        // Login returns the signing certificate cached on the host.
        assertEquals(StsCacheUtil.getSignCert(host), login.signCert)
        assertTrue(verifies("login|42", login.signData, login.signCert))
    }

    @Test
    fun signP7IsDetachedCms() {
        applyPersonal()
        val signed = sign("合同", STShield.DATA_FORMAT_P7)
        assertEquals(signed.resultMsg, 1, signed.resultCode)
        val der = Base64.decode(signed.signData, Base64.DEFAULT)
        // A null signedContent means the signature is detached, so the content must be supplied
        // again for verification.
        assertNull(CMSSignedData(der).signedContent)
        // single() fails unless there is exactly one signer.
        val signer = CMSSignedData(CMSProcessableByteArray("合同".toByteArray()), der).signerInfos.signers.single()
        assertTrue(signer.verify(JcaSimpleSignerInfoVerifierBuilder().build(cert(signed.signCert))))
    }

    @Test
    fun pinGuardsSignAndLogin() {
        server.config().pin()
        assertEquals(1, Device.await<ApplyCertResult> { STShield.applyPersonalCertWithPIN(host, "246810", false, user(), it) }.resultCode)

        val signed: CertSignResult = withPin("246810") { STShield.certSign(host, "合同", STShield.DATA_FORMAT_P1, STShield.DATA_TYPE_ORIGINAL, "pn", it) }
        assertEquals(signed.resultMsg, 1, signed.resultCode)
        assertTrue(verifies("合同", signed.signData, signed.signCert))

        // A wrong PIN gives 10302 and an empty signData.
        val login: CertLoginResult = withPin("111111") { STShield.certLogin(host, "login|42", STShield.DATA_TYPE_ORIGINAL, "pn", it) }
        assertEquals(10302, login.resultCode)
        assertEquals("", login.signData)
    }

    @Test
    fun verifySignAcceptsOnlyTheSignature() {
        applyPersonal()
        val signed = sign("合同", STShield.DATA_FORMAT_P1)
        assertEquals(1, Device.await<CommonResult> { STShield.certVerifySign(host, "合同", signed.signData, STShield.DATA_TYPE_ORIGINAL, it) }.resultCode)

        // Changing byte 10 of the signature makes verification return 303, and the local
        // certificate is kept.
        val tampered = Base64.decode(signed.signData, Base64.DEFAULT).apply { this[10] = (this[10] + 1).toByte() }
        val bad = Device.await<CommonResult> {
            STShield.certVerifySign(host, "合同", Base64.encodeToString(tampered, Base64.NO_WRAP), STShield.DATA_TYPE_ORIGINAL, it)
        }
        assertEquals(303, bad.resultCode)
        assertTrue(STShield.isLocalCertExist(host))
    }

    @Test
    fun encryptThenDecryptGivesBackTheText() {
        applyPersonal()
        val text = "机密 text 123"
        val enc: CertEncryptResult = Device.await { STShield.certEncrypt(host, text, STShield.DATA_TYPE_ORIGINAL, it) }
        assertEquals(enc.resultMsg, 1, enc.resultCode)
        val dec: CertDecryptResult = Device.await { STShield.certDecrypt(host, enc.encryptData, STShield.DATA_TYPE_ORIGINAL, "pn", it) }
        assertEquals(dec.resultMsg, 1, dec.resultCode)
        assertEquals(text, dec.decryptData)

        // The P7 form is CMS enveloped data addressed to exactly one recipient, and it decrypts
        // back to the original text.
        val enc7: CertEncryptResult = Device.await { STShield.certEncrypt(host, text, STShield.DATA_FORMAT_P7, STShield.DATA_TYPE_ORIGINAL, it) }
        assertEquals(enc7.resultMsg, 1, enc7.resultCode)
        assertEquals(1, CMSEnvelopedData(Base64.decode(enc7.encryptData, Base64.DEFAULT)).recipientInfos.size())
        val dec7: CertDecryptResult = Device.await {
            STShield.certDecrypt(host, enc7.encryptData, STShield.DATA_FORMAT_P7, STShield.DATA_TYPE_ORIGINAL, "pn", it)
        }
        assertEquals(text, dec7.decryptData)
    }
}
