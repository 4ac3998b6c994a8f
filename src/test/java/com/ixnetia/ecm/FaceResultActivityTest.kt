/*
 * Drives FaceResultActivity through Robolectric and checks what it leaves for its caller:
 * finishing state, result code, the errMsg extra and App.imageBase64. Liveness results are fed
 * straight into onLivenessCompletion instead of coming from a camera.
 */
package com.ixnetia.ecm

import android.app.Activity
import android.content.Intent
import android.util.Base64
import cn.unitid.liveness.FaceStatusEnum
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The liveness screen: what it hands back to the activity that started it. */
@RunWith(RobolectricTestRunner::class)
class FaceResultActivityTest {
    private fun face(licensed: Boolean = true): FaceResultActivity {
        val intent = Intent(RuntimeEnvironment.getApplication(), FaceResultActivity::class.java)
        if (licensed) intent.putExtra("licenseID", "lic").putExtra("licenseFileName", "lic.face-android")
        // setup() runs the lifecycle through resume, so an activity without both licence extras
        // has already finished by the time it is returned.
        return Robolectric.buildActivity(FaceResultActivity::class.java, intent).setup().get()
    }

    private fun assertCanceled(face: Activity, errMsg: String) {
        assertTrue(face.isFinishing)
        assertEquals(Activity.RESULT_CANCELED, shadowOf(face).resultCode)
        assertEquals(errMsg, shadowOf(face).resultIntent.getStringExtra("errMsg"))
    }

    @Test
    fun withoutALicenceItFinishesAtOnce() {
        assertCanceled(face(licensed = false), "授权为空")
    }

    @Test
    fun livenessOkReturnsTheBestImageThroughApp() {
        // Clears the shared static first, so a value left by another test cannot satisfy the final
        // check.
        App.imageBase64 = ""
        val image = Base64.encodeToString(byteArrayOf(-1, -40, -1, -39), Base64.NO_WRAP)
        val face = face()
        // Only bestImage0 is expected to reach App.imageBase64. bestImage1 is ignored.
        face.onLivenessCompletion(FaceStatusEnum.OK, "ok", hashMapOf("bestImage0" to image, "bestImage1" to "other"))
        assertTrue(face.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(face).resultCode)
        assertEquals(image, App.imageBase64)
    }

    @Test
    fun timeoutsAndBackEndInACancelWithTheReason() {
        // A fresh activity per status is needed, because each one finishes after its result.
        for (timeout in listOf(FaceStatusEnum.Error_DetectTimeout, FaceStatusEnum.Error_LivenessTimeout, FaceStatusEnum.Error_Timeout)) {
            val face = face()
            face.onLivenessCompletion(timeout, "timeout", null)
            assertCanceled(face, "活体检测超时")
        }
        val face = face()
        // Back press cancels with its own message, separate from the timeout one.
        face.onBackPressed()
        assertCanceled(face, "用户取消")
    }
}
