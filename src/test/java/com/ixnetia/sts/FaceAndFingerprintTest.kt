/*
 * Tests the checks STShield runs before signing or switching fingerprint on or off: face liveness,
 * the biometric prompt, and the PIN keyboard dialog as fallback. The generic run helper starts a
 * call and drives the UI. It hands the liveness activity to a face script when that activity
 * launches, answers a showing prompt with finger, and presses keys on a showing keyboard. If a
 * prompt or keyboard appears with no answer given, the test fails. Each test sets the server
 * config (face() or pin()) and, where needed, the shadowed sensor before applying, then checks
 * which path the SDK takes.
 */
package com.ixnetia.sts

import android.app.Activity
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.hardware.fingerprint.FingerprintManager
import android.util.Base64
import cn.unitid.liveness.FaceStatusEnum
import com.ixnetia.Device
import com.ixnetia.sts.models.ApplyCertResult
import com.ixnetia.sts.models.CertSignResult
import com.ixnetia.sts.models.CommonResult
import com.ixnetia.sts.view.StsFaceAuthActivity
import com.ixnetia.sts.view.custom.StsKeyboardView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBiometricPrompt
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowFingerprintManager
import org.robolectric.shadows.ShadowToast
import java.io.ByteArrayOutputStream
import java.security.Signature

/** The checks before an operation: face liveness with the server's faceVerify, the fingerprint, the PIN keyboard as fallback. */
@RunWith(RobolectricTestRunner::class)
class FaceAndFingerprintTest : ServerTestBase() {

    /**
     * The PIN set here must be the one pin types on the keyboard.
     */
    private fun applyWithPin() {
        val r: ApplyCertResult = Device.await { STShield.applyPersonalCertWithPIN(host, "123456", false, user(), it) }
        assertEquals(r.resultMsg, 1, r.resultCode)
    }

