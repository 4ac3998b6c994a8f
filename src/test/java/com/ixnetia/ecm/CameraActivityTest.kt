/*
 * Exercises the two photo screens against a Robolectric camera "0" that has two stream sizes and a
 * sensor orientation of 90. JpegSurfaceImage gives each captured image one plane over a small
 * JPEG, and StillSession records the still request instead of capturing. A typical test opens a
 * screen, hands its TextureView a surface, waits for the capture session, presses the shutter and
 * posts a frame to the screen's ImageReader. It then expects App.imageBase64 to hold the JPEG in
 * Base64 and the screen to finish with RESULT_OK; other tests cover orientation, disconnection, a
 * failed session and a missing permission.
 */
package com.ixnetia.ecm

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.SurfaceTexture
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CaptureRequest
import android.hardware.camera2.impl.CameraCaptureSessionImpl
import android.media.Image
import android.media.ImageReader
import android.os.Handler
import android.os.Looper
import android.util.Base64
import android.util.Size
import android.view.Surface
import android.view.TextureView
import android.widget.ImageView
import androidx.test.platform.app.InstrumentationRegistry
import com.ixnetia.Device
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowCameraCaptureSessionImpl
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.ShadowCameraDeviceImpl
import org.robolectric.shadows.ShadowDisplay
import org.robolectric.shadows.ShadowImageReader
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.StreamConfigurationMapBuilder
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer

