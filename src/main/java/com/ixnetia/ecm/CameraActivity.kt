/*
 * Shows a live camera preview on a TextureView and, when the picture button is tapped, takes one
 * JPEG still, hands it back Base64-encoded through App.imageBase64 and finishes. onResume starts a
 * background handler thread and opens the camera once the texture is available. configurePreview
 * sizes the buffer, sets the view transform and creates the JPEG ImageReader, and the device
 * callback then builds a preview session over both the texture surface and the reader. A still
 * capture targets only the reader, whose listener encodes the image and ends the activity. onPause
 * closes the session, device, reader and surface before stopping the thread, so these fields are
 * rebuilt on every resume.
 */
package com.ixnetia.ecm

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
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
import android.view.Surface
import android.view.TextureView
import android.widget.ImageView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat

import common.app.core.util.PreviewSizeChooser
import common.app.core.util.Logger

/**
 * 摄像头调用
 */
class CameraActivity: AppCompatActivity() {

    //handler 线程
    private var handlerThread: HandlerThread? = null
    /**
     * Created in startBackgroundThread and cleared in stopBackgroundThread. The session callbacks,
     * the repeating preview and still captures all run on it, so it must exist before the camera
     * is opened.
     */
    private var backgroundHandler: Handler? = null

    /**
     * Set only in onConfigured, and cleared by closeCaptureSession or the device error callback.
     * captureStillImage finishes with an error while it is null.
     */
    private var captureSession: CameraCaptureSession? = null
    private var cameraManager:CameraManager? = null
    private var cameraDevice:CameraDevice? = null
    /**
     * Holds at most one JPEG at a time and is sized to previewSize. A capture attempted before
     * configurePreview has created it ends the activity with an error.
     */
    private var imageReader: ImageReader? = null
    private var previewSurface: Surface? = null
    /**
     * The same id is used to read characteristics and to open the device, so both always refer to
     * one camera.
     */
    private var cameraId = "0"
    /**
     * Only a starting value. configurePreview replaces it with a size chosen from the camera's
     * texture output sizes before it is read anywhere else.
     */
    private var previewSize: Size = Size(1080,1920)

    /**
     * Tears down in dependency order: first the session, which streams into the reader and preview
     * surface, then the device, then the reader and surface. Each field is nulled, so a later
     * onResume rebuilds everything and a repeated call does nothing.
     */
    private fun closeCamera(){
        closeCaptureSession()
        cameraDevice?.close()
        cameraDevice = null
        imageReader?.close()
        imageReader = null
        previewSurface?.release()
        previewSurface = null
    }

    private fun closeCaptureSession(){
        // Stop the repeating preview before close so no frames go to surfaces that are being torn
        // down. The reference is cleared, so a closed session is never used again.
        captureSession?.stopRepeating()
        // Discards pending and in-flight captures as fast as possible, so a still request does not
        // keep feeding a reader that is about to close.
        captureSession?.abortCaptures()
        captureSession?.close()
        captureSession = null
    }

    /**
     * Used only when onResume finds the texture not yet available. In that case the camera is
     * opened from onSurfaceTextureAvailable, and the other callbacks do nothing.
     */
    private val textureListener = object: TextureView.SurfaceTextureListener {
        override fun onSurfaceTextureAvailable(surface: SurfaceTexture, width: Int, height: Int) {
            openCamera()
        }

        override fun onSurfaceTextureSizeChanged(surface: SurfaceTexture, width: Int, height: Int) {

        }

        override fun onSurfaceTextureDestroyed(surface: SurfaceTexture): Boolean {
            return true
        }

        override fun onSurfaceTextureUpdated(surface: SurfaceTexture) {

        }
    }

    /**
     * Must run before the device opens, because it sets previewSize, the texture buffer size and
     * the ImageReader that createCameraPreviewSession needs. If the display or stream map is
     * missing, it returns without creating a reader, and the session step later finishes the
     * activity with an error.
     */
    private fun configurePreview(texture: SurfaceTexture,manager: CameraManager){
        val display = this.display
        val characteristics = manager.getCameraCharacteristics(cameraId)
        val streamConfigurationMap:StreamConfigurationMap? = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP)
        if(display == null || streamConfigurationMap == null){
            return
        }

        //计算最佳预览尺寸
        val dm = DisplayMetrics()
        // Real metrics cover the full screen including system bars, and their width and height
        // follow the current rotation.
        display.getRealMetrics(dm)
        val displayRotation = display.rotation
        Logger.logOut(" ")
        //获取手机的高和宽
        val viewWidth = dm.widthPixels
        val viewHeight = dm.heightPixels
        Logger.logOut("viewWidth = $viewWidth；viewHeight = $viewHeight")
        val sizes = streamConfigurationMap.getOutputSizes(texture.javaClass)
        // The chosen size is used for both the texture buffer and the JPEG reader, so the still
        // has the preview's dimensions.
        previewSize = PreviewSizeChooser.choose(sizes,Size(viewWidth,viewHeight))

