/*
 * A camera2 capture screen. onResume starts a background handler thread and opens camera "0" once
 * the TextureView's surface exists. configurePreview picks a preview size, sizes the surface
 * buffer and creates a one-image JPEG ImageReader. onOpened then builds a repeating preview
 * session over both the preview surface and that reader. The button sends one still capture into
 * the reader, and its listener Base64-encodes the JPEG and ends through finishWithImage, which
 * stores the image in App.imageBase64 or returns an errMsg extra. onPause releases session,
 * device, reader and surface, then stops the thread.
 */
package com.ixnetia.ecm

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.ImageFormat
import android.graphics.Matrix
import android.graphics.SurfaceTexture
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CaptureRequest
import android.hardware.camera2.params.StreamConfigurationMap
import android.media.ImageReader
import android.os.Bundle
import android.os.Handler
import android.os.HandlerThread
import android.util.Base64
import android.util.DisplayMetrics
import android.util.Size
import android.view.Display
import android.view.Surface
import android.view.TextureView
import android.widget.ImageView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat

import common.app.core.util.Logger
import common.app.core.util.PreviewSizeChooser

import java.nio.ByteBuffer

class Camera2Activity : AppCompatActivity() {
    private var cameraDevice: CameraDevice? = null
    private var captureSession: CameraCaptureSession? = null
    private var cameraManager: CameraManager? = null
    /**
     * This default is kept until configurePreview replaces it. The value sizes both the surface
     * buffer and the ImageReader, so the captured JPEG has the same dimensions as the preview.
     */
    private var previewSize = Size(1080, 1920)
    private var imageReader: ImageReader? = null
    private var previewSurface: Surface? = null
    private var backgroundThread: HandlerThread? = null
    private var backgroundHandler: Handler? = null
    /**
     * The same fixed ID is used to open the camera, to read its characteristics and to work out
     * the still-capture orientation.
     */
    private val cameraId = "0"

    /**
     * The listener is only installed when the texture is not yet available in onResume, and it
     * opens the camera once the surface exists. Size changes are ignored, so the preview size is
     * not recomputed. Returning true from onSurfaceTextureDestroyed lets the TextureView release
     * the SurfaceTexture itself.
     */
    private val textureListener = object : TextureView.SurfaceTextureListener {
        override fun onSurfaceTextureAvailable(surface: SurfaceTexture, width: Int, height: Int) {
            openCamera()
        }

        override fun onSurfaceTextureSizeChanged(
            surface: SurfaceTexture,
            width: Int,
            height: Int
        ) {
        }

        override fun onSurfaceTextureDestroyed(surface: SurfaceTexture): Boolean {
            return true
        }

        override fun onSurfaceTextureUpdated(surface: SurfaceTexture) {}
    }

    /**
     * For JPEG, plane 0 holds the whole compressed file. The bytes are copied out before close()
     * because the buffer is not usable afterwards. With maxImages 1, the image has to be closed
     * before another can be acquired.
     */
    private fun onImageAvailable(reader: ImageReader) {
        reader.acquireNextImage().apply {
            val buffer: ByteBuffer = planes[0].buffer
            val bytes = ByteArray(buffer.remaining())
            buffer.get(bytes)
            close()
            val base64Img = Base64.encodeToString(bytes, Base64.NO_WRAP)
            finishWithImage(base64Img, "")
        }
    }

    /**
     * All fields are set back to null, so a second call does nothing and takePicture's null check
     * fails after a close. The same method runs from onPause and from onDisconnected.
     */
    private fun closeCamera() {
        closeCaptureSession()
        cameraDevice?.close()
        cameraDevice = null
        imageReader?.close()
        imageReader = null
        previewSurface?.release()
        previewSurface = null
    }

    private fun closeCaptureSession() {
        // The session reference is cleared, so a later call never acts on the closed session.
        captureSession?.stopRepeating()
        captureSession?.abortCaptures()
        captureSession?.close()
        captureSession = null
    }

