/*
 * Runs face liveness detection on top of the liveness SDK's activity and sends the best captured
 * image to the face verification service. Before the base onCreate, setFaceConfig sets up the SDK
 * and the camera permission is checked. onLivenessCompletion then either uploads the image through
 * success or fails through error. Every outcome, including going back, a timeout, a denied
 * permission or the server's answer, goes to the static callback in the companion object, after
 * which the activity finishes.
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

import cn.unitid.liveness.FaceConfig
import cn.unitid.liveness.FaceLivenessActivity
import cn.unitid.liveness.FaceSDKManager
import cn.unitid.liveness.FaceStatusEnum
import cn.unitid.liveness.LivenessTypeEnum

import com.ixnetia.sts.StsCodeTable
import com.ixnetia.sts.api.CertApi
import com.ixnetia.sts.models.CommonResult
import com.ixnetia.sts.util.StsBaseUtil
import com.ixnetia.sts.util.StsCacheUtil
import com.ixnetia.sts.util.StsConTable
import com.ixnetia.sts.util.StsLoadingDialogUtil

import java.util.ArrayList
import java.util.HashMap

class StsFaceAuthActivity: FaceLivenessActivity() {

    companion object {
        /**
         * Static, so it is shared by every instance and stays set after an activity finishes; if
         * it is null, results are dropped and the screen still closes.
         */
        var callback: ((CommonResult) -> Unit)? = null
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // The SDK is initialized and configured before super.onCreate, so the base activity starts
        // with these settings.
        setFaceConfig()
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN)
        requestPermissions(false)
        super.onCreate(savedInstanceState)
        mImageLayout.visibility = View.GONE
    }

    override fun onDestroy() {
        super.onDestroy()
        // Closes a loading dialog left open by success() if the activity ends while the verify
        // request is still running.
        StsLoadingDialogUtil.dismissDialog()
    }

    override fun onBackPressed() {
        // Going back reports rtnCode_failure with the user-cancel message; there is no separate
        // cancel code here.
        callback?.invoke(CommonResult(StsCodeTable.rtnCode_failure, "用户取消"))
        finish()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        requestPermissions(false)
        mImageLayout.visibility = View.GONE
    }

    override fun onLivenessCompletion(status: FaceStatusEnum, message: String, base64ImageMap: HashMap<String, String>?) {
        super.onLivenessCompletion(status, message, base64ImageMap)
        // The upload starts only when the status is OK, the inherited completion flag is set and
        // an image map was given; other non-timeout statuses are ignored here.
        if (status == FaceStatusEnum.OK && mIsCompletion && base64ImageMap != null) {
            stopPreview()
            try {
                // Only the "bestImage0" entry is used; if it is missing, error reports an image
                // parse failure.
                val bestImg = base64ImageMap["bestImage0"]
                if (bestImg != null) {
                    success(bestImg)
                } else {
                    error("活体检测失败，图片解析错误")
                }
            } catch (e: Exception) {
                e.printStackTrace()
                error("活体检测失败 Exception e：" + e.message)
            }
        } else if (status == FaceStatusEnum.Error_DetectTimeout || status == FaceStatusEnum.Error_LivenessTimeout || status == FaceStatusEnum.Error_Timeout) {
            error("活体检测超时")
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        // An empty grantResults array leaves isAllGranted true, so nothing is asked again in that
        // case.
        var isAllGranted = true
        for (grantResult in grantResults) {
            if (grantResult != PackageManager.PERMISSION_GRANTED) {
                isAllGranted = false
            }
        }
        if (!isAllGranted) {
            // After a denial, passing true lets requestPermissions tell a permanent denial apart
            // from one that can still be asked for.
            requestPermissions(true)
        }
    }

    private fun requestPermissions(isShowDialog: Boolean) {
        // Below API 23 permissions are granted at install, so nothing is checked or asked.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val deniedNames = StringBuilder()
            val permissions = ArrayList<String>()

            // 相机权限
            if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                // When the system says no rationale is needed after a denial (the user chose not
                // to be asked again), the permission is listed for the dialog instead of being
                // asked for again.
                if (isShowDialog && !shouldShowRequestPermissionRationale(Manifest.permission.CAMERA)) {
                    deniedNames.append("相机").append("、")
                } else {
                    permissions.add(Manifest.permission.CAMERA)
                }
            }

            if (permissions.size != 0) {
                requestPermissions(permissions.toTypedArray(), 0)
            } else if (!TextUtils.isEmpty(deniedNames.toString())) {
                val dialog = AlertDialog.Builder(this)
                    .setMessage(
                        "您已禁止" + deniedNames.substring(0, deniedNames.length - 1) + "权限，请在权限设置里开启权限"
                    )
                    .setCancelable(false)
                    .setNegativeButton("确定") { _, _ ->
                        error("开启摄像头失败，权限被禁止")
                    }
                    .create()
                dialog.show()
            }
        }
    }

    private fun error(msg: String) {
        callback?.invoke(CommonResult(StsCodeTable.rtnCode_failure, msg))
        // Reports the failure, then finishes, so each error path closes the screen.
        finish()
    }

    private fun success(bestImage: String) {
        val paramsMap: HashMap<String, String> = HashMap()
        paramsMap["app_key"] = StsCacheUtil.getAppKey(this)
        paramsMap["secret_key"] = StsCacheUtil.getSecretKey(this)
        paramsMap["unique_id"] = StsCacheUtil.getUniqueId(this)
        paramsMap["best_image"] = bestImage
        paramsMap["version"] = StsConTable.sdk_version
        paramsMap["phone_info"] = StsBaseUtil.getDeviceIdentification(this)
        paramsMap["equipment_type"] = "android"
        paramsMap["nonce"] = StsBaseUtil.getRandomNumber()
        paramsMap["time"] = System.currentTimeMillis().toString()
        StsLoadingDialogUtil.showDialog(this)
        // The server's CommonResult is passed to the callback unchanged, success or failure, and
        // the screen then closes.
        CertApi.requestFaceVerify(this, paramsMap) { commonResult ->
            StsLoadingDialogUtil.dismissDialog()
            callback?.invoke(commonResult)
            finish()
        }
    }

    private fun setFaceConfig() {
        val licenseID: String = StsCacheUtil.getFaceLicenseID(this)
        val licenseName: String = StsCacheUtil.getFaceLicenseFileName(this)
        // The license ID and file name come from the cache and are passed as-is to the SDK's
        // initialize.
        FaceSDKManager.getInstance().initialize(this, licenseID, licenseName)

        val livenessTypeList: MutableList<LivenessTypeEnum> = ArrayList()
        // Only the Eye liveness action is put in the list; random order is also enabled below.
        livenessTypeList.add(LivenessTypeEnum.Eye)

        val config: FaceConfig = FaceSDKManager.getInstance().faceConfig
        config.setLivenessTypeList(livenessTypeList)
        config.setLivenessRandom(true)
        config.setBlurnessValue(0.5f)
        config.setBrightnessValue(40f)
        config.setCropFaceValue(400)
        config.setHeadPitchValue(10)
        config.setHeadRollValue(10)
        config.setHeadYawValue(10)
        config.setMinFaceSize(200)
        config.setNotFaceValue(0.6f)
        config.setOcclusionValue(0.5f)
        config.setCheckFaceQuality(true)
        config.setFaceDecodeNumberOfThreads(2)
        // The changed config is written back to the SDK explicitly after all the thresholds are
        // set.
        FaceSDKManager.getInstance().faceConfig = config
    }

}
