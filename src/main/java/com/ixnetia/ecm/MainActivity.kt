/*
 * Hosts the start screen: on creation it logs the launch intent's path and data extras, then
 * checks storage permissions, and it logs when they are granted.
 */
package com.ixnetia.ecm

import android.os.Bundle

import common.app.core.util.Logger

/**
 * 启动页：Flutter 页面的宿主，启动时检查存储与摄像头权限
 */
class MainActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Logger.log("MainActivity path = ${intent.getStringExtra("path")}, data = ${intent.getStringExtra("data")}")
        checkStoragePermissions(false)
    }

    override fun onPermissionsGranted() {
        Logger.log("MainActivity onPermissionsGranted")
    }
}
