/*
 * Covers signature images: setting and getting a Base64 PNG on the test server, and the
 * drawing-board activity that turns touch strokes into an image. Board tests pass draw as
 * Device.await's onLaunch hook, so each StsSignatureActivity that opens gets a stroke and a tap on
 * complete. Other tests start the board, wait in Device.drive until it appears among
 * Device.activities, and work it by hand. stored() reads the server's image back; the tests expect
 * code 100 from it when nothing is stored.
 */
package com.ixnetia.sts

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Looper
import android.os.SystemClock
import android.util.Base64
import android.view.MotionEvent
import android.view.View
import com.ixnetia.Device
import com.ixnetia.sts.models.SignImgResult
import com.ixnetia.sts.models.StsSignImgSetting
import com.ixnetia.sts.view.StsSignatureActivity
import com.ixnetia.sts.view.custom.StsSignView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast
import java.awt.image.BufferedImage
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import javax.imageio.ImageIO

/** Signature images: stored on the server as base64, or drawn on the SDK's drawing board. */
@RunWith(RobolectricTestRunner::class)
class SignImageTest : ServerTestBase() {

    private fun png(): String {
        // A 120×60 white PNG encoded as Base64 without line breaks, so it can be compared as an
        // exact string with what the server returns.
        val bitmap = Bitmap.createBitmap(120, 60, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.WHITE) }
        val out = ByteArrayOutputStream()
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)
        return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP)
    }

    private fun stored(): SignImgResult = Device.await { STShield.getSignImgFromService(host, it) }

    /** A stroke across the pad, as a finger draws it. */
    private fun stroke(board: StsSignatureActivity) {
        val pad = board.findViewById<StsSignView>(R.id.mySignView)
        // All four events share one down time and event time; y = x / 2 + 20, so the stroke runs
        // diagonally from (40, 40) to (140, 90).
        val t = SystemClock.uptimeMillis()
        listOf(MotionEvent.ACTION_DOWN to 40f, MotionEvent.ACTION_MOVE to 90f, MotionEvent.ACTION_MOVE to 140f, MotionEvent.ACTION_UP to 140f)
            .forEach { (action, x) -> pad.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, x / 2 + 20, 0)) }
    }

    private fun tap(board: Activity, id: Int) {
        board.findViewById<View>(id).performClick()
        // Idling the main looper runs the work the click posted, such as showing a toast or
        // finishing the board.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Draws a stroke and taps "complete" on each drawing board that opens. */
    private val draw: (Activity) -> Unit = { if (it is StsSignatureActivity) { stroke(it); tap(it, R.id.signature_complete) } }

    /** The image a PNG Base64 holds, read as the JDK reads it (null: not an image). */
    private fun decode(base64: String): BufferedImage? = ImageIO.read(ByteArrayInputStream(Base64.decode(base64, Base64.DEFAULT)))

    /** Compares images without printing them. */
    private fun assertSameImage(expected: String, actual: String) = assertTrue("images differ", expected.isNotEmpty() && expected == actual)

    @Test
    fun setAndGetTheStoredImage() {
        val image = png()
        val set: SignImgResult = Device.await { STShield.setSignImgBase64Str(host, image, it) }
        assertEquals(set.resultMsg, 1, set.resultCode)
        val got = stored()
        assertEquals(got.resultMsg, 1, got.resultCode)
        assertSameImage(image, got.signImg)
    }

    @Test
    fun serverRefusals() {
        // Nothing is stored before or after the refused set: the set is expected to give 210 for
        // bytes that are not an image, and each read gives 100.
        assertEquals(100, stored().resultCode)
        val set: SignImgResult = Device.await { STShield.setSignImgBase64Str(host, Base64.encodeToString("no image".toByteArray(), Base64.NO_WRAP), it) }
        assertEquals(210, set.resultCode)
        assertEquals(100, stored().resultCode)
    }

    @Test
    fun drawingBoardReturnsTheDrawnImage() {
        val drawn: SignImgResult = Device.await(onLaunch = draw) { STShield.getSignImgWithDrawingBoard(host, null, it) }
        assertEquals(drawn.resultMsg, 1, drawn.resultCode)
        assertTrue(decode(drawn.signImg)!!.width > 0)
        // getSignImgWithDrawingBoard hands back the drawing but stores nothing, so the server
        // still answers 100.
        assertEquals(100, stored().resultCode)
    }

    @Test
    fun drawingBoardStoresTheDrawnImage() {
        // The setting's standard size is the size expected for the output image, 300×150 here.
        val setting = StsSignImgSetting().apply { standardWidth = 300; standardHeight = 150 }
        val drawn: SignImgResult = Device.await(onLaunch = draw) { STShield.setSignImgWithDrawingBoard(host, setting, it) }
        assertEquals(drawn.resultMsg, 1, drawn.resultCode)
        val image = decode(drawn.signImg)!!
        assertEquals(300 to 150, image.width to image.height)
        assertSameImage(drawn.signImg, stored().signImg)
    }

    @Test
    fun getOrSetOpensTheBoardOnlyWhenNoImageIsStored() {
        var boards = 0
        // Counts boards before passing the activity on to draw; the second call finds the stored
        // image, so the count must stay at 1.
        val count: (Activity) -> Unit = { if (it is StsSignatureActivity) boards++; draw(it) }
        val first: SignImgResult = Device.await(onLaunch = count) { STShield.getSignImgAndSetItIfNotExist(host, null, it) }
        assertEquals(first.resultMsg, 1, first.resultCode)
        assertEquals(1, boards)
        assertSameImage(first.signImg, stored().signImg)

        val second: SignImgResult = Device.await(onLaunch = count) { STShield.getSignImgAndSetItIfNotExist(host, null, it) }
        assertEquals(1, second.resultCode)
        assertSameImage(first.signImg, second.signImg)
        assertEquals(1, boards)
    }

    /**
     * NATIVE graphics mode makes Bitmap drawing produce real pixels, which the colour checks below
     * read.
     */
    @Test @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun opaqueColoursReachTheImage() {
        val setting = StsSignImgSetting(1, 10f, Color.WHITE, Color.RED)
        val drawn: SignImgResult = Device.await(onLaunch = draw) { STShield.getSignImgWithDrawingBoard(host, setting, it) }
        val image = decode(drawn.signImg)!!
        // getRGB returns ARGB ints in the same layout as Android's Color constants, so opaque
        // WHITE and RED compare directly.
        assertEquals(Color.WHITE, image.getRGB(0, 0))
        assertTrue((0 until image.width).any { x -> (0 until image.height).any { y -> image.getRGB(x, y) == Color.RED } })
    }

    @Test @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun cropTwiceGivesTheSameImage() {
        // The callback is empty because this test reads the pad directly and never needs the
        // result.
        STShield.getSignImgWithDrawingBoard(host, null) { }
        Device.drive { Device.activities.any { it is StsSignatureActivity } }
        val board = Device.top(StsSignatureActivity::class.java)
        stroke(board)
        val pad = board.findViewById<StsSignView>(R.id.mySignView)
        // Two crops at the same size must match pixel for pixel, so the first crop must not change
        // what the second one reads.
        assertTrue(pad.getCropBitmap(300, 150)!!.sameAs(pad.getCropBitmap(300, 150)))
    }

    @Test
    fun padWithoutLayoutClearsAndHasNothingToCrop() {
        // A pad built in code that is never measured or laid out; clear must not throw, and there
        // is nothing for getCropBitmap to return.
        val pad = StsSignView(host)
        pad.clear()
        assertNull(pad.getCropBitmap(300, 150))
    }

    @Test
    fun emptyBoardIsRefusedAndCancelEndsIt() {
        var result: SignImgResult? = null
        STShield.setSignImgWithDrawingBoard(host, null) { result = it }
        Device.drive { Device.activities.any { it is StsSignatureActivity } }
        val board = Device.top(StsSignatureActivity::class.java)

        // Complete on an empty pad shows a toast and keeps the board open; a stroke followed by
        // clear leaves it empty again, so the second complete is refused the same way.
        tap(board, R.id.signature_complete)
        assertEquals("请签名", ShadowToast.getTextOfLatestToast())
        // Resetting means the second assertion reads a new toast instead of the first one.
        ShadowToast.reset()
        stroke(board)
        tap(board, R.id.signature_clear)
        tap(board, R.id.signature_complete)
        assertEquals("请签名", ShadowToast.getTextOfLatestToast())
        assertNull(result)
        assertFalse(board.isFinishing)

        // Cancel ends the board with 10306, and nothing is stored on the server.
        tap(board, R.id.signature_cancel)
        Device.drive { result != null }
        assertEquals(10306, result!!.resultCode)
        assertEquals(100, stored().resultCode)
    }
}
