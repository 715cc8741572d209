/*
 * Deletes call-log rows on a background thread through the content resolver, then on the main
 * thread toasts how many rows went and asks MainActivity to redraw. The command picks between
 * deleting everything and deleting by the caller's where clause and arguments. createDate gives
 * the epoch milliseconds such a clause compares against.
 */
package com.torlevo.clearcalls

import android.content.Context
import android.os.AsyncTask
import android.provider.CallLog
import android.widget.Toast
import java.util.Calendar

/**
 * Deletes call-log entries off the main thread. "erase" deletes every entry; "delete0".."delete3"
 * delete the entries that match the where clause and arguments built by fun_ClearSelection.
 */
class ClearCalls(val context: Context, val command: String, val q_where: String? = null, val q_args: Array<String>? = null) : AsyncTask<Void, Void, Int>() {

    override fun doInBackground(vararg params: Void?): Int {
        val mUrl = CallLog.Calls.CONTENT_URI
        when (command) {
            "erase" -> {
                return context.contentResolver.delete(mUrl, null, null)
            }
            else -> {
                // Any command other than erase uses q_where and q_args; if both are null, every
                // row is deleted, just as with erase.
                return context.contentResolver.delete(mUrl, q_where, q_args)
            }
        }
    }

    override fun onPostExecute(result: Int) {
        Toast.makeText(context, "" + result + " Calls Deleted", Toast.LENGTH_LONG).show()
        (context as? MainActivity)?.refresh_UI()
    }

    companion object {
        /**
         * Milliseconds since the epoch at the start (00:00 local time) of the given day. The month
         * is zero-based, as Calendar.MONTH.
         */
        fun createDate(year: Int, month: Int, day: Int): Long {
            val cal = Calendar.getInstance()
            // clear() drops the hour, minute, second and millisecond that getInstance took from
            // the current time, so the result is exactly midnight.
            cal.clear()
            cal.set(year, month, day)
            return cal.timeInMillis
        }
    }
}
