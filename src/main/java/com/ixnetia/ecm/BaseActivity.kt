/*
 * Checks permissions for Flutter-hosted activities. checkStoragePermissions looks at the
 * storage-write, storage-read and camera permissions and calls the subclass's onPermissionsGranted
 * once all three are held. It makes requests with code 0. After any denial,
 * onRequestPermissionsResult runs the check again with showRequest true. On that pass each missing
 * permission is either requested again or named in a blocking dialog.
 */
package com.ixnetia.ecm

import android.Manifest
import android.app.AlertDialog
import android.content.pm.PackageManager
import android.os.Build

import io.flutter.embedding.android.FlutterActivity

abstract class BaseActivity : FlutterActivity() {
    /**
     * When showRequest is true and a missing permission has no rationale to show, it is treated as
     * blocked and its name goes into deniedNames instead of the request list. When showRequest is
     * false, every missing permission is requested.
     */
    fun checkStoragePermissions(showRequest: Boolean) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val deniedNames = StringBuilder()
            val permissionList = ArrayList<String>()

            if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                if (showRequest && !shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    deniedNames.append("修改手机存储数据、")
                } else {
                    permissionList.add(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                }
            }

            if (checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                if (showRequest && !shouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE)) {
                    deniedNames.append("读取手机存储数据、")
                } else {
                    permissionList.add(Manifest.permission.READ_EXTERNAL_STORAGE)
                }
            }

            if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                if (showRequest && !shouldShowRequestPermissionRationale(Manifest.permission.CAMERA)) {
                    deniedNames.append("开启摄像头、")
                } else {
                    permissionList.add(Manifest.permission.CAMERA)
                }
            }

            // The dialog appears only when nothing is left to request. If some permissions are
            // requested in the same pass, deniedNames is dropped. The dialog's button only closes
            // it, so onPermissionsGranted is not reached.
            if (permissionList.isEmpty()) {
                if (deniedNames.toString().isNotEmpty()) {
                    // The substring removes the trailing "、" separator, so "开启摄像头、" becomes
                    // "开启摄像头" in the message.
                    AlertDialog.Builder(this)
                        .setMessage("您已禁止${deniedNames.substring(0, deniedNames.length - 1)}权限，请在权限设置里开启权限")
                        .setCancelable(false)
                        .setNegativeButton("确定", null)
                        .create().show()
                } else {
                    onPermissionsGranted()
                }
            } else {
                requestPermissions(permissionList.toTypedArray(), 0)
            }
        } else {
            // Below API 23, permissions are granted at install, so the check goes straight to the
            // callback.
            onPermissionsGranted()
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Only this class's own request (code 0) is handled here; others belong to whoever asked.
        if (requestCode != 0) return
        // If permissions is empty, the range 0..-1 is empty and granted stays 1, so the flow
        // continues as granted. grantResults is indexed by the same positions as permissions.
        var granted = 1
        // Any result other than PERMISSION_GRANTED counts as a denial.
        for (i in 0..(permissions.size - 1)) {
            if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                granted = 0
            }
        }

        if (granted == 0) {
            checkStoragePermissions(true)
        } else {
            onPermissionsGranted()
        }
    }

    abstract fun onPermissionsGranted()
}
