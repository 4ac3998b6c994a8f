/*
 * Runs the app as a device would under Robolectric and prints each step: the push token saved by
 * the application's onCreate, the launcher activity and its permission request, an answer granting
 * everything, and the app's log. It then points the SDK at a certificate server, applies for a
 * personal certificate and signs text, asserting that both return code 1.
 */
package com.ixnetia

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import certserver.CertServer
import com.ixnetia.sts.STShield
import com.ixnetia.sts.models.ApplyCertResult
import com.ixnetia.sts.models.CertSignResult
import com.ixnetia.sts.models.StsUserInfo
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

/**
 * Starts the app as a device does and prints what happened, then applies for a certificate and signs
 * through STShield. Not a test (plain `mvn test` skips it); the README gives the command.
 */
@RunWith(RobolectricTestRunner::class)
class StartExample {
    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        println("== application from the manifest: ${app.javaClass.name} (onCreate has run)")
        // Read before any activity starts: Robolectric has already created the manifest's
        // application, so the token comes from its onCreate alone.
        val token = app.getSharedPreferences("push", 0).getString("deviceToken", null)
        println("== push registered, token saved in prefs \"push\"/deviceToken: $token")

        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        println("== launcher intent: $launch")
        val cls = Class.forName(launch.component!!.className).asSubclass(Activity::class.java)
        val main = Robolectric.buildActivity(cls, launch).setup().get()
        // The launcher's permission request as Robolectric recorded it; if nothing was requested
        // it is null and the next line fails.
        val request = shadowOf(main).lastRequestedPermission
        println("== ${cls.simpleName} asks for: ${request.requestedPermissions.joinToString()}")

        println("== the user allows them all")
        shadowOf(app).grantPermissions(*request.requestedPermissions)
        // An all-zero results array means every permission is granted, because PERMISSION_GRANTED
        // is 0.
        val data = Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, request.requestedPermissions)
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, IntArray(request.requestedPermissions.size))
        // Delivers the answer under the who-string the framework uses for permission results, so
        // the activity's onRequestPermissionsResult runs.
        shadowOf(main).internalCallDispatchActivityResult("@android:requestPermissions:", request.requestCode, Activity.RESULT_OK, data)

        // ecm is Logger's tag, so this captures every line the app wrote through Logger.
        val log = ShadowLog.getLogsForTag("ecm").map { it.msg }
        println("== the app's log (tag ecm):")
        log.forEach { println("   $it") }
        assertTrue(token!!.isNotEmpty() && "MainActivity onPermissionsGranted" in log)
        println("== started: push token saved, permissions requested and granted")

        // The SDK, as the app uses it: against -Dcertserver.url, or a certificate server stand-in started here
        val url = System.getProperty("certserver.url") ?: CertServer().start().url
        val host = Device.host()
        // The SDK is initialised on the host activity with an app key, a secret and a user id
        // before any call.
        STShield.init(host, url, "demo-app", "s3cr3t").initUseId(host, "user-1")
        val user = StsUserInfo().apply { userName = "张三"; cardType = "00"; cardNum = "11010519491231002X"; phoneNum = "13800000000" }
        // await keeps the looper running, launching any screens the SDK starts, until the callback
        // has fired.
        val applied: ApplyCertResult = Device.await { STShield.applyPersonalCert(host, user, it) }
        println("== STShield.applyPersonalCert at $url: ${applied.resultCode} ${applied.resultMsg}, CN=${applied.stsCertInfo?.subjectDN?.CN}")
        val signed: CertSignResult = Device.await { STShield.certSign(host, "hello", STShield.DATA_TYPE_ORIGINAL, "pn", it) }
        println("== STShield.certSign: ${signed.resultCode} ${signed.resultMsg}, signData=${signed.signData}")
        // Checked only after both results are printed, so a failure still shows both outcomes.
        assertTrue(applied.resultCode == 1 && signed.resultCode == 1)
    }
}