    private fun jpeg(): String {
        val out = ByteArrayOutputStream()
        // Only a well-formed JPEG is needed, Base64-encoded without line breaks.
        Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out)
        return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP)
    }

    /** A fingerprint sensor with one enrolled finger. */
    private fun sensor() {
        shadowOf(Device.app.packageManager).setSystemFeature(PackageManager.FEATURE_FINGERPRINT, true)
        // Both the package feature and the FingerprintManager shadow must report a sensor;
        // setDefaultFingerprints(1) enrols one finger.
        Shadow.extract<ShadowFingerprintManager>(host.getSystemService(FingerprintManager::class.java)).apply { setIsHardwareDetected(true); setDefaultFingerprints(1) }
    }

    private val pin = "123456".toList()

    /**
     * Found only inside a showing dialog, so a dismissed keyboard is ignored.
     */
    private fun keyboard(): StsKeyboardView? =
        ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.findViewById(R.id.keyboard_view_sign)

    /**
     * Runs [start] to its callback as the user: [face] plays the camera on the liveness screen,
     * [finger] answers the biometric prompt, [keys] are typed when the PIN keyboard shows (none: it must not show).
     */
    private fun <T> run(face: (StsFaceAuthActivity) -> Unit = {}, finger: (() -> Unit)? = null, keys: List<Any>? = null,
                        start: ((T) -> Unit) -> Unit): T {
        var result: T? = null
        // delivered, not result != null, ends the drive, because T may itself be nullable.
        var delivered = false
        start { result = it; delivered = true }
        Device.drive(onLaunch = { if (it is StsFaceAuthActivity) face(it) }) {
            // A keyboard that shows while keys is null fails the test; this is how "must not show"
            // is enforced.
            keyboard()?.let { assertNotNull("the PIN keyboard showed", keys); Device.press(it, *keys!!.toTypedArray()) }
            // Likewise, a prompt with no finger answer fails the test.
            if (ShadowBiometricPrompt.getCurrentPrompt() != null) { assertNotNull("the biometric prompt showed", finger); finger!!() }
            delivered
        }
        // The cast only takes T back out of the T? variable.
        @Suppress("UNCHECKED_CAST")
        return result as T
    }

    private fun sign(face: (StsFaceAuthActivity) -> Unit = {}, finger: (() -> Unit)? = null, keys: List<Any>? = null): CertSignResult =
        run(face, finger, keys) { STShield.certSign(host, "合同", STShield.DATA_FORMAT_P1, STShield.DATA_TYPE_ORIGINAL, "pn", it) }

    private fun fingerprint(on: Boolean, finger: (() -> Unit)? = null, keys: List<Any>? = null): CommonResult =
        run(finger = finger, keys = keys) { STShield.openFingerprint(host, on, it) }

    private fun assertSigned(signed: CertSignResult) {
        assertEquals(signed.resultMsg, 1, signed.resultCode)
        val verifier = Signature.getInstance("SHA256withRSA")
        verifier.initVerify(cert(signed.signCert))
        verifier.update("合同".toByteArray())
        // The signature is checked against the returned certificate as SHA256withRSA over the
        // UTF-8 bytes of the signed text.
        assertTrue(verifier.verify(Base64.decode(signed.signData, Base64.DEFAULT)))
    }

    @Test
    fun faceCheckBeforeSigning() {
        server.config().face()
        STShield.initFace(host, "face-licence", "idl-license.face-android")
        applyWithPin()
        var faces = 0
        // faces counts launches of the liveness screen; one signature must take exactly one.
        assertSigned(sign(face = { faces++; it.onLivenessCompletion(FaceStatusEnum.OK, "ok", hashMapOf("bestImage0" to jpeg())) }))
        assertEquals(1, faces)
    }

    @Test
    fun failedFaceCheckFallsBackToThePin() {
        server.config().face()
        STShield.initFace(host, "face-licence", "idl-license.face-android")
        applyWithPin()
        // After a liveness timeout, the PIN keyboard takes over and the toast checked next is
        // shown.
        assertSigned(sign(face = { it.onLivenessCompletion(FaceStatusEnum.Error_LivenessTimeout, "timeout", null) }, keys = pin))
        assertEquals("此设备不支持生物识别功能", ShadowToast.getTextOfLatestToast())
        // Leaving liveness with back and pressing -33 on the keyboard ends with 10303.
        assertEquals(10303, sign(face = { it.onBackPressed() }, keys = listOf(-33)).resultCode)
    }

    @Test
    fun fingerprintOnSignsAndOff() {
        server.config().pin()
        applyWithPin()
        sensor()
        assertFalse(STShield.getFingerprintStatus(host))
        // Both finger and keys are given, so either check can be answered while switching on.
        val opened = fingerprint(true, finger = { ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully() }, keys = pin)
        assertEquals(opened.resultMsg, 1, opened.resultCode)
        assertTrue(STShield.getFingerprintStatus(host))
        // Opening again returns 10304, with neither finger nor keys, so any prompt or keyboard
        // would fail the test.
        assertEquals(10304, fingerprint(true).resultCode)

        // Once fingerprint is on, signing uses the prompt alone; a PIN keyboard would fail the
        // test.
        assertSigned(sign(finger = { ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully() }))

        val closed = fingerprint(false, finger = { ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully() })
        assertEquals(closed.resultMsg, 1, closed.resultCode)
        assertFalse(STShield.getFingerprintStatus(host))
    }

    @Test
    fun fingerprintRefusals() {
        applyPersonal()
        // A certificate applied without the pin config gets 10307.
        assertEquals(10307, fingerprint(true).resultCode)
        STShield.clearCert(host)
        server.config().pin()
        applyWithPin()
        // No sensor is set up yet, so the result is 10305 with the message asserted next.
        val noSensor = fingerprint(true)
        assertEquals(10305, noSensor.resultCode)
        assertEquals("此设备不支持生物识别功能", noSensor.resultMsg)

        sensor()
        // A prompt error while switching on also returns 10305 and leaves fingerprint off.
        val failed = fingerprint(true, finger = { ShadowBiometricPrompt.authenticateCurrentSessionWithError(7, "尝试次数过多") }, keys = pin)
        assertEquals(10305, failed.resultCode)
        assertFalse(STShield.getFingerprintStatus(host))
    }

    @Test
    fun failedFingerprintFallsBackToThePin() {
        server.config().pin()
        applyWithPin()
        sensor()
        assertEquals(1, fingerprint(true, finger = { ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully() }, keys = pin).resultCode)
        // A prompt error while signing falls back to the PIN, toasts the error text and keeps
        // fingerprint on.
        assertSigned(sign(finger = { ShadowBiometricPrompt.authenticateCurrentSessionWithError(7, "尝试次数过多") }, keys = pin))
        assertEquals("尝试次数过多", ShadowToast.getTextOfLatestToast())
        assertTrue(STShield.getFingerprintStatus(host))
    }
}
