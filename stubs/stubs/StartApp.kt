/*
 * Launches MainActivity as on a first run, with four calls dated from three days ago to now, and
 * prints the visible view tree: spinner items, checkbox states, and texts marked when disabled.
 */
package stubs

import android.provider.CallLog.Calls
import android.text.format.DateUtils
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.Spinner
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/**
 * Starts the app here, as the phone's launcher would, with a few calls in the call-log stand-in,
 * and prints what the main screen shows: mvn -B -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {

    @Test
    fun start() {
        val now = System.currentTimeMillis()
        val activity = Device.start(listOf(
                Device.call("Ann", Calls.INCOMING_TYPE, 95, now - DateUtils.DAY_IN_MILLIS * 3),
                Device.call("Bob", Calls.OUTGOING_TYPE, 20, now - DateUtils.DAY_IN_MILLIS * 2),
                Device.call("Ann", Calls.MISSED_TYPE, 0, now - DateUtils.DAY_IN_MILLIS),
                Device.call(null, Calls.INCOMING_TYPE, 310, now)), firstTime = true).get()

        println("== " + activity.title + " ==")
        show(activity.window.decorView)
        println("Opened on top: " + shadowOf(activity).nextStartedActivity?.component?.shortClassName)
        println("Toast: " + ShadowToast.getTextOfLatestToast())
    }

    fun show(view: View) {
        if (view.visibility != View.VISIBLE) return
        val name = if (view.id > 0) view.resources.getResourceEntryName(view.id) else ""
        when (view) {
            is Spinner -> println("$name: " + (0 until view.adapter.count).map { view.adapter.getItem(it) })
            is CompoundButton -> println("$name [" + (if (view.isChecked) "x" else " ") + "] " + view.text)
            is TextView -> if (view.text.isNotEmpty() || name.isNotEmpty()) println("$name: " + view.text + (if (view.isEnabled) "" else " (disabled)"))
            is ViewGroup -> (0 until view.childCount).forEach { show(view.getChildAt(it)) }
        }
    }
}
