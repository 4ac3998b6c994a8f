/*
 * Tests the signing PIN dialog that StsKeyboardUtil.init shows. open first stores the MD5 of
 * "123456" as the PIN. Keys are pressed on the latest dialog's keyboard, and the callback's
 * CommonResult is kept in result. The tests expect the dialog to act on the sixth digit, closing
 * with 1 on a match and 10302 otherwise, while -33 closes it with 10303.
 */
package com.ixnetia.sts

import com.ixnetia.Device
import com.ixnetia.sts.models.CommonResult
import com.ixnetia.sts.util.StsBaseUtil
import com.ixnetia.sts.util.StsCacheUtil
import com.ixnetia.sts.util.StsKeyboardUtil
import com.ixnetia.sts.view.custom.StsKeyboardView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

/** The PIN dialog used to confirm signing: typed on its shuffled keyboard, checked against the stored MD5. */
@RunWith(RobolectricTestRunner::class)
class StsKeyboardDialogTest {
    private val host = Device.host()
    /**
     * Stays null until the dialog calls back, which is how the tests tell that no decision has
     * been made yet.
     */
    private var result: CommonResult? = null

    private fun open() {
        StsCacheUtil.setPIN(host, StsBaseUtil.getMd5Str("123456"))
        StsKeyboardUtil.init(activity = host, callback = { result = it })
    }

    /** Presses each key as a user does: a digit by its (shuffled) label, or a control code. */
    private fun press(vararg keys: Any) =
        Device.press(ShadowDialog.getLatestDialog().findViewById<StsKeyboardView>(R.id.keyboard_view_sign), *keys)

    @Test
    fun rightPinSucceedsOnTheSixthDigit() {
        open()
        // Five digits are not enough, so no result has arrived yet.
        press('1', '2', '3', '4', '5')
        assertNull(result)
        press('6')
        assertEquals(1, result!!.resultCode)
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
    }

    @Test
    fun wrongPinFails() {
        open()
        press('6', '5', '4', '3', '2', '1')
        assertEquals(10302, result!!.resultCode)
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
    }

    @Test
    fun deleteRemovesTheLastDigit() {
        open()
        // -35 drops the '9', so the six digits that count are 123456 and the PIN matches.
        press('1', '2', '3', '9', -35, '4', '5', '6')
        assertEquals(1, result!!.resultCode)
    }

    @Test
    fun cancelCloses() {
        open()
        press('1', '2', -33)
        assertEquals(10303, result!!.resultCode)
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
    }
}