        val bestWidth = previewSize.width
        val bestHeight = previewSize.height
        Logger.logOut("bestWidth = $bestWidth；bestHeight = $bestHeight")
        texture.setDefaultBufferSize(bestWidth,bestHeight)

        //把拍摄的图像旋转到用户观察到的当前设备方向
        val rotation = displayRotation * 90
        Logger.logOut("mDisplay.rotation = $rotation")
        // Only rotations of 90 and 270 degrees need a transform; 0 and 180 keep the default.
        if(Surface.ROTATION_90 == displayRotation || Surface.ROTATION_270 == displayRotation){
            //获得TextureView中心点坐标
            val centerX = viewWidth.toFloat() / 2f
            val centerY = viewHeight.toFloat() / 2f

            Logger.logOut("centerX = $centerX；centerY = $centerY")
            //计算宽高比，便于后续的缩放
            val ratioWidth = viewHeight.toFloat() / viewWidth.toFloat()
            val ratioHeight = viewWidth.toFloat() / viewHeight.toFloat()

            Logger.logOut("scaleX = $ratioWidth；scaleY = $ratioHeight")
            //在TextureView上缩放
            val matrix = Matrix()
            //缩放
            matrix.postScale(ratioWidth,ratioHeight,centerX,centerY)
            //添加图片的角度 此处和屏幕的容器布局无关
            matrix.postRotate((90 * (displayRotation - 2)).toFloat(),centerX,centerY)
            //必须映射到预览（TextureView）
            findViewById<TextureView>(R.id.texture_view).setTransform(matrix)
        }

