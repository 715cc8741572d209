/*
 * Checks what MainActivity does when it starts. It covers counting the call log, filling the name
 * suggestions, sending the user to PermissionActivity when call-log permission is missing, and
 * opening Settings on the first run only. Device seeds the call log and sets the permissions and
 * the first-start flag before the activity is set up.
 */
package com.torlevo.clearcalls

import android.Manifest
import android.content.pm.PackageManager
import android.provider.CallLog.Calls
import android.widget.AutoCompleteTextView
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import stubs.Device

@RunWith(RobolectricTestRunner::class)
class StartTest {

    @Test
    fun countsTheCallLogAndSuggestsEachNameOnce() {
        val activity = Device.start(listOf(
                Device.call("Ann", Calls.INCOMING_TYPE, 30, 1000L),
                Device.call("Bob", Calls.OUTGOING_TYPE, 60, 2000L),
                Device.call("Ann", Calls.MISSED_TYPE, 0, 3000L),
                Device.call(null, Calls.INCOMING_TYPE, 10, 4000L))).get()

        assertEquals("4 Calls Found", (activity.findViewById(R.id.txt_CallsFound) as TextView).text.toString())
        val names = (activity.findViewById(R.id.edt_Name) as AutoCompleteTextView).adapter
        // Ann appears twice and one row has no name, yet each non-null name is suggested once.
        assertEquals(listOf("Ann", "Bob"), (0 until names.count).map { names.getItem(it) })
        assertEquals(null, shadowOf(activity).nextStartedActivity)

        activity.fun_Test()
        assertEquals(4, ShadowToast.shownToastCount())
        // fun_Test raises four toasts; the last names the duration column with value 10, which
        // only the nameless row holds.
        assertEquals("Col: duration | Val: 10", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun withoutPermissionShowsNoCallsAndThePermissionScreenAsksForBoth() {
        val activity = Device.start(listOf(Device.call("Ann", Calls.INCOMING_TYPE, 30, 1000L)), granted = false).get()

        // Without permission, the count reads zero although one row is stored, and
        // PermissionActivity is started.
        assertEquals("0 Calls Found", (activity.findViewById(R.id.txt_CallsFound) as TextView).text.toString())
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(PermissionActivity::class.java.name, intent.component!!.className)

        val screen = Robolectric.buildActivity(PermissionActivity::class.java, intent).setup().get()
        val asked = shadowOf(screen).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.READ_CALL_LOG, Manifest.permission.WRITE_CALL_LOG), asked.requestedPermissions.toList())
        // The screen stays open while the request is pending.
        assertFalse(screen.isFinishing)

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(*asked.requestedPermissions)
        // The callback is invoked directly with both results granted, as the system dialog would
        // report them, and that is what finishes the screen.
        screen.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                intArrayOf(PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED))
        assertTrue(screen.isFinishing)
    }

    @Test
    fun firstStartOpensSettingsOnce() {
        val controller = Device.start(emptyList(), firstTime = true)

        // With the first-start flag left unset, startup opens SettingsActivity with a hint toast;
        // a later pause and resume does not open it again.
        assertEquals(SettingsActivity::class.java.name, shadowOf(controller.get()).nextStartedActivity.component!!.className)
        assertEquals("You can lock the App with a password! Check Settings", ShadowToast.getTextOfLatestToast())

        controller.pause().resume()
        assertEquals(null, shadowOf(controller.get()).nextStartedActivity)
    }
}
