/*
 * Checks the main screen's smaller controls: the date field's picker, the unit toast of the time
 * checkbox, and the menu items and floating button, each judged by the intent it starts.
 * nextStartedActivity pops started intents one at a time, so each check has to follow its own
 * click.
 */
package com.torlevo.clearcalls

import android.app.DatePickerDialog
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import stubs.Device

@RunWith(RobolectricTestRunner::class)
class MenuTest {

    /**
     * Depth-first search of a view tree for the first TextView whose text equals the given string;
     * null when none matches.
     */
    fun find(view: View, text: String): View? = when {
        view is TextView && view.text.toString() == text -> view
        view is ViewGroup -> (0 until view.childCount).asSequence().mapNotNull { find(view.getChildAt(it), text) }.firstOrNull()
        else -> null
    }

    @Test
    fun dateFieldPicksADateAndTheMinutesBoxTellsTheUnit() {
        val activity = Device.start(emptyList()).get()
        val date = activity.findViewById(R.id.edt_Date) as EditText

        (activity.findViewById(R.id.chk_Date) as CheckBox).performClick()
        assertTrue(date.isEnabled)
        // The enabled date field opens its DatePickerDialog on a touch-up event, which this
        // synthetic event supplies.
        date.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0f, 0f, 0))
        val picker = ShadowDialog.getLatestDialog() as DatePickerDialog
        // Months are zero-based here, so month 0 shows as 01 in the field, with the two-digit day
        // written first.
        picker.updateDate(2026, 0, 5)
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("05/01/2026", date.text.toString())

        (activity.findViewById(R.id.chk_Time) as CheckBox).performClick()
        // Each tap toggles the checkbox and toasts the unit that the time field is read in.
        assertEquals("Time in Minutes", ShadowToast.getTextOfLatestToast())
        (activity.findViewById(R.id.chk_Time) as CheckBox).performClick()
        assertEquals("Time in Seconds", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun helpShareExitAndContactSendTheirIntents() {
        val activity = Device.start(emptyList()).get()

        shadowOf(activity).clickMenuItem(R.id.action_help)
        val help = shadowOf(activity).nextStartedActivity
        assertEquals(HelpActivity::class.java.name, help.component!!.className)
        val helpScreen = Robolectric.buildActivity(HelpActivity::class.java, help).setup().get()
        // HelpActivity is built from the captured intent and has to show the help_text string
        // somewhere in its view tree.
        assertTrue(find(helpScreen.window.decorView, helpScreen.getString(R.string.help_text)) != null)

        shadowOf(activity).clickMenuItem(R.id.action_share)
        val share = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_SEND, share.action)
        assertEquals("text/plain", share.type)

        activity.findViewById<View>(R.id.fab).performClick()
        // Idling the main looper lets whatever the floating button shows be laid out before find()
        // looks for the E-Mail text.
        shadowOf(Looper.getMainLooper()).idle()
        find(activity.window.decorView, "E-Mail")!!.performClick()
        val mail = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_SENDTO, mail.action)
        assertEquals("mailto", (mail.data as Uri).scheme)

        shadowOf(activity).clickMenuItem(R.id.action_exit)
        val exit = shadowOf(activity).nextStartedActivity
        // Exit restarts MainActivity with EXIT set to true, and a MainActivity created from that
        // intent finishes itself during setup.
        assertTrue(exit.getBooleanExtra("EXIT", false))
        assertTrue(Robolectric.buildActivity(MainActivity::class.java, exit).setup().get().isFinishing)
    }
}
