/*
 * Applies for personal, company and VH certificates through STShield and checks the results
 * against the server's records. Each test sets up server state through server.config(), runs an
 * STShield call with Device.await or Device.drive until its callback delivers, and compares the
 * ApplyCertResult with two things: the certificate the server holds for the device's unique id and
 * the one stored locally. PIN entry and confirmation popups are answered by clicking views and
 * pressing keys on the custom keyboard, as a user would.
 */
package com.ixnetia.sts

import android.app.AlertDialog
import android.content.DialogInterface
import android.os.Parcel
import android.view.View
import certserver.CertStatus
import com.ixnetia.Device
import com.ixnetia.sts.models.ApplyCertResult
import com.ixnetia.sts.models.StsCertInfo
import com.ixnetia.sts.models.StsUserInfo_Hospital
import com.ixnetia.sts.util.StsBaseUtil
import com.ixnetia.sts.util.StsCacheUtil
import com.ixnetia.sts.view.StsInputPinActivity
import com.ixnetia.sts.view.custom.StsKeyboardView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowAlertDialog
import java.io.File

/** Applying for personal, company and VH certificates through STShield against the certificate server stand-in. */
@RunWith(RobolectricTestRunner::class)
class CertApplyTest : ServerTestBase() {

    /** The certificate of [result] is stored on the device and is the one the server issued to it; gives its subject. */
    private fun assertIssued(result: ApplyCertResult, category: String): StsCertInfo.SubjectDNBean {
        // The message comes first, so a failure shows resultMsg; the tests treat 1 as success.
        assertEquals(result.resultMsg, 1, result.resultCode)
        assertTrue(STShield.isLocalCertExist(host))
        // The server keeps certificates by the unique id cached on the host.
        val held = server.cert(StsCacheUtil.getUniqueId(host))!!
        assertEquals(category, held.category)
        assertEquals(CertStatus.ACTIVE, held.status)
        // cert turns the base64 strings in the result into certificates comparable with the
        // server's.
        assertEquals(held.signCert, cert(result.signCert))
        assertEquals(held.encCert, cert(result.enCert))
        val local = STShield.getLocalCert(host, STShield.CERT_TYPE_SIGNCERT)
        assertEquals(result.signCert, local.signCert)
        // BigInteger.toString(16) gives lower-case hex with no leading zeros, so both sides are
        // upper-cased before comparing.
        assertEquals(held.signCert.serialNumber.toString(16).uppercase(), local.stsCertInfo!!.certSN.uppercase())
        return local.stsCertInfo!!.subjectDN
    }

    /** Sets [pin] twice on the PIN screen as a user does, then confirms. */
    private fun setPin(screen: StsInputPinActivity, pin: String) {
        // Each field is clicked first so the key presses go to it, and both fields receive the
        // same PIN.
        for (field in intArrayOf(R.id.et_psw_first, R.id.et_psw_second)) {
            screen.findViewById<View>(field).performClick()
            // The PIN string is split into characters and spread as varargs.
            Device.press(screen.findViewById<StsKeyboardView>(R.id.keyboard_view), *pin.toList().toTypedArray())
        }
        screen.findViewById<View>(R.id.btn_input_pin_ok).performClick()
    }

    /** Applies for the personal certificate and answers the confirmation popup with [button]. */
    private fun applyAnsweringPopup(button: Int): ApplyCertResult {
        var result: ApplyCertResult? = null
        STShield.applyPersonalCert(host, user()) { result = it }
        // Each pass clicks the given button on the newest alert dialog while it is showing, then
        // reports whether the callback has delivered.
        Device.drive {
            (ShadowAlertDialog.getLatestAlertDialog() as AlertDialog?)?.takeIf { it.isShowing }?.getButton(button)?.performClick()
            result != null
        }
        return result!!
    }

    @Test
    fun personalWithPinStoresItsMd5() {
        server.config().pin()
        val result: ApplyCertResult = Device.await { STShield.applyPersonalCertWithPIN(host, "246810", false, user(), it) }
        val dn = assertIssued(result, "USER")
        assertEquals("张三", dn.CN)
        assertEquals("11010519491231002X", dn.GIVENNAME)
        assertEquals("13800000000", dn.ST)
        // Only the MD5 of the PIN is cached, not the PIN itself.
        assertEquals(StsBaseUtil.getMd5Str("246810"), StsCacheUtil.getPIN(host))

        // Applying again returns the certificate held and keeps its PIN.
        val again: ApplyCertResult = Device.await { STShield.applyPersonalCertWithPIN(host, "135790", false, user(), it) }
        // A second application with a different PIN returns 10503 and the same signing
        // certificate, and the cached PIN is unchanged.
        assertEquals(10503, again.resultCode)
        assertEquals(result.signCert, again.signCert)
        assertEquals(StsBaseUtil.getMd5Str("246810"), StsCacheUtil.getPIN(host))
    }

