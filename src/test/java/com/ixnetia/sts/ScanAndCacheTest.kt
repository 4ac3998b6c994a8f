/*
 * Tests scan sign, scan login and the private-key cache against the test certificate server. Each
 * STShield call is run to its callback by Device.await or by run below. Scan tests apply for a
 * personal certificate, ask the server for a session and pass its fields to the SDK as
 * StsScanInfo. They then read the server's record of that session to check its status and
 * signature. Cache tests set pkCache on the server config and apply with a PIN before doing
 * anything else. They then work the PIN keyboard and cache-time dialogs the SDK shows by polling
 * the latest dialog that is still showing.
 */
package com.ixnetia.sts

import android.app.Dialog
import android.util.Base64
import android.view.View
import android.widget.TextView
import certserver.ScanSession
import com.ixnetia.Device
import com.ixnetia.sts.models.ApplyCertResult
import com.ixnetia.sts.models.CertSignResult
import com.ixnetia.sts.models.CommonResult
import com.ixnetia.sts.models.PKCacheResult
import com.ixnetia.sts.models.StsScanInfo
import com.ixnetia.sts.view.custom.StsKeyboardView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import java.security.Signature

/** Scan sign and scan login with sessions the server issued; the private-key cache that spares the PIN. */
@RunWith(RobolectricTestRunner::class)
class ScanAndCacheTest : ServerTestBase() {

    /**
     * Copies the server session's fields one to one into the SDK's scan model, so a test can
     * change a single field with copy.
     */
    private fun info(s: ScanSession) = StsScanInfo(s.url, s.qcid, s.type, s.flag, s.pn, s.ut)

    /**
     * Device.await hands the callback to STShield and returns what it receives; scanLogin below
     * differs only in the STShield method called.
     */
    private fun scanSign(info: StsScanInfo): CommonResult = Device.await { STShield.scanSign(host, info, it) }

    private fun scanLogin(info: StsScanInfo): CommonResult = Device.await { STShield.scanLogin(host, info, it) }

    /** Scans a session of [type] and checks the server holds the holder's signature over its challenge. */
    private fun scan(type: String, job: (StsScanInfo) -> CommonResult) {
        // The holder certificate is parsed before scanning so the server's stored signCert can
        // later be compared as an X509 object rather than as a Base64 string.
        val holder = cert(applyPersonal().signCert)
        val session = server.createScanSession(type, "pn-1")
        val r = job(info(session))
        assertEquals(r.resultMsg, 1, r.resultCode)
        // The !! requires the server to hold a record for this qcid; a missing record fails here
        // with an exception instead of an assertion message.
        val done = server.scanResult(session.qcid)!!
        assertEquals("DONE", done.status)
        assertEquals(holder, cert(done.signCert))
        // The signature must verify over the challenge's UTF-8 bytes with the holder's public key,
        // which ties the server's record to the locally held private key.
        val verifier = Signature.getInstance("SHA256withRSA")
        verifier.initVerify(holder)
        verifier.update(done.challenge.toByteArray())
        assertTrue(verifier.verify(Base64.decode(done.signData, Base64.DEFAULT)))
    }

    @Test
    fun scanSign() = scan("sign", ::scanSign)

    @Test
    fun scanLogin() = scan("login", ::scanLogin)

    @Test
    fun scanDataIsChecked() {
        // The sign and login sessions are never scanned with unaltered data, so both must still be
        // PENDING at the end; each altered request has to be refused without completing them.
        applyPersonal()
        val sign = server.createScanSession("sign", "pn-1")
        val login = server.createScanSession("login", "pn-1")
        // A session whose base URL points to another host, a URL that only carries the real one as
        // a query parameter, and a URL whose server prefix gains a trailing '0' are each expected
        // to give 10512.
        assertEquals(10512, scanSign(info(server.createScanSession("sign", "pn-1", baseUrl = "http://127.0.0.2:1"))).resultCode)
        assertEquals(10512, scanLogin(info(login).copy(url = "http://127.0.0.2:1/go?to=" + login.url)).resultCode)
        assertEquals(10512, scanLogin(info(login).copy(url = login.url.replace(server.url, server.url + "0"))).resultCode)
        assertEquals(10512, scanSign(info(sign).copy(url = "http://127.0.0.2:1/go?to=" + sign.url)).resultCode)
        // An empty ut or an empty qcid is expected to give 10501 instead.
        assertEquals(10501, scanSign(info(sign).copy(ut = "")).resultCode)
        assertEquals(10501, scanLogin(info(login).copy(qcid = "")).resultCode)
        assertEquals("PENDING", server.scanResult(sign.qcid)!!.status)
        assertEquals("PENDING", server.scanResult(login.qcid)!!.status)
    }

    // ------------------------------------------------------------------ private-key cache

    private fun applyWithPin() {
        // The "123456" set here is the PIN that run types on the keyboard when pin is true.
        val r: ApplyCertResult = Device.await { STShield.applyPersonalCertWithPIN(host, "123456", false, user(), it) }
        assertEquals(r.resultMsg, 1, r.resultCode)
    }