    /**
     * This only has an effect when both the display and the stream map exist. Otherwise
     * imageReader stays null, and createPreviewSession later ends the activity with an error. The
     * target size comes from the real display metrics, and the candidate sizes are those supported
     * for SurfaceTexture output.
     */
    private fun configurePreview(surface: SurfaceTexture, cameraManager: CameraManager) {
        val display = display

        val characteristics = cameraManager.getCameraCharacteristics(cameraId)

        val map: StreamConfigurationMap? =
            characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP)

        if (display != null && map != null) {
            // 获取屏幕实际尺寸
            val displayMetrics = DisplayMetrics()
            display.getRealMetrics(displayMetrics)
            Logger.log(" ")
            val viewWidth = displayMetrics.widthPixels
            val viewHeight = displayMetrics.heightPixels
            Logger.log("viewWidth = $viewWidth；viewHeight = $viewHeight")
            val sizes = map.getOutputSizes(surface.javaClass)
            previewSize = PreviewSizeChooser.choose(sizes, Size(viewWidth, viewHeight))
            Logger.log("bestWidth = ${previewSize.width}；bestHeight = ${previewSize.height}")

            // 设定BufferSize
            surface.setDefaultBufferSize(previewSize.width, previewSize.height)

            // 横屏时，调整预览画面
            Logger.log("mDisplay.rotation = ${display.rotation * 90}")
            // In landscape, x is scaled by h/w and y by w/h around the center, then the view is
            // rotated by 90*(rotation-2): ROTATION_90 gives -90° and ROTATION_270 gives +90°. For
            // example, on a 2400x1080 screen, scaleX is 0.45 and scaleY is about 2.22 around the
            // center (1200, 540).
            if (Surface.ROTATION_90 == display.rotation || Surface.ROTATION_270 == display.rotation) {
                val centerX = viewWidth.toFloat() / 2
                val centerY = viewHeight.toFloat() / 2
                Logger.log("centerX = ${centerX}；centerY = $centerY")

                val scaleX = viewHeight.toFloat() / viewWidth
                val scaleY = viewWidth.toFloat() / viewHeight
                Logger.log("scaleX = ${scaleX}；scaleY = $scaleY")
                val matrix = Matrix()
                matrix.postScale(scaleX, scaleY, centerX, centerY)
                matrix.postRotate(90f * (display.rotation - 2), centerX, centerY)
                findViewById<TextureView>(R.id.texture_view).setTransform(matrix)
            }

            imageReader =
                ImageReader.newInstance(
                    previewSize.width,
                    previewSize.height,
                    ImageFormat.JPEG,
                    1
                )
            // A null handler makes the listener run on the calling thread's looper. That is the
            // main thread here, so finishWithImage runs on the UI thread.
            imageReader?.setOnImageAvailableListener(
                { reader -> onImageAvailable(reader) },
                null
            )
        }
    }

    /**
     * The result depends only on whether img is empty. An empty img always counts as a failure,
     * even when errMsg is also empty.
     */
    fun finishWithImage(img: String, errMsg: String) {
        if (img.isNotEmpty()) {
            // A successful image is stored in App.imageBase64 and is not put in the result intent.
            // Only a failure sends errMsg.
            App.imageBase64 = img
            setResult(RESULT_OK)
        } else {
            val intent = Intent()
            intent.putExtra("errMsg", errMsg)
            setResult(RESULT_CANCELED, intent)
        }
        finish()
    }

    /**
     * If permission is missing, the method only shows a toast. The activity stays open without a
     * camera. configurePreview has to run before openCamera so that imageReader exists when
     * onOpened builds the session. The null handler delivers the device callbacks on the main
     * thread.
     */
    private fun openCamera() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            Toast.makeText(this, "请允许应用获取相机权限", Toast.LENGTH_LONG).show()
            return
        }
        val cameraManager: CameraManager? = cameraManager
        val surfaceTexture: SurfaceTexture? = findViewById<TextureView>(R.id.texture_view).surfaceTexture
        if (cameraManager != null && surfaceTexture != null) {
            configurePreview(surfaceTexture, cameraManager)
            cameraManager.openCamera(cameraId, object : CameraDevice.StateCallback() {
                override fun onOpened(device: CameraDevice) {
                    cameraDevice = device
                    createPreviewSession()
                }

                // This releases everything but does not finish, so the screen stays open without a
                // preview.
                override fun onDisconnected(device: CameraDevice) {
                    closeCamera()
                }

                override fun onError(device: CameraDevice, error: Int) {
                    // Closing the device closes its session too, so leaving the screen must not use it.
                    captureSession = null
                    device.close()
                    finishWithImage("", "开启摄像头失败")
                }
            }, null)
        } else {
            finishWithImage("", "系统变量错误")
        }
    }

    /**
     * This is called on every resume and paired with stopBackgroundThread in onPause. The handler
     * carries the session state callbacks and the capture requests.
     */
    private fun startBackgroundThread() {
        backgroundThread = HandlerThread("Camera2")
        backgroundThread!!.start()
        backgroundHandler = Handler(backgroundThread!!.looper)
    }

    /**
     * The preview request targets only the preview surface. The session also includes the reader's
     * surface so that a later still capture can write to it without reconfiguring. The Surface is
     * kept in a field so that closeCamera can release it.
     */
    private fun createPreviewSession() {
        val device: CameraDevice? = cameraDevice
        val cameraManager: CameraManager? = cameraManager
        val surfaceTexture: SurfaceTexture? = findViewById<TextureView>(R.id.texture_view).surfaceTexture
        val imageReader: ImageReader? = imageReader
        if (device != null && cameraManager != null && surfaceTexture != null && imageReader != null) {
            val previewSurface = Surface(surfaceTexture)
            this.previewSurface = previewSurface
            val captureRequestBuilder =
                device.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW)
            captureRequestBuilder.addTarget(previewSurface)
            captureRequestBuilder.set(
                CaptureRequest.CONTROL_AF_MODE,
                CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE
            )
            captureRequestBuilder.set(
                CaptureRequest.CONTROL_AE_MODE,
                CaptureRequest.CONTROL_AE_MODE_ON_AUTO_FLASH
            )
            device.createCaptureSession(
                mutableListOf(previewSurface, imageReader.surface),
                object : CameraCaptureSession.StateCallback() {
                    override fun onConfigured(session: CameraCaptureSession) {
                        captureSession = session
                        // onConfigured runs on the background thread, and the repeating preview
                        // starts there.
                        session.setRepeatingRequest(
                            captureRequestBuilder.build(),
                            null,
                            backgroundHandler
                        )
                    }

                    // If configuration fails, the activity ends with an error.
                    override fun onConfigureFailed(session: CameraCaptureSession) {
                        // This callback runs on backgroundHandler's thread, so finishing is posted
                        // to the UI thread.
                        runOnUiThread { finishWithImage("", "开启摄像头失败") }
                    }
                },
                backgroundHandler
            )
        } else {
            finishWithImage("", "系统变量错误")
        }
    }

    private fun stopBackgroundThread() {
        backgroundThread?.quitSafely()
        // quitSafely lets already queued messages run, and join waits for the thread to end. In
        // onPause the camera is closed before this call.
        backgroundThread?.join()
        backgroundHandler = null
        backgroundThread = null
    }

    /**
     * All five values must be non-null. A tap before the session is configured therefore ends the
     * activity with "系统变量错误". The still request targets only the reader, so the result arrives
     * through onImageAvailable.
     */
    private fun takePicture() {
        val cameraDevice: CameraDevice? = cameraDevice
        val cameraManager: CameraManager? = cameraManager
        val imageReader: ImageReader? = imageReader
        val display: Display? = display
        val captureSession: CameraCaptureSession? = captureSession
        if (cameraDevice != null && cameraManager != null && imageReader != null && display != null && captureSession != null) {
            val captureRequestBuilder =
                cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE)
            captureRequestBuilder.addTarget(imageReader.surface)
            captureRequestBuilder.set(
                CaptureRequest.CONTROL_AF_MODE,
                CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE
            )
            captureRequestBuilder.set(
                CaptureRequest.CONTROL_AE_MODE,
                CaptureRequest.CONTROL_AE_MODE_ON_AUTO_FLASH
            )
            val rotation = display.rotation
            // JPEG_ORIENTATION is in degrees: the sensor orientation minus the display rotation in
            // degrees (plus it for a front camera), as the display turns against the device.
            val characteristics = cameraManager.getCameraCharacteristics(cameraId)
            val sign = if (characteristics.get(CameraCharacteristics.LENS_FACING) == CameraCharacteristics.LENS_FACING_FRONT) 1 else -1
            // For example, a back camera with sensor 90 at ROTATION_90 gives (90-90+360)%360 = 0.
            // A back camera with sensor 90 at ROTATION_270 gives (90-270+360)%360 = 180. Adding
            // 360 keeps the value non-negative before the modulo.
            captureRequestBuilder.set(CaptureRequest.JPEG_ORIENTATION, ((characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION) ?: 0) + sign * rotation * 90 + 360) % 360)
            captureSession.capture(captureRequestBuilder.build(), null, backgroundHandler)
        } else {
            finishWithImage("", "系统变量错误")
        }
    }

    /**
     * This reapplies the same landscape transform as configurePreview. ROTATION_0 resets it to
     * identity. ROTATION_180 leaves the earlier transform as it was. The preview size is not
     * recomputed.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)

        Logger.log(" ")
        Logger.log("onConfigurationChanged")

        val display = display

        if (display != null) {
            // 获取屏幕实际尺寸
            val displayMetrics = DisplayMetrics()
            display.getRealMetrics(displayMetrics)

            val viewWidth = displayMetrics.widthPixels
            val viewHeight = displayMetrics.heightPixels

            val centerX = viewWidth.toFloat() / 2
            val centerY = viewHeight.toFloat() / 2
            Logger.log("centerX = ${centerX}；centerY = $centerY")

            if (Surface.ROTATION_90 == display.rotation || Surface.ROTATION_270 == display.rotation) {
                val scaleX = viewHeight.toFloat() / viewWidth
                val scaleY = viewWidth.toFloat() / viewHeight
                Logger.log("scaleX = ${scaleX}；scaleY = $scaleY")
                val matrix = Matrix()
                matrix.postScale(scaleX, scaleY, centerX, centerY)
                matrix.postRotate(90f * (display.rotation - 2), centerX, centerY)
                findViewById<TextureView>(R.id.texture_view).setTransform(matrix)
            } else if (display.rotation == Surface.ROTATION_0) {
                findViewById<TextureView>(R.id.texture_view).setTransform(null)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_camera2)

        // cameraManager is set only here, and openCamera and takePicture rely on it being
        // non-null.
        cameraManager = getSystemService(Context.CAMERA_SERVICE) as CameraManager

        findViewById<ImageView>(R.id.btn_take_picture).setOnClickListener { takePicture() }
    }

    override fun onPause() {
        // The camera is released before the thread is stopped, and both happen on every pause so
        // that onResume can open the camera again from scratch.
        closeCamera()
        stopBackgroundThread()
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        // The thread starts first so that backgroundHandler is set by the time onOpened creates
        // the session. An already available texture opens the camera right away; otherwise the
        // listener waits for the surface.
        startBackgroundThread()
        if (findViewById<TextureView>(R.id.texture_view).isAvailable) {
            openCamera()
        } else {
            findViewById<TextureView>(R.id.texture_view).surfaceTextureListener = textureListener
        }
    }
}
