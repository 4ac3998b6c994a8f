/*
 * Runs a face liveness check built on FaceLivenessActivity and returns either the best captured
 * image or a failure message to the screen that started it. setFaceConfig initialises
 * FaceSDKManager with the cached licence and picks three random actions before super.onCreate
 * runs. Camera permission is requested on create and on each new intent; a denial re-enters
 * requestPermissions with the dialog flag set, which either asks again or ends the flow.
 * onLivenessCompletion funnels each successful or timed-out check into success or error, which set
 * the bestImage or resultMsg extras read by PersonalFaceActivity.onActivityResult.
 */
package com.ixnetia.sts.view

import android.Manifest
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.view.Window
import android.view.WindowManager
import cn.unitid.liveness.FaceLivenessActivity
import cn.unitid.liveness.FaceSDKManager
import cn.unitid.liveness.FaceStatusEnum
import cn.unitid.liveness.LivenessTypeEnum
import com.ixnetia.sts.util.StsCacheUtil
import java.util.Random

class PersonalFaceResultActivity : FaceLivenessActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        // Configuration happens before super.onCreate, so the SDK already holds the licence and
        // action list when the base activity starts.
        setFaceConfig()

        // requestWindowFeature must be called before any content is added, which is why it also
        // comes ahead of super.onCreate.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        window.setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN
        )
        requestPermissions(false)
        super.onCreate(savedInstanceState)
        // Set after super.onCreate and again in onNewIntent, so this base-class view is hidden on
        // every start.
        mImageLayout.visibility = View.GONE
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        requestPermissions(false)
        mImageLayout.visibility = View.GONE
    }

    override fun onLivenessCompletion(status: FaceStatusEnum, message: String, base64ImageMap: HashMap<String, String>?) {
        super.onLivenessCompletion(status, message, base64ImageMap)

        // Success needs all three: OK status, the base class's mIsCompletion flag and a non-null
        // image map; any other status that is not one of the timeouts is ignored here.
        if (status == FaceStatusEnum.OK && mIsCompletion && base64ImageMap != null) {
            stopPreview()
            try {
                // Only the bestImage0 entry is sent back; a missing entry is treated as a failure,
                // and any exception becomes an error result carrying its message.
                val bestImage = base64ImageMap["bestImage0"]
                if (bestImage != null) {
                    success(bestImage)
                } else {
                    error("活体检测失败，图片解析错误")
                }
            } catch (e: Exception) {
                e.printStackTrace()
                error("活体检测失败 Exception e：" + e.message)
            }
        } else if (status == FaceStatusEnum.Error_DetectTimeout ||
            status == FaceStatusEnum.Error_LivenessTimeout ||
            status == FaceStatusEnum.Error_Timeout
        ) {
            error("活体检测超时")
        }
    }

    /**
     * Reads the licence ID and file name from StsCacheUtil and initialises the SDK singleton
     * before building the action list.
     */
    private fun setFaceConfig() {
        val licenseID = StsCacheUtil.getFaceLicenseID(this)
        val licenseFileName = StsCacheUtil.getFaceLicenseFileName(this)
        FaceSDKManager.getInstance().initialize(this, licenseID, licenseFileName)

        val livenessList = ArrayList<LivenessTypeEnum>()
        val allActions = ArrayList<LivenessTypeEnum>()
        allActions.add(LivenessTypeEnum.Eye)
        allActions.add(LivenessTypeEnum.Mouth)
        allActions.add(LivenessTypeEnum.HeadUp)
        allActions.add(LivenessTypeEnum.HeadDown)
        allActions.add(LivenessTypeEnum.HeadLeft)
        allActions.add(LivenessTypeEnum.HeadRight)
        allActions.add(LivenessTypeEnum.HeadLeftOrRight)

        //随机选取3个不重复的活体动作
        val pickedIndexes = ArrayList<Int>()
        // Picks 3 distinct actions from the 7 in allActions; rejection sampling terminates because
        // count is below the list size.
        val count = 3
        while (pickedIndexes.size != count) {
            val r = Random()
            // Bound 7 must match the size of allActions, otherwise indexes go out of range or
            // actions are never picked.
            val index = r.nextInt(7)
            if (!pickedIndexes.contains(index)) {
                pickedIndexes.add(index)
                // Actions are added in pick order; for example, indexes 4, 0, 2 give HeadLeft,
                // Eye, HeadUp.
                livenessList.add(allActions[index])
            }
        }
        // The config object is taken from the singleton, changed in place and then set back on it.
        val faceConfig = FaceSDKManager.getInstance().faceConfig
        //设置活体动作，顺序可以自定义
        faceConfig.livenessTypeList = livenessList
        //模糊度
        faceConfig.blurnessValue = 0.5f
        //光照
        faceConfig.brightnessValue = 40f
        //裁剪人脸大小
        faceConfig.cropFaceValue = 400
        //人脸yaw,pitch,roll角度
        faceConfig.headPitchValue = 10
        faceConfig.headRollValue = 10
        faceConfig.headYawValue = 10
        //人脸最小检测值
        faceConfig.minFaceSize = 200
        //是否是人脸
        faceConfig.notFaceValue = 0.6f
        //遮挡范围
        faceConfig.occlusionValue = 0.5f
        //是否进行质量检测
        faceConfig.isCheckFaceQuality = true
        //设置SDK初始化的线程数
        faceConfig.faceDecodeNumberOfThreads = 2
        //设置配置信息
        FaceSDKManager.getInstance().faceConfig = faceConfig
    }

    /**
     * Any single denial among the returned results triggers requestPermissions(true); an empty
     * result array leaves isAllGranted true and does nothing.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        var isAllGranted = true
        for (i in permissions.indices) {
            if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                isAllGranted = false
            }
        }
        if (!isAllGranted) {
            requestPermissions(true)
        }
    }

    /**
     * Reports a cancel with a message, so PersonalFaceActivity shows it instead of returning
     * silently.
     */
    override fun onBackPressed() {
        val intent = Intent()
        intent.putExtra("resultMsg", "用户取消")
        this.setResult(RESULT_CANCELED, intent)
        finish()
    }

    /**
     * Both helpers set the result before finish, so PersonalFaceActivity receives it in
     * onActivityResult.
     */
    private fun error(msg: String) {
        val intent = Intent()
        intent.putExtra("resultMsg", msg)
        this.setResult(RESULT_CANCELED, intent)
        finish()
    }

    private fun success(bestImage: String) {
        val intent = Intent()
        intent.putExtra("bestImage", bestImage)
        this.setResult(RESULT_OK, intent)
        finish()
    }

    /**
     * Below Android M nothing is done. With isShowDialog false, the camera is requested whenever
     * it is not granted; with it true and no rationale to show, the camera is listed as denied
     * instead of being requested.
     */
    private fun requestPermissions(isShowDialog: Boolean) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val deniedNames = StringBuilder()
            val permissions = ArrayList<String>()
            if (this.checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                if (isShowDialog && !this.shouldShowRequestPermissionRationale(Manifest.permission.CAMERA)) {
                    deniedNames.append("相机")
                    deniedNames.append("、")
                } else {
                    permissions.add(Manifest.permission.CAMERA)
                }
            }
            if (permissions.size != 0) {
                // The answer comes back through onRequestPermissionsResult.
                this.requestPermissions(permissions.toTypedArray(), 0)
            } else if (!TextUtils.isEmpty(deniedNames.toString())) {
                // substring drops the trailing separator: one entry plus its separator has length
                // 3, so substring(0, 2) keeps just the name.
                val msg = "您已禁止" + deniedNames.substring(0, deniedNames.length - 1) + "权限，请在权限设置里开启权限"
                // Not cancelable, so the only way out is the button, which ends the activity
                // through error.
                val alertDialog = AlertDialog.Builder(this)
                    .setMessage(msg)
                    .setCancelable(false)
                    .setNegativeButton("确定") { _, _ -> error("开启摄像头失败，权限被禁止") }
                    .create()
                alertDialog.show()
            }
        }
    }

}