    /**
     * Only a dialog that is still showing counts, so a keyboard or cache dialog that was already
     * dismissed is not worked a second time.
     */
    private fun shown(): Dialog? = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }

    /**
     * Runs [start] to its callback: the PIN keyboard, if it shows, is typed when [pin], else cancelled;
     * [pk] works the cache dialog if it shows. Gives the result and whether the PIN was asked.
     */
    private fun <T> run(pin: Boolean, pk: (Dialog) -> Unit = { tap(it, R.id.tv_dialog_cancel) }, start: ((T) -> Unit) -> Unit): Pair<T, Boolean> {
        var result: T? = null
        var asked = false
        // start only registers the callback; result is checked inside the step given to
        // Device.drive, which returns true once the callback has set it.
        start { result = it }
        Device.drive {
            shown()?.findViewById<StsKeyboardView>(R.id.keyboard_view_sign)?.let {
                asked = true
                // With pin, the six digits are pressed by their labels; otherwise the single code
                // -33 is pressed, which StsKeyboardDialogTest.cancelCloses expects to end the
                // dialog with 10303.
                Device.press(it, *(if (pin) "123456".toList() else listOf(-33)).toTypedArray())
            }
            // The cache dialog is recognised by its tv_dialog_ok view; both checks run on every
            // pass, so the keyboard and the cache dialog can appear in either order.
            shown()?.takeIf { it.findViewById<View>(R.id.tv_dialog_ok) != null }?.let(pk)
            result != null
        }
        // asked records whether the keyboard was ever found, which is how the tests tell a cached
        // key apart from a PIN prompt.
        return result!! to asked
    }

    /**
     * Signs fixed text as P1 over original data under "pn-1", the same pn the cache is set for.
     */
    private fun sign(pin: Boolean): Pair<CertSignResult, Boolean> =
        run(pin) { STShield.certSign(host, "合同", STShield.DATA_FORMAT_P1, STShield.DATA_TYPE_ORIGINAL, "pn-1", it) }

    /** setPKCacheTime: [act] works the cache dialog. */
    private fun setCache(act: (Dialog) -> Unit): PKCacheResult = run<PKCacheResult>(false, act) { STShield.setPKCacheTime(host, "pn-1", it) }.first

    private fun tap(dialog: Dialog, id: Int) = dialog.findViewById<View>(id).performClick()

    /**
     * Reads the hours exactly as the dialog displays them in tv_time.
     */
    private fun hours(dialog: Dialog) = dialog.findViewById<TextView>(R.id.tv_time).text.toString()

    @Test
    fun pkCacheSparesThePinUntilCleared() {
        // The server's default of 2 hours is what the dialog shows first, and one tap on iv_add
        // raises it to 3.
        server.config().pin().pkCache(2)
        applyWithPin()
        val cache = setCache {
            assertEquals("2", hours(it))
            tap(it, R.id.iv_add)
            assertEquals("3", hours(it))
            tap(it, R.id.tv_dialog_ok)
        }
        assertEquals(cache.resultMsg, 1, cache.resultCode)
        assertNotEquals("", cache.token)

        // With the cache set, signing skips the keyboard and returns the same token that the cache
        // call issued.
        val (cached, askedCached) = sign(pin = false)
        assertEquals(cached.resultMsg, 1, cached.resultCode)
        assertEquals(false, askedCached)
        assertEquals(cache.token, cached.token)

        // Clearing gives an empty token, and the next sign must ask for the PIN and carry no
        // token.
        val cleared: PKCacheResult = Device.await { STShield.clearPKCacheTime(host, "pn-1", it) }
        assertEquals(cleared.resultMsg, 1, cleared.resultCode)
        assertEquals("", cleared.token)

        val (signed, asked) = sign(pin = true)
        assertEquals(signed.resultMsg, 1, signed.resultCode)
        assertEquals(true, asked)
        assertEquals("", signed.token)
    }

    @Test
    fun pkCacheDialogBoundsAndCancel() {
        server.config().pin().pkCache(2)
        applyWithPin()
        val cancelled = setCache {
            // tv_max then iv_add stays at 24, and tv_min then iv_subtract stays at 0, so add and
            // subtract are held within 0 to 24.
            tap(it, R.id.tv_max); tap(it, R.id.iv_add)
            assertEquals("24", hours(it))
            tap(it, R.id.tv_min); tap(it, R.id.iv_subtract)
            assertEquals("0", hours(it))
            tap(it, R.id.tv_dialog_cancel)
        }
        // Cancelling the cache dialog gives 10306 and sets no cache, so the next sign shows the
        // keyboard, which run cancels with -33 for 10303.
        assertEquals(10306, cancelled.resultCode)
        val (refused, asked) = sign(pin = false)
        assertEquals(true, asked)
        assertEquals(10303, refused.resultCode)
    }

    @Test
    fun scanSignWithUtSetsTheCache() {
        server.config().pin().pkCache(2)
        applyWithPin()
        // The first scan with ut "1" asks for the PIN, and tapping OK on the cache dialog sets the
        // cache; the second scan is then expected to need no PIN.
        for (pinAsked in listOf(true, false)) {
            val session = server.createScanSession("sign", "pn-1", ut = "1")
            val (r, asked) = run<CommonResult>(pin = true, pk = { tap(it, R.id.tv_dialog_ok) }) { STShield.scanSign(host, info(session), it) }
            assertEquals(r.resultMsg, 1, r.resultCode)
            assertEquals(pinAsked, asked)
            assertEquals("DONE", server.scanResult(session.qcid)!!.status)
        }
    }
}
