/*
 * Checks the storage write permission on Android 6.0 (API 23) and later, reports the outcome
 * through PermissionRouter's callback and finishes. When the permission is missing, a
 * non-cancellable dialog explains why, and its button starts the request. A denied result goes
 * through requestPermissions(true), which either asks again or, once the system will show no
 * rationale, shows a dialog that leads to failure. Below API 23, or when the permission is already
 * granted, success is reported at once.
 */
package com.ixnetia.sts.view

import android.Manifest
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import androidx.annotation.RequiresApi
import com.ixnetia.sts.R
import com.ixnetia.sts.StsCodeTable
import com.ixnetia.sts.apply.PermissionRouter
import com.ixnetia.sts.models.CommonResult

class StsPermissionActivity : StsBaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.sts_activity_permission)

        init()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)

        // Reruns the whole check, so a relaunch either reports success again or shows the
        // explanation dialog again.
        init()
    }

    private fun init() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val needPermission = StringBuilder()
            if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED
            ) {
                needPermission.append("* 读写手机存储（读取和写入本应用的缓存数据）；\n")
            }
            // needPermission is non-empty only when the storage permission is missing.
            if (needPermission.isNotEmpty()) {
                AlertDialog.Builder(this)
                    .setTitle("提示")
                    .setMessage(
                        """
                            此操作需要您开启以下权限：
                            $needPermission
                            拒绝以上权限可能导致部分功能无法使用。本应用承诺不会私自收集您的个人隐私信息，侵害您的权益。
                            """.trimIndent()
                    )
                    .setNegativeButton(
                        "确认"
                    ) { _, _ -> requestPermissions(false) }
                    .setCancelable(false)
                    .create()
                    .show()
            } else {
                success()
            }
        } else {
            success()
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.M)
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        // An empty permissions array, as when the request is interrupted, leaves this flag true
        // and so reports success.
        var allPermissionsGranted = true
        for (i in permissions.indices) {
            if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                allPermissionsGranted = false
                break
            }
        }
        if (!allPermissionsGranted) {
            requestPermissions(true)
        } else success()
    }

    @RequiresApi(api = Build.VERSION_CODES.M)
    fun requestPermissions(deny: Boolean) {
        val needName = StringBuilder()
        val needRequest = ArrayList<String>()
        // With deny set, a false rationale means the user has refused and asked not to be asked
        // again, so the permission is named in the dialog instead of being requested.
        if (deny && !shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            needName.append("读写手机存储").append("、")
        } else {
            needRequest.add(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        }
        // With only one permission checked, exactly one of needRequest and needName is filled.
        if (needRequest.size != 0) {
            requestPermissions(needRequest.toTypedArray(), 0)
        } else {
            //您已禁止xx权限,请在权限设置里开启权限
            AlertDialog.Builder(this)
                .setMessage(
                    "您已禁止"
                            + needName.substring(0, needName.length - 1)
                            + "权限，请在权限设置里开启权限"
                )
                .setCancelable(false)
                .setNegativeButton(
                    "确定"
                ) { _, _ ->

                    failure()
                }.create().show()
        }
    }

    /**
     * success and failure both invoke the callback only if one is registered, and both always
     * finish the activity.
     */
    private fun success() {
        PermissionRouter.getCallback()?.invoke(CommonResult(StsCodeTable.rtnCode_success, "成功"))

        finish()
    }

    private fun failure() {
        PermissionRouter.getCallback()?.invoke(CommonResult(StsCodeTable.rtnCode_failure, "失败"))

        finish()
    }
}
