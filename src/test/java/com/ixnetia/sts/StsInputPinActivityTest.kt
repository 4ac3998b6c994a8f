/*
 * Tests StsInputPinActivity, which Robolectric builds with certType 10014 and takes through
 * setup(), so it is created, started, resumed and visible. A new activity is built for each test.
 * Each test taps the two fields, types digits on the keyboard, then taps OK or presses back, and
 * checks the stored PIN, a toast and how the activity finished.
 */
package com.ixnetia.sts

import android.app.Activity
import android.content.Intent
import android.view.KeyEvent
import android.view.View
import com.ixnetia.Device
import com.ixnetia.sts.util.StsBaseUtil
import com.ixnetia.sts.util.StsCacheUtil
import com.ixnetia.sts.view.StsInputPinActivity
import com.ixnetia.sts.view.custom.StsKeyboardView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Setting the PIN twice on the shuffled keyboard, for the certificate download (certType 10014). */
@RunWith(RobolectricTestRunner::class)
class StsInputPinActivityTest {
    private val host = Device.host()
    private val activity: StsInputPinActivity = Robolectric.buildActivity(StsInputPinActivity::class.java,
        Intent(host, StsInputPinActivity::class.java).putExtra("certType", 10014)).setup().get()

    private fun tap(id: Int) = activity.findViewById<View>(id).performClick()

    /** Taps the field, then presses its digits by their (shuffled) labels. */
    private fun type(field: Int, digits: String) {
        // Tapping the field first chooses which field the keyboard types into.
        tap(field)
        // Device.press finds each digit by its label, so the keyboard's shuffled order does not
        // matter.
        Device.press(activity.findViewById<StsKeyboardView>(R.id.keyboard_view), *digits.toList().toTypedArray())
    }

    @Test
    fun matchingEntriesStoreThePinAndReturnOk() {
        type(R.id.et_psw_first, "135790")
        type(R.id.et_psw_second, "135790")
        tap(R.id.btn_input_pin_ok)
        // The stored PIN is the MD5 string from StsBaseUtil, not the digits themselves.
        assertEquals(StsBaseUtil.getMd5Str("135790"), StsCacheUtil.getPIN(activity))
        assertTrue(activity.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
    }

    @Test
    fun differentEntriesAreRefused() {
        type(R.id.et_psw_first, "135790")
        type(R.id.et_psw_second, "135791")
        tap(R.id.btn_input_pin_ok)
        assertEquals("两次输入不一致", ShadowToast.getTextOfLatestToast())
        assertEquals("", StsCacheUtil.getPIN(activity))
        assertFalse(activity.isFinishing)
    }

    @Test
    fun shortEntryIsRefused() {
        // The two five-digit entries match each other but are still refused for their length.
        type(R.id.et_psw_first, "13579")
        type(R.id.et_psw_second, "13579")
        tap(R.id.btn_input_pin_ok)
        assertEquals("请输入6位数字", ShadowToast.getTextOfLatestToast())
        assertEquals("", StsCacheUtil.getPIN(activity))
        assertFalse(activity.isFinishing)
    }

    @Test
    fun backCancels() {
        // Down then up, as a real back key press arrives; the activity is expected to finish with
        // RESULT_CANCELED.
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
        assertTrue(activity.isFinishing)
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).resultCode)
    }
}
