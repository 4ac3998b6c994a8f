/*
 * Drives the SDK's PIN screens to test resetting the PIN for personal, company and VH
 * certificates, and modifying it. The server is put into pin mode in init. resetMode picks how a
 * reset is confirmed: the personal success test leaves it unset, 101 adds a review that the test
 * approves on the server, and 102 adds an SMS code. The reset or modify callback fills the shared
 * result. onPinScreens types the old PIN on the apply screen and the new PIN on the reset screen.
 * Each successful reset ends by checking the cached MD5 of the new PIN, and that signing accepts
 * the new PIN and refuses the old one.
 */
package com.ixnetia.sts

import android.app.Activity
import android.view.View
import android.widget.EditText
import com.ixnetia.Device
import com.ixnetia.sts.api.ApplyStatusCallback
import com.ixnetia.sts.api.ResetApplyCallback
import com.ixnetia.sts.api.ResultListener
import com.ixnetia.sts.api.ReviewStatusCallback
import com.ixnetia.sts.models.ApplyCertResult
import com.ixnetia.sts.models.CertSignResult
import com.ixnetia.sts.models.CommonResult
import com.ixnetia.sts.util.StsBaseUtil
import com.ixnetia.sts.util.StsCacheUtil
import com.ixnetia.sts.view.StsInputPinActivity
import com.ixnetia.sts.view.StsModifyPinActivity
import com.ixnetia.sts.view.StsResetApplyActivity
import com.ixnetia.sts.view.StsResetPinActivity
import com.ixnetia.sts.view.custom.StsKeyboardView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** Resetting the PIN (the three reset modes across personal, company and VH) and modifying it. */
@RunWith(RobolectricTestRunner::class)
class PinResetTest : ServerTestBase() {
    private val old = "123456"
    private val new = "246810"
    /**
     * Stays null while a refused flow is still on screen.
     */
    private var result: CommonResult? = null

    init {
        // Runs before every test, since JUnit creates a new instance for each one.
        server.config().pin()
    }

    private fun tap(a: Activity, id: Int) = a.findViewById<View>(id).performClick()
    /**
     * Characters as Any, the form Device.press accepts alongside integer key codes such as -35.
     */
    private fun keys(pin: String) = pin.toList().toTypedArray<Any>()
    /**
     * Six presses of -35, used to empty a field before it is typed again.
     */
    private val clear = Array<Any>(6) { -35 }

    /** Selects the field, then presses keys on the screen's shuffled keyboard. */
    private fun type(a: Activity, field: Int, vararg keys: Any) {
        // Tapping the field first directs the keyboard into it.
        tap(a, field)
        Device.press(a.findViewById<StsKeyboardView>(R.id.keyboard_view), *keys)
    }

    /** The PIN screens (set and reset): the PIN twice, then OK. */
    private fun setPin(a: Activity, pin: String, ok: Int) {
        type(a, R.id.et_psw_first, *keys(pin))
        type(a, R.id.et_psw_second, *keys(pin))
        tap(a, ok)
    }

    private fun onPinScreens(a: Activity) {
        // StsInputPinActivity shows during apply and gets the old PIN; StsResetPinActivity shows
        // during reset and gets the new one.
        if (a is StsInputPinActivity) setPin(a, old, R.id.btn_input_pin_ok)
        if (a is StsResetPinActivity) setPin(a, new, R.id.btn_reset_pin_ok)
    }

    private fun applied(r: ApplyCertResult) {
        assertEquals(r.resultMsg, 1, r.resultCode)
        // The cache holds getMd5Str of the PIN, not the digits.
        assertEquals(StsBaseUtil.getMd5Str(old), StsCacheUtil.getPIN(host))
    }

    /**
     * Looks at the latest reset screen rather than the top activity, so another screen on top
     * doesn't hide it.
     */
    private fun visible(id: Int) =
        Device.activities.lastOrNull { it is StsResetApplyActivity }?.findViewById<View>(id)?.visibility == View.VISIBLE

    /** Taps "apply" on the reset screen and drives until the panel [id] shows. */
    private fun resetUntil(id: Int, start: ((CommonResult) -> Unit) -> Unit): StsResetApplyActivity {
        start { result = it }
        // The apply button is tapped at launch, and the drive ends when the panel id becomes
        // visible.
        Device.drive(onLaunch = { if (it is StsResetApplyActivity) tap(it, R.id.btn_make_sure_and_apply) }) { visible(id) }
        return Device.top(StsResetApplyActivity::class.java)
    }

