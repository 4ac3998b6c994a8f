/*
 * Tests how a certificate returns to a device whose cache was wiped. One path is downloadCert,
 * through the SDK's download screen and an SMS code. The other is untieEquipment, with a QR code
 * issued by the device that holds the certificate. The download helper drives that screen step by
 * step as a user would, reading the SMS code the server generated. The untie tests delete the
 * DeviceId file in filesDir to act as a second device, then write the saved content back to check
 * that the first device has lost the certificate.
 */
package com.ixnetia.sts

import android.app.AlertDialog
import android.content.DialogInterface
import android.view.View
import android.widget.EditText
import com.ixnetia.Device
import com.ixnetia.sts.apply.CertApplyManager
import com.ixnetia.sts.models.ApplyCertResult
import com.ixnetia.sts.models.CommonResult
import com.ixnetia.sts.models.GetCertResult
import com.ixnetia.sts.models.GetQRCodeResult
import com.ixnetia.sts.util.StsCacheUtil
import com.ixnetia.sts.view.StsDownloadCertActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import java.io.File

/** A certificate reaching another device state: download by phone and SMS code, untie by QR code. */
@RunWith(RobolectricTestRunner::class)
class CertMoveTest : ServerTestBase() {

    /**
     * Download finds a certificate only for this number; another number returns 330 below.
     */
    private val phone = "13800000000"

    private fun local() = STShield.getLocalCert(host, STShield.CERT_TYPE_SIGNCERT)
    private fun checkCert() = Device.await<CommonResult> { STShield.checkCert(host, it) }.resultCode
    private fun qr() = Device.await<GetQRCodeResult> { STShield.getUntieEquipmentQRcode(host, it) }
    private fun untie(qr: String) = Device.await<ApplyCertResult> { STShield.untieEquipment(host, qr, it) }

    /** Applies in department 001 and returns the sign certificate; then the device loses its cache. */
    private fun applyAndWipe(): String {
        val r: ApplyCertResult = Device.await { STShield.applyPersonalCert(host, user().apply { departmentNo = "001" }, it) }
        assertEquals(r.resultMsg, 1, r.resultCode)
        val signCert = local().signCert
        // clearCert empties only the local cache; the server record stays, and download and untie
        // recover it.
        STShield.clearCert(host)
        return signCert
    }

    /** downloadCert as a user does it on its screen: types [phone], asks for the code, types [code] of the SMS, confirms. */
    private fun download(phone: String, code: (String) -> String = { it }): GetCertResult {
        // Set by the callback; the drive ends once it is non-null.
        var result: GetCertResult? = null
        // 0: phone not typed yet; 1: code requested, waiting for the toast; 2: confirmed, waiting
        // for the result.
        var step = 0
        // Toast count before the request, so only a new toast signals the server's answer, not an
        // older one.
        var toasts = 0
        STShield.downloadCert(host, phone, "001", 1) { result = it }
        Device.drive {
            val screen = Device.activities.lastOrNull() as? StsDownloadCertActivity
            // Acts only while the download screen is the last activity and no result has come;
            // other passes do nothing.
            if (result == null && screen != null) when {
                step == 0 -> {
                    toasts = ShadowToast.shownToastCount()
                    screen.requireViewById<EditText>(R.id.et_phone_num).setText(phone)
                    screen.requireViewById<View>(R.id.tv_valid_code).performClick(); step = 1
                }
                step == 1 && ShadowToast.shownToastCount() > toasts -> {
                    assertEquals("验证码已发送", ShadowToast.getTextOfLatestToast())
                    // code lets a test alter the SMS code, and the default keeps it; "4" is the
                    // type under which the server stored it.
                    screen.requireViewById<EditText>(R.id.et_valid_code).setText(code(server.lastSmsCode(phone, "4")!!))
                    screen.requireViewById<View>(R.id.tv_confirm).performClick(); step = 2
                }
            }
            result != null
        }
        return result!!
    }

    @Test
    fun downloadBringsTheSameCertificateBackAndGetCertReturnsIt() {
        val signCert = applyAndWipe()
        assertFalse(STShield.isLocalCertExist(host))

        val r = download(phone)
        assertEquals(r.resultMsg, 1, r.resultCode)
        assertEquals(signCert, r.signCert)
        assertEquals(signCert, local().signCert)
        // With the certificate back in the cache, checkCert returns 10503, the same code untie
        // gives on a device that already holds it.
        assertEquals(10503, checkCert())

        val got = Device.await<GetCertResult> { STShield.getCert(host, STShield.CERT_TYPE_SIGNCERT, it) }
        assertEquals(got.resultMsg, 1, got.resultCode)
        assertEquals(signCert, got.signCert)
        assertEquals("张三", got.stsCertInfo!!.subjectDN.CN)
    }

