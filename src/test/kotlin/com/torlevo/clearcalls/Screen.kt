/*
 * Helpers act on the most recently shown AlertDialog and read the call log through the
 * application's content resolver, so tests never reach into MainActivity's fields.
 */
package com.torlevo.clearcalls

import android.content.DialogInterface
import android.os.Looper
import android.provider.CallLog
import android.support.v7.app.AlertDialog
import android.widget.EditText
import android.widget.TextView
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** What a person sees and taps in the tests: the open dialog, its buttons and the rows left in the call log. */
object Screen {

    fun dialog(): AlertDialog = ShadowDialog.getLatestDialog() as AlertDialog

    fun message(): String = dialog().findViewById<TextView>(android.R.id.message)!!.text.toString()

    fun press(button: Int, typed: String? = null) {
        val dialog = dialog()
        // The edit1 field must exist whenever typed is given. Idling afterwards runs what the
        // click posted, such as a toast or the ClearCalls result.
        if (typed != null) (dialog.findViewById<EditText>(R.id.edit1))!!.setText(typed)
        dialog.getButton(button).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    fun proceed() = press(DialogInterface.BUTTON_POSITIVE)

    fun callDates(): List<Long> {
        // Sorted by date so tests can compare whole lists whatever order the rows were inserted
        // in.
        val cursor = RuntimeEnvironment.getApplication().contentResolver.query(CallLog.Calls.CONTENT_URI, arrayOf(CallLog.Calls.DATE), null, null, "date")!!
        val dates = ArrayList<Long>()
        while (cursor.moveToNext()) dates.add(cursor.getLong(0))
        cursor.close()
        return dates
    }
}