    @Test
    fun personalSetsPinOnTheScreen() {
        server.config().pin()
        var screen: StsInputPinActivity? = null
        val result: ApplyCertResult = Device.await(onLaunch = {
            if (it is StsInputPinActivity) { screen = it; setPin(it, "135790") }
        }) { STShield.applyPersonalCert(host, user(), it) }
        // The PIN screen is launched with certType 10010 in its intent.
        assertEquals(10010, screen!!.intent.getIntExtra("certType", 0))
        assertEquals("张三", assertIssued(result, "USER").CN)
        assertEquals(StsBaseUtil.getMd5Str("135790"), StsCacheUtil.getPIN(host))
    }

    @Test
    fun hospitalUserInfoComesBackFromAParcelAsItself() {
        val parcel = Parcel.obtain()
        // writeParcelable records the class name, so readParcelable must rebuild the subclass,
        // which needs a class loader that can see it.
        parcel.writeParcelable(StsUserInfo_Hospital().apply { jobNum = "J-7"; userName = "张三" }, 0)
        parcel.setDataPosition(0)
        val back: StsUserInfo_Hospital = parcel.readParcelable(javaClass.classLoader)!!
        assertEquals("J-7", back.jobNum)
        assertEquals("张三", back.userName)
    }

    @Test
    fun companyDirect() {
        val result: ApplyCertResult = Device.await { STShield.applyCompanyCert(host, company(), it) }
        val dn = assertIssued(result, "ENT")
        assertEquals("测试科技有限公司", dn.CN)
        assertEquals("91350100M000100Y43", dn.OU)
        assertEquals("李四", dn.GIVENNAME)
        assertEquals("测试科技有限公司", result.stsCompanyInfo!!.companyName)
    }

    @Test
    fun vhDirect() {
        val result: ApplyCertResult = Device.await { STShield.applyVHCert(host, vh(), it) }
        val dn = assertIssued(result, "VH")
        assertEquals("王五", dn.CN)
        assertEquals("测试单位", dn.O)
        assertEquals("王五", result.stsVHInfo!!.userName)
    }

    @Test
    fun refusedApplicationsStoreNothing() {
        // A blacklisted card number is refused with 10102 and a message checked literally.
        server.config().blacklist += user().cardNum
        val black: ApplyCertResult = Device.await { STShield.applyPersonalCert(host, user(), it) }
        assertEquals(10102, black.resultCode)
        assertEquals("用户已被注销，无法申请证书", black.resultMsg)

        server.config().blacklist.clear()
        // A whitelist holding only "nobody" refuses the company with the same code but a different
        // message.
        server.config().whitelist = mutableSetOf("nobody")
        val notWhite: ApplyCertResult = Device.await { STShield.applyCompanyCert(host, company(), it) }
        assertEquals(10102, notWhite.resultCode)
        assertEquals("用户信息不存在，无法申请证书", notWhite.resultMsg)

        server.config().whitelist = null
        // With the whitelist cleared, the PIN "12345a" gives 10515.
        assertEquals(10515, Device.await<ApplyCertResult> { STShield.applyPersonalCertWithPIN(host, "12345a", false, user(), it) }.resultCode)

        // Setting avci, then aeci, to "1" makes VH and then company applications return 10201.
        server.config().avci = "1"
        assertEquals(10201, Device.await<ApplyCertResult> { STShield.applyVHCert(host, vh(), it) }.resultCode)
        server.config().aeci = "1"
        assertEquals(10201, Device.await<ApplyCertResult> { STShield.applyCompanyCert(host, company(), it) }.resultCode)

        server.config().pin()
        // Backing out of the PIN screen gives 10306 and leaves no local certificate.
        val cancelled: ApplyCertResult = Device.await(onLaunch = { if (it is StsInputPinActivity) it.onBackPressed() }) {
            STShield.applyPersonalCert(host, user(), it)
        }
        assertEquals(10306, cancelled.resultCode)
        assertFalse(STShield.isLocalCertExist(host))
    }

    @Test
    fun identityHeldOnAnotherDeviceAsksFirst() {
        applyPersonal()
        val first = StsCacheUtil.getUniqueId(host)
        // The same person on another device: no local certificate and a new device id.
        STShield.clearCert(host)
        assertTrue(File(host.filesDir, "DeviceId").delete())

        // Declining the popup returns 10514, stores nothing and leaves the first certificate
        // active on the server.
        assertEquals(10514, applyAnsweringPopup(DialogInterface.BUTTON_NEGATIVE).resultCode)
        assertFalse(STShield.isLocalCertExist(host))
        assertEquals(CertStatus.ACTIVE, server.cert(first)!!.status)

        // Accepting issues a certificate under the new device id, with different phoneInfo, and
        // revokes the first one.
        assertIssued(applyAnsweringPopup(DialogInterface.BUTTON_POSITIVE), "USER")
        val second = server.cert(StsCacheUtil.getUniqueId(host))!!
        assertNotEquals(first, second.uniqueId)
        assertNotEquals(server.cert(first)!!.phoneInfo, second.phoneInfo)
        assertEquals(CertStatus.REVOKED, server.cert(first)!!.status)
    }
}