    /** Signs with the PIN flag on, typing [pin] on the keyboard dialog. */
    private fun signWith(pin: String): CertSignResult {
        var signed: CertSignResult? = null
        var typed = false
        STShield.certSign(host, "合同", STShield.DATA_FORMAT_P1, STShield.DATA_TYPE_ORIGINAL, "pn") { signed = it }
        Device.drive {
            val keyboard = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.findViewById<StsKeyboardView>(R.id.keyboard_view_sign)
            // typed stops the PIN being pressed again while the dialog stays open across passes.
            if (!typed && keyboard != null) { typed = true; Device.press(keyboard, *keys(pin)) }
            signed != null
        }
        return signed!!
    }

    private fun assertNewPinSigns() {
        assertEquals(1, result!!.resultCode)
        assertEquals(StsBaseUtil.getMd5Str(new), StsCacheUtil.getPIN(host))
        val signed = signWith(new)
        assertEquals(signed.resultMsg, 1, signed.resultCode)
        assertTrue(signed.signData.isNotEmpty())
        // The old PIN is now refused with 10302.
        assertEquals(10302, signWith(old).resultCode)
    }

    @Test
    fun resetPersonalPinAtOnce() {
        applied(Device.await { STShield.applyPersonalCertWithPIN(host, old, false, user(), it) })
        // Without a resetMode, confirming on the reset screen is followed directly by the PIN
        // screens, all handled by onLaunch.
        result = Device.await(onLaunch = { a ->
            if (a is StsResetApplyActivity) tap(a, R.id.btn_make_sure_and_apply)
            onPinScreens(a)
        }) { STShield.resetPersonalPIN(host, user(), it) }
        assertNewPinSigns()
    }

    @Test
    fun resetCompanyPinAfterReview() {
        server.config().resetMode = 101
        // The company apply also asks for a PIN on a screen, which onPinScreens answers.
        applied(Device.await(onLaunch = ::onPinScreens) { STShield.applyCompanyCert(host, company(), it) })
        val screen = resetUntil(R.id.rl_refresh) { STShield.resetCompanyPIN(host, company(), it) }
        // Before approval, refresh only toasts that review is pending and the refresh panel stays.
        tap(screen, R.id.btn_refresh_reset_status)
        Device.drive { ShadowToast.getTextOfLatestToast() == "正在审核，请等待" }
        assertTrue(visible(R.id.rl_refresh))
        assertTrue(server.approveReset(StsCacheUtil.getUniqueId(host), true))
        tap(screen, R.id.btn_refresh_reset_status)
        // After approval, refresh leads to the reset PIN screen; the drive ends when result
        // arrives.
        Device.drive(onLaunch = ::onPinScreens) { result != null }
        assertNewPinSigns()
    }

    @Test
    fun resetVhPinWithSmsCode() {
        server.config().resetMode = 102
        // certS is the phone number the reset screen prefills and the code is sent to.
        val info = vh().apply { certS = "13700000000" }
        applied(Device.await(onLaunch = ::onPinScreens) { STShield.applyVHCert(host, info, it) })
        val screen = resetUntil(R.id.rl_valid_code) { STShield.resetVHPIN(host, info, it) }
        assertEquals("13700000000", screen.findViewById<EditText>(R.id.et_phone_num).text.toString())
        // "3" is the type under which the server stored the reset code.
        screen.findViewById<EditText>(R.id.et_valid_code).setText(server.lastSmsCode("13700000000", "3"))
        tap(screen, R.id.btn_valid_code_ok)
        Device.drive(onLaunch = ::onPinScreens) { result != null }
        assertNewPinSigns()
    }

    @Test
    fun unknownResetStatusIsReported() {
        // Each callback gets a reply lambda that records the code; status 104 in the failure body
        // must be reported as 10201.
        for (reply in listOf<((Int, String) -> Unit) -> ResultListener>({ ResetApplyCallback(host, it) }, { ReviewStatusCallback(host, it) }, { ApplyStatusCallback(host, it) })) {
            var code = 0
            reply { c, _ -> code = c }.onFailure("""{"rtnCode":1,"status":"104"}""")
            assertEquals(10201, code)
        }
    }

