/*
 * Checks start-up under Robolectric: the push token saved by the application, and MainActivity's
 * permission flow through request, grant, denial and asking again. answer feeds each reply back by
 * granting the chosen permissions in the shadow application and dispatching the result as the
 * framework would. Progress is measured by counting the onPermissionsGranted log line, and each
 * test starts from a fresh application, so grants do not carry over.
 */
package com.ixnetia.ecm

import android.Manifest.permission.CAMERA
import android.Manifest.permission.READ_EXTERNAL_STORAGE
import android.Manifest.permission.WRITE_EXTERNAL_STORAGE
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.PackageManager.PERMISSION_DENIED
import android.content.pm.PackageManager.PERMISSION_GRANTED
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLog

/** Start-up: App registers for push and keeps the token; MainActivity checks its permissions. */
@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    private val app = RuntimeEnvironment.getApplication()

    private fun launch() = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    /**
     * Counts the log line MainActivity writes on grant: 0 means the callback never ran, and more
     * than 1 would mean it ran twice.
     */
    private fun granted() = ShadowLog.getLogsForTag("ecm").count { it.msg == "MainActivity onPermissionsGranted" }

    /** The user answers the last request; the result comes back the way the system sends it. */
    private fun answer(activity: Activity, vararg results: Int) {
        val request = shadowOf(activity).lastRequestedPermission
        // results is indexed like the request, so it needs one entry per requested permission;
        // only entries marked granted are granted in the app.
        request.requestedPermissions.forEachIndexed { i, p -> if (results[i] == PERMISSION_GRANTED) shadowOf(app).grantPermissions(p) }
        val data = Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, request.requestedPermissions)
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results)
        // Sent under the request's own code, so MainActivity can tell it apart from other
        // requests.
        shadowOf(activity).internalCallDispatchActivityResult("@android:requestPermissions:", request.requestCode, Activity.RESULT_OK, data)
    }

    @Test
    fun appOnCreateRegistersForPushAndStoresTheDeviceToken() {
        val token = app.getSharedPreferences("push", 0).getString("deviceToken", null)
        // 32 lowercase hex chars, the shape of an MD5 digest; the token is already there before
        // any activity is launched.
        assertTrue("token: $token", token!!.matches(Regex("[0-9a-f]{32}")))
    }

    @Test
    fun missingPermissionsAreRequestedAndGrantingThemReachesOnPermissionsGranted() {
        val main = launch()
        // All three are missing at launch and are requested together, in this order.
        assertArrayEquals(arrayOf(WRITE_EXTERNAL_STORAGE, READ_EXTERNAL_STORAGE, CAMERA), shadowOf(main).lastRequestedPermission.requestedPermissions)
        assertEquals(0, granted())
        answer(main, PERMISSION_GRANTED, PERMISSION_GRANTED, PERMISSION_GRANTED)
        assertEquals(1, granted())
        // No settings dialog appears after a full grant.
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
    }

    @Test
    fun withEveryPermissionGrantedNothingIsRequested() {
        shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE, READ_EXTERNAL_STORAGE, CAMERA)
        val main = launch()
        // With everything already granted no request is made, and the grant callback runs once,
        // straight from launch.
        assertNull(shadowOf(main).lastRequestedPermission)
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
        assertEquals(1, granted())
    }

    @Test
    fun aResultForAnotherRequestIsLeftToWhoeverAskedForIt() {
        shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE, READ_EXTERNAL_STORAGE, CAMERA)
        val main = launch()
        // A request with code 7 that MainActivity did not make; answering it must not fire the
        // grant callback again, so the count stays at the 1 from launch.
        main.requestPermissions(arrayOf(CAMERA), 7)
        answer(main, PERMISSION_GRANTED)
        assertEquals(1, granted())
    }

    @Test
    fun aDenialIsAskedAgainUnlessPermanentThenTheSettingsDialogNamesIt() {
        val main = launch()
        // storage granted, the camera denied once: the system would show a rationale, so it is asked again
        shadowOf(app.packageManager).setShouldShowRequestPermissionRationale(CAMERA, true)
        val first = shadowOf(main).lastRequestedPermission
        answer(main, PERMISSION_GRANTED, PERMISSION_GRANTED, PERMISSION_DENIED)
        // A different request object proves a second request was made, and it names only the
        // camera, which is still missing.
        assertNotSame(first, shadowOf(main).lastRequestedPermission)
        assertArrayEquals(arrayOf(CAMERA), shadowOf(main).lastRequestedPermission.requestedPermissions)
        assertNull(ShadowAlertDialog.getLatestAlertDialog())

        // denied with "don't ask again": no rationale any more, so the dialog names it
        shadowOf(app.packageManager).setShouldShowRequestPermissionRationale(CAMERA, false)
        answer(main, PERMISSION_DENIED)
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertTrue(dialog.isShowing)
        assertEquals("您已禁止开启摄像头权限，请在权限设置里开启权限", shadowOf(dialog).message)
        assertEquals(0, granted())
    }
}