        //创建ImageReader用来获取预览图片
        imageReader = ImageReader.newInstance(bestWidth,bestHeight, ImageFormat.JPEG,1)
        // With a null handler, the listener runs on the looper of the thread that registered it.
        // The first image delivered finishes the activity.
        imageReader?.setOnImageAvailableListener({ reader ->
            val image = reader.acquireNextImage()
            val buffer = image.planes[0].buffer
            val bytes = ByteArray(buffer.remaining())
            buffer.get(bytes)
            // The image is closed right after its bytes are copied, since the reader holds only
            // one image at a time.
            image.close()
            val img = Base64.encodeToString(bytes,Base64.NO_WRAP)
            finishWithResult(img,"")
        },null)
    }

    /**
     * Success and failure are told apart only by whether img is empty. A non-empty image goes to
     * App.imageBase64 with RESULT_OK and no extras, while an empty one returns RESULT_CANCELED
     * with errMsg as an Intent extra.
     */
    fun finishWithResult(img:String,errMsg:String){
        if (img.isNotEmpty()){
            App.imageBase64 = img
            setResult(Activity.RESULT_OK)
        }else{
            val intent = Intent()
            intent.apply {
                putExtra("errMsg",errMsg)
            }
            setResult(Activity.RESULT_CANCELED,intent)
        }
        finish()
    }

    private fun openCamera(){
        // Without permission it only shows a toast and returns, which leaves the activity open
        // with no preview.
        if(ContextCompat.checkSelfPermission(this,Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED){
            Toast.makeText(this,"请允许应用获取相机权限",Toast.LENGTH_LONG).show()
            return
        }
        val cameraManager = this.cameraManager
        val texture = findViewById<TextureView>(R.id.texture_view).surfaceTexture
        if (cameraManager == null || texture == null){
            finishWithResult("","系统变量错误")
            return
        }
        configurePreview(texture,cameraManager)
        // With a null handler, the device callbacks arrive on the calling thread's looper.
        // onOpened stores the device before building the session, because
        // createCameraPreviewSession reads it from the field.
        cameraManager.openCamera(cameraId,object:CameraDevice.StateCallback(){
            override fun onOpened(camera: CameraDevice) {
                cameraDevice = camera
                createCameraPreviewSession()
            }

            override fun onDisconnected(camera: CameraDevice) {
                closeCamera()
            }

            override fun onError(camera: CameraDevice, error: Int) {
                // Closing the device closes its session too, so leaving the screen must not use it.
                captureSession = null
                camera.close()
                finishWithResult("","开启摄像头失败")
            }

        },null)
    }

    private fun startBackgroundThread(){
        handlerThread = HandlerThread("Camera2")
        handlerThread?.start()
        // The handler is bound to the new thread's looper, which exists only after start.
        backgroundHandler = Handler(handlerThread!!.looper)
    }

    /**
     * Both the preview surface and the reader surface are listed when the session is created,
     * since a later capture can only target surfaces the session was configured with.
     */
    private fun createCameraPreviewSession(){
        val cameraDevice = this.cameraDevice
        val cameraManager = this.cameraManager
        val texture = findViewById<TextureView>(R.id.texture_view).surfaceTexture
        val imageReader = this.imageReader
        if (cameraDevice == null || cameraManager == null || texture == null || imageReader == null){
            finishWithResult("","系统变量错误")
            return
        }
        val surface = Surface(texture)
        previewSurface = surface
        val requestBuilder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW)
        requestBuilder.addTarget(surface)

        //自动对焦
        requestBuilder.set(CaptureRequest.CONTROL_AF_MODE,CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE)
        //闪光灯
        requestBuilder.set(CaptureRequest.CONTROL_AE_MODE,CaptureRequest.CONTROL_AE_MODE_ON_AUTO_FLASH)

        cameraDevice.createCaptureSession(listOf(surface,imageReader.surface),object:CameraCaptureSession.StateCallback(){
            override fun onConfigureFailed(session: CameraCaptureSession) {
                // Session callbacks arrive on the backgroundHandler thread, so finishing is posted
                // to the UI thread.
                runOnUiThread { finishWithResult("","开启摄像头失败") }
            }

            override fun onConfigured(session: CameraCaptureSession) {
                captureSession = session
                //开启预览
                session.setRepeatingRequest(requestBuilder.build(),null,backgroundHandler)
            }
        },backgroundHandler)
    }

    /**
     * quitSafely still delivers messages that are already due, and join waits for the thread to
     * end, so nothing posted to the handler runs after this returns.
     */
    private fun stopBackgroundThread(){
        handlerThread?.quitSafely()
        handlerThread?.join()
        backgroundHandler = null
        handlerThread = null
    }

    /**
     * 拍照并保持图片
     */
    private fun captureStillImage(){
        val cameraDevice = this.cameraDevice
        val cameraManager = this.cameraManager
        val imageReader = this.imageReader
        val display = this.display
        val captureSession = this.captureSession
        if (cameraDevice == null || cameraManager == null || imageReader == null || display == null || captureSession == null){
            finishWithResult("","系统变量错误")
            return
        }

        // The still goes only to the reader surface, so the preview keeps its repeating request
        // and the JPEG arrives through the reader listener.
        val requestBuilder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE)
        requestBuilder.addTarget(imageReader.surface)
        requestBuilder.set(CaptureRequest.CONTROL_AF_MODE,CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE)
        //闪光灯
        requestBuilder.set(CaptureRequest.CONTROL_AE_MODE,CaptureRequest.CONTROL_AE_MODE_ON_AUTO_FLASH)
        val rotation = display.rotation
        // JPEG_ORIENTATION is in degrees: the sensor orientation minus the display rotation in
        // degrees (plus it for a front camera), as the display turns against the device.
        val characteristics = cameraManager.getCameraCharacteristics(cameraId)
        val sign = if (characteristics.get(CameraCharacteristics.LENS_FACING) == CameraCharacteristics.LENS_FACING_FRONT) 1 else -1
        // Example: a back camera with sensor orientation 90 gives (90 - 90 + 360) % 360 = 0 at
        // ROTATION_90, and 90 at ROTATION_0. Adding 360 keeps the sum non-negative before the
        // modulo.
        requestBuilder.set(CaptureRequest.JPEG_ORIENTATION,((characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION) ?: 0) + sign * rotation * 90 + 360) % 360)

        captureSession.capture(requestBuilder.build(),null,backgroundHandler)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_camera)
        // Obtained once here. openCamera, configurePreview and both session paths read it from the
        // field.
        cameraManager = (getSystemService(Context.CAMERA_SERVICE) as CameraManager)

        findViewById<ImageView>(R.id.btn_take_picture).setOnClickListener { _ ->
            captureStillImage()
        }
    }

    override fun onPause() {
        // The camera is closed while the background thread is still running, and only then is the
        // thread stopped; onResume reverses this order.
        closeCamera()
        stopBackgroundThread()
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        startBackgroundThread()
        // A texture that survived a pause is already available and gets no new available callback,
        // so the camera is opened directly.
        if (findViewById<TextureView>(R.id.texture_view).isAvailable){
            openCamera()
        }else{
            findViewById<TextureView>(R.id.texture_view).surfaceTextureListener = textureListener
        }
    }
}
