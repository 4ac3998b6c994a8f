/*
 * Runs a face liveness check on top of FaceLivenessActivity and returns its outcome the same way
 * CameraActivity does: the Base64 image in App.imageBase64 with RESULT_OK, or RESULT_CANCELED with
 * an errMsg extra. onCreate configures FaceSDKManager from the Intent's licence extras before the
 * base activity starts. onLivenessCompletion then either picks the finished image or reports a
 * timeout.
 */
package com.ixnetia.ecm

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.Window
import android.view.WindowManager

import cn.unitid.liveness.FaceLivenessActivity
import cn.unitid.liveness.FaceSDKManager
import cn.unitid.liveness.FaceStatusEnum
import cn.unitid.liveness.LivenessTypeEnum

/**
 * 活体检测回调
 */
class FaceResultActivity: FaceLivenessActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        // If a licence extra is missing, setFaceConfig sets a cancelled result and calls finish,
        // yet onCreate still continues through super.onCreate.
        setFaceConfig()
        // Window features must be requested before any content is set, so these calls come ahead
        // of super.onCreate.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN)
        super.onCreate(savedInstanceState)
        mImageLayout?.visibility = View.GONE
    }

    override fun onLivenessCompletion(status: FaceStatusEnum, message: String, base64ImageMap: HashMap<String, String>?) {
        super.onLivenessCompletion(status, message, base64ImageMap)
        // Statuses other than these and the three timeouts fall through without finishing, so the
        // check keeps running.
        if (status == FaceStatusEnum.OK && mIsCompletion && base64ImageMap != null){
            stopPreview()
            try {
                // Only the image under this key is used. A map without it ends as an error rather
                // than a success.
                val key = "bestImage0"
                val img = base64ImageMap[key]
                if (img != null){
                    success(img)
                }else{
                    error("活体检测失败，图片解析错误")
                }
            }catch (e:Exception){
                e.printStackTrace()
                error("活体检测失败")
            }
        }else if (status ==  FaceStatusEnum.Error_DetectTimeout || status ==  FaceStatusEnum.Error_LivenessTimeout || status ==  FaceStatusEnum.Error_Timeout){
            error("活体检测超时")
        }
    }

    private fun success(imgBase64: String){
        App.imageBase64 = imgBase64
        setResult(Activity.RESULT_OK)
        finish()
    }

    private fun error(errMsg:String){
        val intent = Intent()
        intent.apply {
            putExtra("errMsg",errMsg)
        }
        setResult(Activity.RESULT_CANCELED,intent)
        finish()
    }

    override fun onBackPressed() {
        val intent = Intent()
        intent.apply {
            putExtra("errMsg","用户取消")
        }
        setResult(Activity.RESULT_CANCELED,intent)
        finish()
    }

    /**
     * 活体检测配置
     */
    private fun setFaceConfig() {
        // Both extras are required, and their values are passed unchanged to
        // FaceSDKManager.initialize.
        val license = intent.getStringExtra("licenseID")
        val licenseName = intent.getStringExtra("licenseFileName")
        if (license == null || licenseName == null){
            error("授权为空")
            return
        }

        FaceSDKManager.getInstance().initialize(this,license,licenseName)
        // Only the Eye action is listed, so the check asks for a single action.
        val livenessTypeList:MutableList<LivenessTypeEnum> = ArrayList()
        //活体检测动作
        livenessTypeList.add(LivenessTypeEnum.Eye)
        val faceConfig = FaceSDKManager.getInstance().faceConfig
        //设置活体动作，通过设置活体动作的组数来提高安全系数，比如三组动作，即要求在设置时间内完成三组活体动作
        faceConfig.setLivenessTypeList(livenessTypeList)
        //设置活体动作是否随机
        faceConfig.setLivenessRandom(true)
        // 设置模糊的阀值
        faceConfig.setBlurnessValue(0.5f)
        // 设置光照的阀值
        faceConfig.setBrightnessValue(40f)
        // 设置图片的质量
        faceConfig.setCropFaceValue(400)
        // 设置上下偏移的角度
        faceConfig.setHeadPitchValue(10)
        // 设置头部倾斜的角度
        faceConfig.setHeadRollValue(10)
        // 设置偏左右偏移的角度
        faceConfig.setHeadYawValue(10)
        // 设置最小的人脸的阀值
        faceConfig.setMinFaceSize(200)
        // 设置是否有人脸的阀值
        faceConfig.setNotFaceValue(0.6f)
        // 设置遮挡的阈值
        faceConfig.setOcclusionValue(0.5f)
        // 设置是否进行人脸图片的质量检测
        faceConfig.setCheckFaceQuality(true)
        faceConfig.setFaceDecodeNumberOfThreads(2)
        // The configured object is assigned back to the shared instance once all thresholds are
        // set.
        FaceSDKManager.getInstance().faceConfig = faceConfig
    }
}
