/*
 * Checks that every push entry point starts MainActivity with path "/push", the payload in "data"
 * and FLAG_ACTIVITY_NEW_TASK. The PushAgent's registered message and click handlers are called
 * directly, and UMengPushActivity is launched with a "body" extra holding JSON. assertOpensPush
 * consumes the next started activity each time, so each assertion checks exactly one start in
 * order.
 */
package com.ixnetia.ecm

import android.content.Intent
import com.umeng.message.PushAgent
import com.umeng.message.entity.UMessage
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** A push (custom message, notification click, vendor channel) opens MainActivity at "/push". */
@RunWith(RobolectricTestRunner::class)
class PushTest {
    private val app = RuntimeEnvironment.getApplication()

    private fun assertOpensPush(data: String) {
        val started = shadowOf(app).nextStartedActivity
        assertEquals(MainActivity::class.java.name, started.component!!.className)
        assertEquals("/push", started.getStringExtra("path"))
        assertEquals(data, started.getStringExtra("data"))
        // Masking checks only the new-task bit, so other flags may also be set.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, started.flags and Intent.FLAG_ACTIVITY_NEW_TASK)
    }

    @Test
    fun customMessageAndCustomClickOpenMainActivityWithThePayload() {
        val agent = PushAgent.getInstance(app)
        // The !! fails the test if no handler is registered on the agent.
        agent.registeredMessageHandler!!.dealWithCustomMessage(app, UMessage("""{"id":1}"""))
        assertOpensPush("""{"id":1}""")
        agent.notificationClickHandler!!.dealWithCustomAction(app, UMessage("click"))
        assertOpensPush("click")
        // A null custom value arrives as empty data, not as a missing extra.
        agent.notificationClickHandler!!.dealWithCustomAction(app, UMessage(null))
        assertOpensPush("")
    }

    @Test
    fun vendorChannelBodyOpensMainActivityWithItsCustomField() {
        // The data extra gets the string found at body.custom.
        val intent = Intent(app, UMengPushActivity::class.java).putExtra("body", """{"body":{"custom":"x"}}""")
        Robolectric.buildActivity(UMengPushActivity::class.java, intent).setup()
        assertOpensPush("x")
    }

    @Test
    fun aVendorChannelBodyWithoutCustomOrNotJsonStillOpensMainActivity() {
        // A body without custom, or one that is not JSON at all, still opens MainActivity with
        // empty data.
        for (body in listOf("""{"body":{}}""", "not json")) {
            Robolectric.buildActivity(UMengPushActivity::class.java, Intent(app, UMengPushActivity::class.java).putExtra("body", body)).setup()
            assertOpensPush("")
        }
    }
}
