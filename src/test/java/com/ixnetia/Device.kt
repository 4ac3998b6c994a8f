package com.ixnetia

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.Intent
import android.inputmethodservice.KeyboardView
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import com.ixnetia.ecm.MainActivity
import com.ixnetia.sts.util.StsCacheUtil
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The device for the tests: the app as Robolectric runs it. Activities that the code starts are
 * launched by [drive], and a result set by one that was started for a result goes back to the
 * activity below it, as the system would do.
 */
object Device {
    /**
     * Each test gets its own application, so this is read fresh on every use.
     */
    val app: Application get() = RuntimeEnvironment.getApplication()

    /** Activities launched so far, the newest last. */
    val activities = ArrayList<Activity>()

    /**
     * parent receives the result. A negative requestCode means the activity was started without
     * asking for one, and nothing is returned.
     */
    private class Launched(val activity: Activity, val intent: Intent, val requestCode: Int, val parent: Activity?)

    private val launched = ArrayList<Launched>()

    fun grantPermissions() {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA)
    }

    /** The SDK sends only over a validated network. */
    fun validateNetwork() {
        val cm = app.getSystemService(ConnectivityManager::class.java)
        shadowOf(cm.getNetworkCapabilities(cm.activeNetwork)).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
    }

    /** The app's launcher with every permission granted: the host that calls the SDK. */
    fun host(): Activity {
        // StsCacheUtil keeps the first preferences object for the life of the process; each test
        // has its own application, so it starts from that application's preferences.
        StsCacheUtil::class.java.getDeclaredField("dsp").apply { isAccessible = true }.set(null, null)
        grantPermissions()
        validateNetwork()
        activities.clear()
        launched.clear()
        val host = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        activities.add(host)
        // Each call removes one queued start. This drains starts made while the host was built, so
        // drive launches only what a test triggers.
        while (shadowOf(host).nextStartedActivityForResult != null) { /* drop what came before */ }
        return host
    }

    /** The newest launched activity of [type]. */
    @Suppress("UNCHECKED_CAST")
    fun <T : Activity> top(type: Class<T>): T = activities.last { type.isInstance(it) } as T

    /**
     * Runs the main looper, launching each activity the code starts and handing back results,
     * until [done] holds; [onLaunch] sees each launched activity once.
     */
    fun drive(timeoutMs: Long = 30_000, onLaunch: (Activity) -> Unit = {}, done: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        val looper = shadowOf(Looper.getMainLooper())
        while (true) {
            // Idles first, so posted work runs before done is checked.
            looper.idle()
            if (done()) return
            check(System.currentTimeMillis() < end) { "timed out; activities: ${activities.map { it.javaClass.simpleName }}" }
            // Launching comes before finishing. Each step loops back to idle, so the new
            // activity's posted work runs first.
            val started = shadowOf(activities.first()).nextStartedActivityForResult
            if (started != null) {
                // The newest activity still open is taken as the starter and later receives the
                // result.
                val parent = activities.lastOrNull { !it.isFinishing }
                val cls = Class.forName(started.intent.component!!.className).asSubclass(Activity::class.java)
                val activity = Robolectric.buildActivity(cls, started.intent).setup().get()
                activities.add(activity)
                launched.add(Launched(activity, started.intent, started.requestCode, parent))
                onLaunch(activity)
                continue
            }
            // The oldest finished activity is handled first. Its result goes back with the intent
            // it was started with.
            val finished = launched.firstOrNull { it.activity.isFinishing }
            if (finished != null) {
                launched.remove(finished)
                activities.remove(finished.activity)
                if (finished.requestCode >= 0 && finished.parent != null) {
                    val child = shadowOf(finished.activity)
                    shadowOf(finished.parent).receiveResult(finished.intent, child.resultCode, child.resultIntent)
                }
                continue
            }
            // Gives threads other than main time to post their replies.
            Thread.sleep(5)
        }
    }

    /** Presses keys on a shuffled number keyboard as a user does: a digit by its label, or a control code (-33, -35). */
    fun press(view: KeyboardView, vararg keys: Any) {
        // The listener getter is not public, so it is reached by reflection.
        val listener = KeyboardView::class.java.getDeclaredMethod("getOnKeyboardActionListener")
            .apply { isAccessible = true }.invoke(view) as KeyboardView.OnKeyboardActionListener
        for (k in keys) {
            // An Int is sent as a raw code, so digits must be passed as strings or chars. They are
            // found by label because key codes are encoded.
            val code = if (k is Int) k else view.keyboard.keys.single { it.label == k.toString() }.codes[0]
            listener.onKey(code, intArrayOf(code))
        }
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Runs [start], then drives until its callback has delivered a value. */
    fun <T> await(timeoutMs: Long = 30_000, onLaunch: (Activity) -> Unit = {}, start: ((T) -> Unit) -> Unit): T {
        var result: T? = null
        var delivered = false
        // The same callback sets both result and the delivered flag, so a null T still ends the
        // wait.
        start { result = it; delivered = true }
        drive(timeoutMs, onLaunch) { delivered }
        @Suppress("UNCHECKED_CAST")
        return result as T
    }
}
