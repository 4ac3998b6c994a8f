/*
 * Exercises DownloadAppService under Robolectric by writing files where the service expects its
 * downloads and sending the download-complete broadcast by hand, so nothing goes over the network.
 * Each test builds an UpdateInfo whose MD5s and sizes describe the installed APK, a derived new
 * APK and optionally a bsdiff patch. It starts the service through a parcelled intent, then checks
 * the DownloadManager queue, the files left on disk and the install activity that was started.
 * Patch tests run an external bsdiff command, and the last test calls the native bspatch directly.
 */
package com.ixnetia.ecm

import android.app.DownloadManager
import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.os.Looper
import android.os.Parcel
import androidx.core.content.FileProvider
import com.ixnetia.bspatch.jni.NativeLoader
import com.ixnetia.ecm.model.UpdateInfo
import com.ixnetia.ecm.service.DownloadAppService
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.nio.file.Files
import java.security.MessageDigest
import java.util.concurrent.TimeUnit

/**
 * The in-app update: the installed APK is the app's packageResourcePath, downloads go to
 * getExternalFilesDir(DIRECTORY_DOWNLOADS)/<app_name>.apk and .patch, DownloadManager stands for the network.
 */
@RunWith(RobolectricTestRunner::class)
class DownloadAppServiceTest {
    private val app = RuntimeEnvironment.getApplication()
    private val downloads = app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)!!
    private val newApk = File(downloads, "${app.getString(R.string.app_name)}.apk")
    private val patch = File(downloads, "${app.getString(R.string.app_name)}.patch")
    private val oldBytes = File(app.packageResourcePath).readBytes()
    /**
     * Adds one to every 997th byte starting at offset 100, then appends two bytes, so the new APK
     * differs from the installed one in both content and length. For example, a 5000-byte file
     * gets bytes 100, 1097, 2094, 3091 and 4088 changed and grows to 5002 bytes.
     */
    private val newBytes = oldBytes.copyOf().also { for (i in 100 until it.size step 997) it[i] = (it[i] + 1).toByte() } + "v2".toByteArray()
    /**
     * The shadow records enqueued requests without downloading anything, so tests count and
     * inspect them. JUnit makes a fresh test instance per test, so each test starts with an empty
     * queue.
     */
    private val dm = shadowOf(app.getSystemService(DownloadManager::class.java))
    private val service = Robolectric.buildService(DownloadAppService::class.java).create().get()

    /**
     * This runs before any test code calls getUriForFile, either in the service or in
     * assertInstallStarted.
     */
    init {
        // FileProvider keeps its roots for the process, but each test has its own external dir
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()
    }

    /**
     * Lower-case hex with two digits per byte, so 0x0a becomes "0a", never "a".
     */
    private fun md5(bytes: ByteArray) = MessageDigest.getInstance("MD5").digest(bytes).joinToString("") { "%02x".format(it) }

    /**
     * Relative file names resolve against the temp directory. A non-zero exit fails the test, and
     * the directory is removed only after the patch has been read.
     */
    private fun bsdiff(old: ByteArray, new: ByteArray): ByteArray {
        val dir = Files.createTempDirectory("bsdiff").toFile()
        File(dir, "old").writeBytes(old)
        File(dir, "new").writeBytes(new)
        val p = ProcessBuilder("bsdiff", "old", "new", "patch").directory(dir).inheritIO().start()
        assertEquals(0, p.waitFor())
        return File(dir, "patch").readBytes().also { dir.deleteRecursively() }
    }

    /**
     * The shown tests pass 1 for a full APK update and 2 for a patch update. With the default
     * empty patch, patchSize is 0 and patchMD5 is the digest of no bytes.
     */
    private fun info(type: Int, patchBytes: ByteArray = byteArrayOf()) = UpdateInfo().apply {
        updateType = type
        newApkURL = "https://example.com/ecm.apk"; newApkMD5 = md5(newBytes); newApkSize = newBytes.size.toLong()
        oldApkMD5 = md5(oldBytes); oldApkSize = oldBytes.size.toLong()
        patchURL = "https://example.com/ecm.patch"; patchMD5 = md5(patchBytes); patchSize = patchBytes.size.toLong()
    }

    /** Starts the service with the UpdateInfo parcelled, as the system hands it over. */
    private fun start(info: UpdateInfo) {
        // The round trip through a Parcel runs UpdateInfo's Parcelable code. The extras class
        // loader lets the unparcelled Bundle find UpdateInfo when the service reads it.
        val parcel = Parcel.obtain()
        Intent(app, DownloadAppService::class.java).putExtra("updateInfo", info).writeToParcel(parcel, 0)
        parcel.setDataPosition(0)
        val intent = Intent.CREATOR.createFromParcel(parcel).apply { setExtrasClassLoader(UpdateInfo::class.java.classLoader) }
        parcel.recycle()
        service.onStartCommand(intent, 0, 1)
    }

    /** The download manager's broadcast; returns once the receiver has finished its work, wherever it runs it. */
    private fun downloadComplete() {
        // The intent carries no download id extra.
        app.sendBroadcast(Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE))
        // Idling the main looper delivers the broadcast to the service's registered receiver.
        shadowOf(Looper.getMainLooper()).idle()
        // The pending result is non-null only if the receiver called goAsync. Its future then
        // completes when that work finishes, and a wait past 10 seconds fails with a timeout.
        // Otherwise the receiver already finished on the main looper.
        shadowOf(service.receiver).originalPendingResult?.let { shadowOf(it).future.get(10, TimeUnit.SECONDS) }
    }

    private fun assertEnqueued(url: String, to: File) {
        // Request ids are taken as zero-based positions, so requestCount - 1 is the newest
        // request.
        val request = shadowOf(dm.getRequest(dm.requestCount - 1L))
        assertEquals(Uri.parse(url), request.uri)
        assertEquals(Uri.fromFile(to), request.destination)
    }

    private fun assertInstallStarted() {
        val install = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("application/vnd.android.package-archive", install.type)
        // The data URI must be the FileProvider URI whose authority is the package name.
        assertEquals(FileProvider.getUriForFile(app, app.packageName, newApk), install.data)
        // The file on disk must be byte-for-byte the new APK, so a patched result must match
        // exactly.
        assertArrayEquals(newBytes, newApk.readBytes())
    }

    @Test
    fun aDownloadedApkThatMatchesIsInstalledElseDeletedAndDownloadedAgain() {
        // A file already present with the right MD5 is installed without any download.
        newApk.writeBytes(newBytes)
        start(info(1))
        assertInstallStarted()
        assertEquals(0, dm.requestCount)

        // Appending a zero byte changes both MD5 and size. The stale file is deleted, one full
        // download is queued and no install starts.
        newApk.writeBytes(newBytes + 0)
        start(info(1))
        assertFalse(newApk.exists())
        assertEquals(1, dm.requestCount)
        assertEnqueued("https://example.com/ecm.apk", newApk)
        assertNull(shadowOf(app).nextStartedActivity)
    }

    @Test
    fun aPatchUpdateDownloadsThePatchAppliesItToTheInstalledApkAndInstalls() {
        val patchBytes = bsdiff(oldBytes, newBytes)
        start(info(2, patchBytes))
        assertEquals(1, dm.requestCount)
        assertEnqueued("https://example.com/ecm.patch", patch)

        // The shadow manager writes no file, so the test puts the patch at the request's
        // destination before announcing completion.
        patch.writeBytes(patchBytes)
        downloadComplete()
        // The applied patch is removed and no second request follows.
        assertFalse(patch.exists())
        assertInstallStarted()
        assertEquals(1, dm.requestCount)
    }

    @Test
    fun theReceiverChecksAndAppliesAPatchOffTheMainThread() {
        val patchBytes = bsdiff(oldBytes, newBytes)
        start(info(2, patchBytes))
        patch.writeBytes(patchBytes)
        downloadComplete()
        // wentAsync shows the receiver called goAsync rather than doing the check and bspatch
        // inside onReceive.
        assertTrue(shadowOf(service.receiver).wentAsync())
        assertInstallStarted()
    }

    @Test
    fun aPatchThatDoesNotMatchFallsBackToTheFullDownload() {
        val patchBytes = bsdiff(oldBytes, newBytes)
        start(info(2, patchBytes))
        // Changing the last byte breaks the patch MD5. A full APK download becomes the second
        // request, and nothing is installed yet.
        patch.writeBytes(patchBytes.copyOf().also { it[it.size - 1] = (it[it.size - 1] + 1).toByte() })
        downloadComplete()
        assertEquals(2, dm.requestCount)
        assertEnqueued("https://example.com/ecm.apk", newApk)
        assertNull(shadowOf(app).nextStartedActivity)

        // The second broadcast finds a matching APK and installs it.
        newApk.writeBytes(newBytes)
        downloadComplete()
        assertInstallStarted()
    }

    @Test
    fun bspatchFailsCleanlyOnACorruptPatch() {
        val dir = Files.createTempDirectory("bspatch").toFile()
        val old = File(dir, "old").apply { writeBytes(oldBytes) }
        val out = File(dir, "new")
        val patchBytes = bsdiff(oldBytes, newBytes)
        // Keeps the first 40 bytes of a real patch and sets every later byte to 0x55.
        val corrupt = File(dir, "patch").apply { writeBytes(patchBytes.copyOf().also { for (i in 40 until it.size) it[i] = 0x55 }) }
        assertNotEquals(0, NativeLoader.bspatch(old.path, out.path, corrupt.path))
        // A failed bspatch leaves no output file behind.
        assertFalse(out.exists())
        // Rewriting the valid patch into the same file shows the same paths then succeed.
        corrupt.writeBytes(patchBytes)
        assertEquals(0, NativeLoader.bspatch(old.path, out.path, corrupt.path))
        assertArrayEquals(newBytes, out.readBytes())
        dir.deleteRecursively()
    }
}
