/*
 * Drives the main screen's two delete paths against a seeded call log: Clear All, and Clear
 * Selection filtered by call type, duration, name and date. Each test seeds rows with Device, taps
 * the widgets and answers the confirmation dialog through Screen. It then checks the rows left in
 * date order, the found count, the toast and the Save Preset button.
 */
package com.torlevo.clearcalls

import android.provider.CallLog.Calls
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.RadioButton
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowPausedAsyncTask
import org.robolectric.shadows.ShadowToast
import stubs.Device
import java.util.Calendar

@RunWith(RobolectricTestRunner::class)
class ClearCallsTest {

    /**
     * ClearCalls is an AsyncTask. Running its executor inline makes the delete happen at once, and
     * the main-looper idle in Screen.proceed() then lets onPostExecute run before the assertions.
     */
    @Before
    fun runTasksInPlace() = ShadowPausedAsyncTask.overrideExecutor { it.run() }

    /**
     * Epoch milliseconds for a whole hour of the given day in the month fixed below, in local
     * time; clear() drops the current seconds and milliseconds so the values compare exactly.
     */
    fun at(day: Int, hour: Int): Long {
        val cal = Calendar.getInstance()
        cal.clear()
        cal.set(2026, Calendar.MARCH, day, hour, 0)
        return cal.timeInMillis
    }

    @Test
    fun eraseAllDeletesEveryEntry() {
        val activity = Device.start(listOf(
                Device.call("Ann", Calls.INCOMING_TYPE, 30, 1L),
                Device.call("Bob", Calls.OUTGOING_TYPE, 60, 2L),
                Device.call(null, Calls.MISSED_TYPE, 0, 3L))).get()

        (activity.findViewById(R.id.txt_ClearAll) as TextView).performClick()
        assertEquals("Clear all 3 Entries from Call Log?", Screen.message())
        Screen.proceed()

        // callDates() is sorted by date, so an empty list means every row went, the one without a
        // cached name included.
        assertEquals(emptyList<Long>(), Screen.callDates())
        assertEquals("0 Calls Found", (activity.findViewById(R.id.txt_CallsFound) as TextView).text.toString())
        assertEquals("3 Calls Deleted", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun clearSelectionDeletesExactlyTheCountedEntries() {
        val activity = Device.start(listOf(
                Device.call("Ann", Calls.INCOMING_TYPE, 120, at(9, 12)),   // matches
                Device.call("Ann", Calls.INCOMING_TYPE, 60, at(10, 0)),    // matches: one minute, at the start of the day
                Device.call("Ann", Calls.INCOMING_TYPE, 120, at(10, 12)),  // after the start of the day
                Device.call("Ann", Calls.INCOMING_TYPE, 59, at(2, 12)),    // shorter than a minute
                Device.call("Ann", Calls.OUTGOING_TYPE, 120, at(3, 12)),   // dialled
                Device.call("Bob", Calls.INCOMING_TYPE, 120, at(4, 12)))).get()

        (activity.findViewById(R.id.rd_Received) as RadioButton).performClick()
        (activity.findViewById(R.id.edt_Time) as EditText).setText("1")
        (activity.findViewById(R.id.chk_Time) as CheckBox).performClick()
        (activity.findViewById(R.id.edt_Name) as EditText).setText("Ann")
        (activity.findViewById(R.id.chk_Date) as CheckBox).performClick()
        (activity.findViewById(R.id.edt_Date) as EditText).setText("10/03/2026")
        (activity.findViewById(R.id.btn_ClearSel) as Button).performClick()

        // Only the first two rows pass all four filters. The call must be received and come from
        // Ann. Time 1 with chk_Time checked is read as minutes, so 60 s passes and 59 s does not.
        // The date filter keeps rows on or before the start of the typed dd/MM/yyyy day: the 00:00
        // row passes and the 12:00 row on the same day does not.
        assertEquals("Delete all 2 Entries from Call Log?", Screen.message())
        Screen.proceed()

        assertEquals(listOf(at(2, 12), at(3, 12), at(4, 12), at(10, 12)), Screen.callDates())
        assertEquals("4 Calls Found", (activity.findViewById(R.id.txt_CallsFound) as TextView).text.toString())
        // Save Preset stays enabled after a selection that found rows, even once those rows are
        // deleted.
        assertTrue((activity.findViewById(R.id.btn_SavePreset) as Button).isEnabled)
    }

    @Test
    fun anEmptyResultDeletesNothingAndDialledCallsIncludeTypeFive() {
        val activity = Device.start(listOf(
                Device.call("Ann", Calls.OUTGOING_TYPE, 10, 1L),
                Device.call("Ann", Calls.REJECTED_TYPE, 10, 2L),
                Device.call("Ann", Calls.MISSED_TYPE, 10, 3L))).get()

        (activity.findViewById(R.id.rd_Missed) as RadioButton).performClick()
        (activity.findViewById(R.id.edt_Time) as EditText).setText("11")
        (activity.findViewById(R.id.btn_ClearSel) as Button).performClick()
        // Missed with time 11 means 11 seconds, because chk_Time is unchecked, and the only missed
        // row lasts 10 s. An empty result shows a plain notice, deletes nothing and leaves Save
        // Preset disabled.
        assertEquals("No Calls found to be deleted!", Screen.message())
        Screen.proceed()
        assertEquals(listOf(1L, 2L, 3L), Screen.callDates())
        assertFalse((activity.findViewById(R.id.btn_SavePreset) as Button).isEnabled)

        (activity.findViewById(R.id.rd_Dialled) as RadioButton).performClick()
        (activity.findViewById(R.id.edt_Time) as EditText).setText("")
        (activity.findViewById(R.id.btn_ClearSel) as Button).performClick()
        // Dialled with an empty time field has no duration filter. It counts the outgoing row and
        // the rejected row (type 5), so only the missed row is left.
        assertEquals("Delete all 2 Entries from Call Log?", Screen.message())
        Screen.proceed()
        assertEquals(listOf(3L), Screen.callDates())
    }
}