    @Test
    fun downloadRefusesAWrongCodeAndAPhoneWithoutCertificate() {
        applyAndWipe()
        // Replaces the last digit d with (d + 1) mod 10, e.g. 482919 becomes 482910, so the code
        // is always wrong but keeps its length.
        assertEquals(201, download(phone) { c -> c.dropLast(1) + (c.last() - '0' + 1) % 10 }.resultCode)
        // A refused download stores nothing locally.
        assertFalse(STShield.isLocalCertExist(host))
        assertEquals(330, download("13700000000").resultCode)
        // With nothing cached, getCert returns 10502.
        assertEquals(10502, Device.await<GetCertResult> { STShield.getCert(host, STShield.CERT_TYPE_SIGNCERT, it) }.resultCode)
    }

    @Test
    fun backKeyOnTheDownloadScreenCancels() {
        var result: GetCertResult? = null
        STShield.downloadCert(host, phone, "001", 1) { result = it }
        // Waits only until the screen appears, then presses back on it.
        Device.drive { Device.activities.lastOrNull() is StsDownloadCertActivity }
        Device.top(StsDownloadCertActivity::class.java).onBackPressed()
        Device.drive(5_000) { result != null }
        // Cancelling still fires the callback, with 10306.
        assertEquals(10306, result!!.resultCode)
    }

    @Test
    fun untieMovesTheCertificateToANewDevice() {
        applyPersonal()
        val id = StsCacheUtil.getUniqueId(host)
        // phoneInfo is the device binding in the server record; untie must change it.
        val oldDevice = server.cert(id)!!.phoneInfo
        val code = qr()
        assertEquals(code.resultMsg, 1, code.resultCode)
        assertTrue(code.qrCode.startsWith(server.url))

        // the new device: no certificate, its own device id
        val idFile = File(host.filesDir, "DeviceId")
        // Saved so the old device can be restored afterwards.
        val oldIdFile = idFile.readText()
        STShield.clearCert(host)
        assertTrue(idFile.delete())
        val moved = untie(code.qrCode)
        assertEquals(moved.resultMsg, 1, moved.resultCode)
        // The unique id comes back with the certificate, unchanged.
        assertEquals(id, StsCacheUtil.getUniqueId(host))
        val bound = server.cert(id)!!.phoneInfo
        assertNotEquals(oldDevice, bound)
        assertEquals(STShield.getDeviceID(host), bound)
        assertEquals(10503, checkCert())

        // the old device has lost it
        idFile.writeText(oldIdFile)
        assertEquals(10502, checkCert())
    }

    @Test
    fun untieRefusesBadAndUsedQrCodes() {
        // Without a certificate, no QR code is issued: 10502.
        assertEquals(10502, qr().resultCode)
        applyPersonal()
        val code = qr().qrCode
        // Untying on the device that already holds the certificate returns 10503 together with
        // that certificate.
        val held = untie(code)
        assertEquals(10503, held.resultCode)
        assertEquals(local().signCert, held.signCert)

        // An empty code returns 10501, and codes altered in host or form return 10512.
        assertEquals(10501, untie("").resultCode)
        assertEquals(10512, untie(code.replace(server.url, "https://example.com")).resultCode)
        assertEquals(10512, untie(code.replace("\\", "?")).resultCode)
        STShield.clearCert(host)
        // After the cache is cleared, the same code moves the certificate.
        assertEquals(1, untie(code).resultCode)
        STShield.clearCert(host)
        // A code works only once; using it again returns 211 and caches nothing.
        assertEquals(211, untie(code).resultCode)
        assertFalse(STShield.isLocalCertExist(host))
    }

    @Test
    fun untieOfAnIdentityHeldElsewhereAsksFirst() {
        applyPersonal()
        // The value after qcid= in the QR URL, handed straight to CertApplyManager.preprocess.
        val qcid = qr().qrCode.substringAfter("qcid=")
        // A new device id while the identity still has a certificate elsewhere makes preprocess
        // ask with a dialog.
        assertTrue(File(host.filesDir, "DeviceId").delete())
        // refused with the button, then dismissed with back
        for (answer in listOf<(AlertDialog) -> Unit>({ it.getButton(DialogInterface.BUTTON_NEGATIVE).performClick() }, { it.cancel() })) {
            var result: ApplyCertResult? = null
            CertApplyManager.preprocess(host, qcid) { result = it }
            // The answer is given only to a dialog that is showing; the drive ends when preprocess
            // reports.
            Device.drive { (ShadowAlertDialog.getLatestAlertDialog() as AlertDialog?)?.takeIf { it.isShowing }?.let(answer); result != null }
            assertEquals(10514, result!!.resultCode)
        }
    }
}