/** The photo screens: camera "0" on the TextureView, a still on the shutter, the JPEG back through App. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [CameraActivityTest.JpegSurfaceImage::class, CameraActivityTest.StillSession::class])
class CameraActivityTest {
    /** The camera's still: Robolectric leaves an image's planes native, so this gives one plane over [jpeg]. */
    @Implements(className = "android.media.ImageReader\$SurfaceImage", isInAndroidSdk = false)
    class JpegSurfaceImage : ShadowImageReader.ShadowSurfaceImage() {
        /**
         * The real Image being shadowed; the plane is built for it.
         */
        @RealObject
        lateinit var image: Image

        @Implementation
        protected fun nativeCreatePlanes(numPlanes: Int, hardwareBufferFormat: Int, usage: Long): Array<Any> {
            // SurfacePlane is a hidden inner class, so it is found and constructed by reflection,
            // with the image as its outer instance, two int arguments of 0 and a buffer wrapping
            // the JPEG bytes.
            val planeClass = Class.forName("android.media.ImageReader\$SurfaceImage\$SurfacePlane")
            val plane = planeClass.getDeclaredConstructor(image.javaClass, Int::class.java, Int::class.java, ByteBuffer::class.java)
                .apply { isAccessible = true }.newInstance(image, 0, 0, ByteBuffer.wrap(jpeg))
            // The array must have the plane class as its component type, so it is created with
            // Array.newInstance and then filled.
            @Suppress("UNCHECKED_CAST")
            return (java.lang.reflect.Array.newInstance(planeClass, 1) as Array<Any>).also { it[0] = plane }
        }
    }

    /** The session keeps the last still request it was given; it has no captures in flight to abort. */
    @Implements(className = "android.hardware.camera2.impl.CameraCaptureSessionImpl", isInAndroidSdk = false)
    class StillSession : ShadowCameraCaptureSessionImpl() {
        @Implementation
        protected fun abortCaptures() {}

        @Implementation
        override fun capture(request: CaptureRequest, callback: CameraCaptureSession.CaptureCallback?, handler: Handler?): Int {
            // Only the request is kept, for the orientation test; no frame is produced here, so
            // tests post one to the reader themselves.
            still = request
            return 1
        }
    }

    /** A camera that cannot configure the session it is asked for. */
    @Implements(className = "android.hardware.camera2.impl.CameraDeviceImpl", isInAndroidSdk = false)
    class UnconfigurableCamera : ShadowCameraDeviceImpl() {
        @Implementation
        override fun createCaptureSession(outputs: MutableList<Surface>, callback: CameraCaptureSession.StateCallback, handler: Handler) {
            // Posts onConfigureFailed on the caller's handler, so the failure arrives later
            // through the looper; the session passed is a bare shadow instance.
            handler.post { callback.onConfigureFailed(Shadow.newInstanceOf(CameraCaptureSessionImpl::class.java)) }
        }
    }

    companion object {
        /**
         * Rebuilt in every setUp; read by the plane shadow whenever an image is created.
         */
        lateinit var jpeg: ByteArray
        /**
         * Overwritten by each capture; the orientation test clears it before each screen.
         */
        var still: CaptureRequest? = null
    }

    @Before
    fun setUp() {
        // Activity.getDisplay() needs an activity context
        System.setProperty("robolectric.createActivityContexts", "true")
        // Camera "0" offers 640x480 and 1920x1080 outputs and reports sensor orientation 90; it is
        // registered before any screen opens.
        val chars = ShadowCameraCharacteristics.newCameraCharacteristics()
        shadowOf(chars).set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, StreamConfigurationMapBuilder.newBuilder()
            .addOutputSize(Size(640, 480)).addOutputSize(Size(1920, 1080)).build())
        shadowOf(chars).set(CameraCharacteristics.SENSOR_ORIENTATION, 90)
        shadowOf(Device.app.getSystemService(Context.CAMERA_SERVICE) as CameraManager).addCamera("0", chars)
        val out = ByteArrayOutputStream()
        // An 8x8 bitmap compressed at quality 90 gives real JPEG bytes for the captured image.
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out)
        jpeg = out.toByteArray()
    }

    @After
    fun tearDown() {
        // Cleared so the activity-context setting does not reach other test classes running in the
        // same JVM.
        System.clearProperty("robolectric.createActivityContexts")
    }

    /**
     * Reads a private field of the screen by name, so renaming captureSession or imageReader
     * breaks these tests.
     */
    private fun field(activity: Activity, name: String): Any? =
        activity.javaClass.getDeclaredField(name).apply { isAccessible = true }.get(activity)

    /** Builds the screen and gives its TextureView a surface, as the display system does. */
    private fun <T : Activity> open(type: Class<T>): T {
        val activity = Robolectric.buildActivity(type).setup().get()
        val view = activity.findViewById<TextureView>(R.id.texture_view)
        val surface = SurfaceTexture(0)
        view.setSurfaceTexture(surface)
        // The listener is called by hand at 1080x1920, so the screen starts its camera as if the
        // view had just received its surface.
        view.surfaceTextureListener!!.onSurfaceTextureAvailable(surface, 1080, 1920)
        return activity
    }

    /** Runs the main looper until [done], as the camera's own thread answers meanwhile. */
    private fun until(what: String, done: () -> Boolean) {
        // Ten-second limit; each pass idles the main looper, then sleeps 5 ms so the camera thread
        // can post its answers.
        val end = System.currentTimeMillis() + 10_000
        while (!done()) {
            shadowOf(Looper.getMainLooper()).idle()
            check(System.currentTimeMillis() < end) { what }
            Thread.sleep(5)
        }
    }

    /** Opens the screen with the camera allowed and waits for the preview session. */
    private fun <T : Activity> preview(type: Class<T>): T {
        Device.grantPermissions()
        val activity = open(type)
        // A non-null captureSession marks the preview as running.
        until("no capture session") { field(activity, "captureSession") != null }
        return activity
    }

    /** Opens the screen, presses the shutter [shots] times and writes a still for each press. */
    private fun takePhoto(type: Class<out Activity>, shots: Int = 1) {
        // Cleared so the assertion below can only pass on a fresh result.
        App.imageBase64 = ""
        val activity = preview(type)
        repeat(shots) {
            activity.findViewById<ImageView>(R.id.btn_take_picture).performClick()
            val reader = field(activity, "imageReader") as ImageReader
            // Locking and posting an empty canvas on the reader's surface queues a frame, which
            // the reader turns into an image whose plane is the JPEG.
            reader.surface.unlockCanvasAndPost(reader.surface.lockCanvas(null))
        }
        // Runs the image-available handling and whatever the screen posts after it.
        shadowOf(Looper.getMainLooper()).idle()
        // Compared against the NO_WRAP encoding, so the screen's value must be one line of Base64
        // with no line breaks.
        assertEquals(Base64.encodeToString(jpeg, Base64.NO_WRAP), App.imageBase64)
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun cameraActivityReturnsTheStill() = takePhoto(CameraActivity::class.java)

    @Test
    fun camera2ActivityReturnsTheStill() = takePhoto(Camera2Activity::class.java)

    /**
     * Two presses and two frames must still leave a single result equal to the JPEG, with
     * RESULT_OK.
     */
    @Test
    fun aSecondPressBeforeTheScreenClosesStillReturnsTheStill() = takePhoto(CameraActivity::class.java, 2)

    @Test
    fun theStillIsTurnedUprightForTheSensorAndTheScreen() {
        // With the display at 270 and the sensor at 90, the expected JPEG_ORIENTATION is 180,
        // which is (90 − 270) mod 360; still is cleared per screen so each checks its own request.
        shadowOf(ShadowDisplay.getDefaultDisplay()).setRotation(Surface.ROTATION_270)
        for (type in listOf(CameraActivity::class.java, Camera2Activity::class.java)) {
            still = null
            takePhoto(type)
            assertEquals(180, still!!.get(CaptureRequest.JPEG_ORIENTATION))
        }
    }

    @Test
    fun leavingAfterTheCameraDisconnectedClosesNothingTwice() {
        for (type in listOf(CameraActivity::class.java, Camera2Activity::class.java)) {
            val activity = preview(type)
            // Disconnects the camera, then idles so the screens handle the disconnect before the
            // pause.
            shadowOf(Device.app.getSystemService(Context.CAMERA_SERVICE) as CameraManager).triggerDisconnect()
            shadowOf(Looper.getMainLooper()).idle()
            // Pausing after the disconnect must end with captureSession null and without an error
            // from closing something twice.
            InstrumentationRegistry.getInstrumentation().callActivityOnPause(activity)
            assertEquals(null, field(activity, "captureSession"))
        }
    }

    @Test
    @Config(shadows = [UnconfigurableCamera::class])
    fun aSessionThatCannotBeConfiguredEndsWithAnError() {
        Device.grantPermissions()
        val activity = open(CameraActivity::class.java)
        // The failure arrives through the handler, so the looper runs until the screen finishes.
        until("the screen stays open") { activity.isFinishing }
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).resultCode)
        // The cancel result carries the error text in its errMsg extra.
        assertEquals("开启摄像头失败", shadowOf(activity).resultIntent.getStringExtra("errMsg"))
    }

    @Test
    fun withoutCameraPermissionItAsksAndStaysOpen() {
        // No grantPermissions call here, so the screen meets a missing camera permission: it shows
        // a toast and does not finish.
        val activity = open(Camera2Activity::class.java)
        assertEquals("请允许应用获取相机权限", ShadowToast.getTextOfLatestToast())
        assertFalse(activity.isFinishing)
    }
}
