/*
 * Downloads an app update described by an UpdateInfo, checks it against the expected MD5 and byte
 * size, and opens the system installer. onStartCommand first checks for a full APK already on
 * disk. startUpdate then chooses between a full download and a patch applied with bspatch, which
 * it picks only when the installed APK matches oldApkMD5 and oldApkSize. Downloads go through
 * DownloadManager, and the completion broadcast resumes the flow on a worker thread, branching on
 * updateType. The fields updateInfo, downloadId and the three paths are the state these steps
 * share, and a mismatch either falls back to a full download or stops the service.
 */
package com.ixnetia.ecm.service

import android.app.DownloadManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.Handler
import android.os.HandlerThread
import android.os.IBinder
import android.text.TextUtils
import android.widget.Toast

import androidx.core.content.FileProvider

import com.ixnetia.bspatch.jni.NativeLoader
import com.ixnetia.ecm.model.UpdateInfo
import com.ixnetia.sts.R

import lib.common.base.utils.FileHasher
import common.app.core.util.Logger

import java.io.File
import java.io.IOException

class DownloadAppService : Service() {

    /**
     * Lazy, so the same instance is registered in onCreate and unregistered in onDestroy.
     */
    val receiver: DownloadAppBroadcastReceiver by lazy { DownloadAppBroadcastReceiver() }
    private var updateInfo: UpdateInfo? = null
    private var apkName = ""
    private var patchName = ""
    private var oldApkPath = ""
    private var newApkPath = ""
    private var patchPath = ""
    /**
     * -1 means no download in flight. onStartCommand ignores requests while an id is held, and the
     * receiver resets it on any completion broadcast.
     */
    private var downloadId = -1L
    /**
     * Runs hashing and patching after a download. It is started when the service is constructed
     * and quit in onDestroy.
     */
    private val worker = HandlerThread("DownloadAppService").apply { start() }

    override fun onCreate() {
        super.onCreate()

        // On Android O and later the service runs in the foreground with a high-importance channel
        // whose id and name are both the package name.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channelId = packageName
            val notificationManager: NotificationManager =
                getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            val notificationChannel =
                NotificationChannel(
                    channelId,
                    channelId,
                    NotificationManager.IMPORTANCE_HIGH
                )
            notificationManager.createNotificationChannel(notificationChannel)

            val notification = Notification.Builder(applicationContext, channelId)
                .setLargeIcon(
                    BitmapFactory.decodeResource(
                        resources,
                        R.mipmap.ic_launcher_round
                    )
                ) // 下拉列表中的图标(大图标)
                .setContentTitle("下拉列表中的Title") // 标题
                .setSmallIcon(R.mipmap.ic_launcher_round) // 设置小图标
                .setContentText("要显示的内容") // 内容
                .setWhen(System.currentTimeMillis()).build()
            startForeground(1, notification)
        }

