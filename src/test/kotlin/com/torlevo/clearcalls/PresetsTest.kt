/*
 * Checks presets: named snapshots of the whole selection (name, time and its unit, date and its
 * switch, call type) that the spn_Main spinner lists and loads. A preset is made either by picking
 * Add New in the spinner or with the Save Preset button, which only works once a Clear Selection
 * search has found rows. At most five are kept, after which the button turns into a reset.
 */
package com.torlevo.clearcalls

import android.content.DialogInterface
import android.os.Looper
import android.provider.CallLog.Calls
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.Spinner
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowPausedAsyncTask
import org.robolectric.shadows.ShadowToast
import stubs.Device

@RunWith(RobolectricTestRunner::class)
class PresetsTest {

    @Before
    fun runTasksInPlace() = ShadowPausedAsyncTask.overrideExecutor { it.run() }

    /**
     * The item-selected listener runs from the main looper, so idle() lets the chosen preset load
     * before the fields are read.
     */
    fun pick(activity: MainActivity, item: String) {
        (activity.findViewById(R.id.spn_Main) as Spinner).setSelection(items(activity).indexOf(item))
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Spinner labels in adapter order: Saved Presets comes first, and Add New second while no
     * preset exists.
     */
    fun items(activity: MainActivity): List<Any> {
        val adapter = (activity.findViewById(R.id.spn_Main) as Spinner).adapter
        return (0 until adapter.count).map { adapter.getItem(it).toString() }
    }

    /**
     * The current selection in a fixed order, with the call type given by the checked radio
     * button's label, so a whole preset can be compared in one assertion.
     */
    fun fields(activity: MainActivity): List<Any> = listOf(
            (activity.findViewById(R.id.edt_Name) as EditText).text.toString(),
            (activity.findViewById(R.id.edt_Time) as EditText).text.toString(),
            (activity.findViewById(R.id.chk_Time) as CheckBox).isChecked,
            (activity.findViewById(R.id.edt_Date) as EditText).text.toString(),
            (activity.findViewById(R.id.chk_Date) as CheckBox).isChecked,
            (activity.findViewById((activity.findViewById(R.id.radioGroup) as RadioGroup).checkedRadioButtonId) as RadioButton).text)

    fun select(activity: MainActivity, name: String, time: String, minutes: Boolean, date: String, onDate: Boolean, type: Int) {
        (activity.findViewById(R.id.edt_Name) as EditText).setText(name)
        (activity.findViewById(R.id.edt_Time) as EditText).setText(time)
        (activity.findViewById(R.id.chk_Time) as CheckBox).isChecked = minutes
        (activity.findViewById(R.id.edt_Date) as EditText).setText(date)
        (activity.findViewById(R.id.chk_Date) as CheckBox).isChecked = onDate
        (activity.findViewById(type) as RadioButton).performClick()
    }

    /**
     * Runs Clear Selection and confirms it, which Save Preset needs before it is enabled. The
     * single seeded row gives the search something to find, and confirming deletes it.
     */
    fun enableSavePreset(activity: MainActivity) {
        (activity.findViewById(R.id.btn_ClearSel) as Button).performClick()
        Screen.proceed()
    }

    @Test
    fun savedPresetsLoadTheirWholeSelection() {
        val activity = Device.start(listOf(Device.call("Ann", Calls.INCOMING_TYPE, 100, 1L))).get()

        select(activity, "Ann", "2", true, "01/02/2026", true, R.id.rd_Received)
        pick(activity, "Add New")
        // Add New asks for a name and saves the selection set just above under Work.
        Screen.press(DialogInterface.BUTTON_POSITIVE, "Work")

        // The second preset captures a blank name and time with both switches off; the date text
        // is saved even though its switch is off.
        select(activity, "", "", false, "20/02/2026", false, R.id.rd_All)
        enableSavePreset(activity)
        (activity.findViewById(R.id.btn_SavePreset) as Button).performClick()
        Screen.press(DialogInterface.BUTTON_POSITIVE, "Home")
        assertEquals("Saved Successfully", ShadowToast.getTextOfLatestToast())

        select(activity, "Bob", "7", false, "03/03/2026", false, R.id.rd_Missed)
        // Loading Work overwrites the Bob selection with every saved field, the checkbox states
        // included.
        pick(activity, "Work")
        assertEquals(listOf("Ann", "2", true, "01/02/2026", true, "Received"), fields(activity))
        assertEquals("Preset Work Loaded Successfully!", ShadowToast.getTextOfLatestToast())
        pick(activity, "Home")
        assertEquals(listOf("", "", false, "20/02/2026", false, "All"), fields(activity))
    }

    @Test
    fun aBlankNameIsRefusedAndTheSixthSaveOffersAReset() {
        val activity = Device.start(listOf(Device.call("Ann", Calls.INCOMING_TYPE, 100, 1L))).get()
        val button = activity.findViewById(R.id.btn_SavePreset) as Button
        enableSavePreset(activity)

        button.performClick()
        // A name made only of a space counts as blank, so nothing is added.
        Screen.press(DialogInterface.BUTTON_POSITIVE, " ")
        assertEquals("No Preset Name Entered", ShadowToast.getTextOfLatestToast())
        assertEquals(listOf("Saved Presets", "Add New"), items(activity))

        for (name in listOf("P1", "P2", "P3", "P4", "P5", "P6")) {
            button.performClick()
            Screen.press(DialogInterface.BUTTON_POSITIVE, name)
        }
        // After five presets, Add New is no longer listed, P6 is refused with a toast, and the
        // button shows its reset label. The header is dropped and the names are sorted because the
        // spinner's order is not asserted.
        assertEquals(listOf("P1", "P2", "P3", "P4", "P5"), items(activity).drop(1).sortedBy { it.toString() })
        assertEquals("Max Entries 5 Reached", ShadowToast.getTextOfLatestToast())
        assertEquals("Reset All Presets", button.text.toString())

        // In its reset state the button clears every preset straight away, leaving only the two
        // fixed rows.
        button.performClick()
        assertEquals("All Presets Cleared!", ShadowToast.getTextOfLatestToast())
        assertEquals(listOf("Saved Presets", "Add New"), items(activity))
    }
}