    @Test
    fun resetRefusesOtherHolderWrongCodeAndDifferentPins() {
        server.config().resetMode = 102
        applied(Device.await { STShield.applyPersonalCertWithPIN(host, old, false, user(), it) })
        // A different name is refused with a toast and the apply panel stays visible.
        STShield.resetPersonalPIN(host, user().apply { userName = "赵六" }) { result = it }
        Device.drive(onLaunch = { if (it is StsResetApplyActivity) tap(it, R.id.btn_make_sure_and_apply) }) {
            ShadowToast.getTextOfLatestToast() == "身份信息与证书持有人不符"
        }
        var screen = Device.top(StsResetApplyActivity::class.java)
        assertTrue(visible(R.id.rl_apply))
        // Leaves this screen before starting a new reset for the real holder.
        screen.onBackPressed()

        screen = resetUntil(R.id.rl_valid_code) { STShield.resetPersonalPIN(host, user(), it) }
        val code = server.lastSmsCode("13800000000", "3")!!
        // Picks a code that differs from the real one whatever that is.
        screen.findViewById<EditText>(R.id.et_valid_code).setText(if (code == "000000") "111111" else "000000")
        tap(screen, R.id.btn_valid_code_ok)
        Device.drive { ShadowToast.getTextOfLatestToast() == "验证码错误" }
        assertTrue(visible(R.id.rl_valid_code))

        screen.findViewById<EditText>(R.id.et_valid_code).setText(code)
        tap(screen, R.id.btn_valid_code_ok)
        // With the right code, the reset PIN screen opens.
        Device.drive { Device.activities.any { it is StsResetPinActivity } }
        val pinScreen = Device.top(StsResetPinActivity::class.java)
        type(pinScreen, R.id.et_psw_first, *keys(new))
        // The two entries differ, so the screen stays open, no result is delivered, and the old
        // PIN's MD5 stays cached.
        type(pinScreen, R.id.et_psw_second, *keys("246811"))
        tap(pinScreen, R.id.btn_reset_pin_ok)
        assertEquals("两次输入不一致", ShadowToast.getTextOfLatestToast())
        assertFalse(pinScreen.isFinishing)
        assertNull(result)
        assertEquals(StsBaseUtil.getMd5Str(old), StsCacheUtil.getPIN(host))
    }

    @Test
    fun modifyPinStoresTheNewPin() {
        applied(Device.await { STShield.applyPersonalCertWithPIN(host, old, false, user(), it) })
        // Modify has its own screen: the old PIN, then the new PIN twice, filled as soon as it
        // opens.
        result = Device.await(onLaunch = { a ->
            if (a is StsModifyPinActivity) {
                type(a, R.id.et_psw_old, *keys(old))
                type(a, R.id.et_psw_new1, *keys(new))
                type(a, R.id.et_psw_new2, *keys(new))
                tap(a, R.id.btn_modify_pin_ok)
            }
        }) { STShield.modifyPIN(host, it) }
        assertEquals(1, result!!.resultCode)
        assertEquals(StsBaseUtil.getMd5Str(new), StsCacheUtil.getPIN(host))
    }

    @Test
    fun modifyPinRefusesWrongOldPinAndDifferentNewOnes() {
        applied(Device.await { STShield.applyPersonalCertWithPIN(host, old, false, user(), it) })
        STShield.modifyPIN(host) { result = it }
        Device.drive { Device.activities.any { it is StsModifyPinActivity } }
        val screen = Device.top(StsModifyPinActivity::class.java)
        // A wrong old PIN is refused before anything is stored.
        type(screen, R.id.et_psw_old, *keys("654321"))
        type(screen, R.id.et_psw_new1, *keys(new))
        type(screen, R.id.et_psw_new2, *keys(new))
        tap(screen, R.id.btn_modify_pin_ok)
        assertEquals("旧密码错误", ShadowToast.getTextOfLatestToast())

        // Each field is emptied before retyping; the first new-PIN field keeps its value, so only
        // the second differs.
        type(screen, R.id.et_psw_old, *clear, *keys(old))
        type(screen, R.id.et_psw_new2, *clear, *keys("246811"))
        tap(screen, R.id.btn_modify_pin_ok)
        assertEquals("两次输入的新密码不一致", ShadowToast.getTextOfLatestToast())
        assertFalse(screen.isFinishing)
        assertNull(result)
        assertEquals(StsBaseUtil.getMd5Str(old), StsCacheUtil.getPIN(host))
    }
}