        registerReceiver(receiver, IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE))
        val appName = resources.getString(R.string.app_name)
        // The file names derive from the app name, e.g. an app named Foo uses Foo.apk and
        // Foo.patch in the app's external Downloads folder.
        apkName = "$appName.apk"
        patchName = "$appName.patch"

    }

    override fun onDestroy() {
        super.onDestroy()
        unregisterReceiver(receiver)
        worker.quitSafely()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        //防止多次调用
        if (downloadId == -1L) {
            val updateInfo = intent?.getParcelableExtra<UpdateInfo>("updateInfo")
            this.updateInfo = updateInfo
            if (updateInfo != null) {
                val newApkFile = File(getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), apkName)
                // newApkPath must be set before checkFullApk, because the download target, the
                // bspatch output and the installer all read it.
                newApkPath = newApkFile.absolutePath

                // true: a missing or mismatching local APK starts startUpdate instead of stopping
                // the service.
                checkFullApk(updateInfo, true)

            }


        }
        return super.onStartCommand(intent, flags, startId)
    }

    override fun onBind(intent: Intent): IBinder? {
        return null
    }

    //下载完成广播类
    inner class DownloadAppBroadcastReceiver : BroadcastReceiver() {
        /**
         * Runs on the main thread. goAsync keeps the broadcast alive while the worker verifies and
         * patches, and finish must be called once that work ends.
         */
        override fun onReceive(context: Context, intent: Intent) {
            logMessage(" ")
            if (DownloadManager.ACTION_DOWNLOAD_COMPLETE == intent.action) {
                // Cleared first, so a fallback download started below can store its own new id.
                downloadId = -1L
                logMessage("下载完成")
                //校验与合成在后台线程进行，不占用主线程
                val pendingResult = goAsync()
                Handler(worker.looper).post {
                    // updateType tells which file just arrived: downloadPatch sets it to 2 and
                    // downloadFullPackage sets it to 1.
                    updateInfo?.let { updateInfo ->
                        if (updateInfo.updateType == 2) {
                            //增量包下载完成
                            val patchFile = File(patchPath)
                            if (patchFile.exists()) {
                                logMessage("增量包下载完成")
                                logMessage("路径：${patchPath}")
                                //合成
                                applyPatch(patchFile, updateInfo)
                            } else {
                                //下载失败
                                logMessage("增量包下载失败，下载全量包")
                                downloadFullPackage(updateInfo)
                            }

                        } else {
                            //全量包下载完成
                            checkFullApk(updateInfo, false)
                        }
                    }
                    // Reached on every path, including when updateInfo is null, so the pending
                    // broadcast is always finished.
                    pendingResult.finish()
                }
            }
        }


    }

    /**
     * Compares the file at newApkPath with newApkMD5 by string equality and with newApkSize by
     * exact byte count; both must match before it installs.
     */
    private fun checkFullApk(updateInfo: UpdateInfo, downloadWhenFailure: Boolean) {
        logMessage(" ")
        //下载全量包/本地不存在全量包
        //如果存在，校验md5和size
        val newApkFile = File(newApkPath)
        if (newApkFile.exists()) {
            logMessage("全量包下载完成或已存在")
            logMessage("路径：${newApkPath}")
            val newApkMD5Native = FileHasher.hash(newApkFile)
            val newApkSizeNative = newApkFile.length()

            logMessage("newApkMD5Native = $newApkMD5Native")
            logMessage("newApkMD5Service = ${updateInfo.newApkMD5}")
            // Sizes are logged in MB only, e.g. 5242880 bytes prints 5.0; the check below uses
            // exact bytes.
            logMessage("newApkSizeNative = ${newApkSizeNative / 1024.0 / 1024} MB")
            logMessage("newApkSizeService = ${updateInfo.newApkSize / 1024.0 / 1024} MB")

            if (newApkMD5Native == updateInfo.newApkMD5 && newApkSizeNative == updateInfo.newApkSize) {
                //校验成功，安装
                logMessage("全量包数据匹配，安装")
                installApk()
            } else {
                //校验失败，删除本地
                logMessage("全量包数据不匹配，删除")
                // The bad file is deleted so a new download can write to the same path.
                newApkFile.delete()
                if (downloadWhenFailure) {
                    startUpdate(updateInfo)
                } else {
                    Toast.makeText(
                        this@DownloadAppService,
                        "数据出错，终止操作",
                        Toast.LENGTH_LONG
                    ).show()
                    stopSelf()
                }
            }
        } else {
            logMessage("全量包下载失败或不存在")
            //不存在，下载全量包
            if (downloadWhenFailure) {
                startUpdate(updateInfo)
            } else {
                Toast.makeText(
                    this@DownloadAppService,
                    "下载失败，终止操作",
                    Toast.LENGTH_LONG
                ).show()
                stopSelf()
            }
        }
    }

    /**
     * Verifies the patch against patchMD5 and patchSize, then merges it onto the APK at oldApkPath
     * into newApkPath and checks the result like a full download. Every failure branch ends in
     * downloadFullPackage.
     */
    private fun applyPatch(patchFile: File, updateInfo: UpdateInfo) {
        logMessage(" ")

        val patchMD5Native = FileHasher.hash(patchFile)
        val patchSizeNative = patchFile.length()
        logMessage("patchMD5Native = $patchMD5Native")
        logMessage("patchMD5Service = ${updateInfo.patchMD5}")
        logMessage("patchSizeNative = ${patchSizeNative / 1024.0 / 1024} MB")
        logMessage("patchSizeService = ${updateInfo.patchSize / 1024.0 / 1024} MB")
        if (updateInfo.patchMD5 == patchMD5Native && updateInfo.patchSize == patchSizeNative) {
            //校验成功，开始合成
            logMessage("增量包数据匹配，开始合成")
            // Requires oldApkPath and patchPath to have been set by startUpdate. The call's result
            // is not read, so success is judged only by the checks on the output file below.
            NativeLoader.bspatch(oldApkPath, newApkPath, patchPath)

            // The patch is removed after each merge attempt, so a failed merge never reuses it.
            patchFile.delete()

            logMessage("合成结束")

            val newApkFile = File(newApkPath)
            if (newApkFile.exists()) {
                logMessage("路径：${newApkPath}")
                val newApkMD5Native = FileHasher.hash(newApkFile)
                val newApkSizeNative = newApkFile.length()

                logMessage("newApkMD5Native = $newApkMD5Native")
                logMessage("newApkMD5Service = ${updateInfo.newApkMD5}")
                logMessage("newApkSizeNative = ${newApkSizeNative / 1024.0 / 1024} MB")
                logMessage("newApkSizeService = ${updateInfo.newApkSize / 1024.0 / 1024} MB")

                if (newApkMD5Native == updateInfo.newApkMD5 && newApkSizeNative == updateInfo.newApkSize) {
                    //校验成功，安装
                    logMessage("合成全量包数据匹配，安装")
                    installApk()
                } else {
                    //校验失败，删除本地，下载全量包
                    logMessage("合成全量包数据不匹配，删除，下载全量包")
                    newApkFile.delete()
                    downloadFullPackage(updateInfo)
                }
            } else {
                //合成失败，下载全量包
                logMessage("合成失败，删除，下载全量包")
                downloadFullPackage(updateInfo)
            }

        } else {
            //校验失败，下载全量包
            logMessage("增量包数据不匹配，删除")
            downloadFullPackage(updateInfo)
        }
    }

    /**
     * updateType 1 means a full download. Any other value tries a patch, which needs the installed
     * APK to match oldApkMD5 and oldApkSize so the patch applies to the right base.
     */
    private fun startUpdate(updateInfo: UpdateInfo) {
        logMessage(" ")
        if (updateInfo.updateType == 1) {
            // 全量更新
            logMessage("全量更新")
            downloadFullPackage(updateInfo)
        } else {
            //增量更新
            logMessage("增量更新")
            val oldApk = getOldApkFile()
            if (oldApk != null) {
                logMessage("旧安装包存在")
                oldApkPath = oldApk.absolutePath
                logMessage("路径：${oldApkPath}")
                val oldApkMD5Native = FileHasher.hash(oldApk)
                val oldApkSizeNative = oldApk.length()
                logMessage("oldApkMD5Native = $oldApkMD5Native")
                logMessage("oldApkMD5Service = ${updateInfo.oldApkMD5}")
                logMessage("oldApkSizeNative = ${oldApkSizeNative / 1024.0 / 1024} MB")
                logMessage("oldApkSizeService = ${updateInfo.oldApkSize / 1024.0 / 1024} MB")
                if (updateInfo.oldApkMD5 == oldApkMD5Native && updateInfo.oldApkSize == oldApkSizeNative) {
                    //旧安装包数据校验成功
                    logMessage("旧安装包数据匹配")
                    // A patch file left by an earlier run is verified and applied rather than
                    // downloaded again.
                    val patchFile = File(getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), patchName)
                    patchPath = patchFile.absolutePath
                    if (patchFile.exists()) {
                        //若增量包存在，校验md5和size
                        logMessage("本地增量包已存在")
                        logMessage("路径：${patchPath}")
                        applyPatch(patchFile, updateInfo)

                    } else {
                        logMessage("增量包不存在，下载增量包")
                        //若增量包不存在，下载增量包
                        downloadPatch(updateInfo)
                    }

                } else {
                    logMessage("旧安装包数据不匹配，下载全量包")
                    //旧安装包数据校验失败，下载全量包
                    downloadFullPackage(updateInfo)
                }
            } else {
                logMessage("旧安装包不存在，下载全量包")
                //旧安装包不存在，下载全量包
                downloadFullPackage(updateInfo)
            }
        }
    }

    private fun downloadFullPackage(updateInfo: UpdateInfo) {
        logMessage("下载全量包")
        // Rewritten so the completion receiver treats the next download as a full APK;
        // downloadPatch sets 2 for the same reason.
        updateInfo.updateType = 1
        enqueueDownload(updateInfo.newApkURL, newApkPath)
    }

    private fun downloadPatch(updateInfo: UpdateInfo) {
        logMessage("下载增量包")
        updateInfo.updateType = 2
        enqueueDownload(updateInfo.patchURL, patchPath)
    }

    /**
     * On success the new id goes into downloadId, which blocks further onStartCommand requests
     * until completion. If building or enqueuing the request throws, the exception is only
     * printed, downloadId keeps its old value and no completion broadcast follows.
     */
    private fun enqueueDownload(url: String, path: String) {
        try {
            //获取下载管理器
            val manager = getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
            //将下载的地址转换成Url
            val sUrl = Uri.parse(url)
            //创建链接
            val request = DownloadManager.Request(sUrl)
            //设置显示在文件中的名字
            request.setTitle(resources.getString(R.string.app_name))
            //设置下载路径
            request.setDestinationUri(Uri.fromFile(File(path)))
            //放入队列中等待下载
            downloadId = manager.enqueue(request)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun getOldApkFile(): File? {
        logMessage(" ")
        // packageResourcePath is the currently installed APK, used as the patch base; an empty
        // path or missing file yields null, which forces a full download.
        val oldApkName = packageResourcePath
        if (TextUtils.isEmpty(oldApkName)) {
            return null
        }
        val oldApkFile = File(oldApkName)
        return if (oldApkFile.exists()) oldApkFile else null
    }

    /**
     * 安装软件
     */
    private fun installApk() {
        // Sets mode 644 on the new APK by running chmod in a separate process before the installer
        // opens it.
        grantApkPermission()
        val newApkFile = File(newApkPath)
        val intent = Intent(Intent.ACTION_VIEW)
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        // From Android N a FileProvider content URI with packageName as authority is used, with
        // read permission granted. Older versions receive a plain file URI.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            val contentUri = FileProvider.getUriForFile(this, packageName, newApkFile)
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            intent.setDataAndType(
                contentUri,
                "application/vnd.android.package-archive"
            )
        } else {
            intent.setDataAndType(
                Uri.fromFile(newApkFile),
                "application/vnd.android.package-archive"
            )
        }
        startActivity(intent)
        // The service stops right after launching the installer; the install itself continues in
        // the system UI.
        stopSelf()
    }

    //赋予安装包读写权限
    private fun grantApkPermission() {
        val command = "chmod 644 $newApkPath"
        val runtime = Runtime.getRuntime()
        try {
            runtime.exec(command)
        } catch (e: IOException) {
            e.printStackTrace()
        }

    }

    //打印
    private fun logMessage(message: String) {
        // All progress messages go to Logger with this service as the context.
        Logger.log(this, message)

    }
}
