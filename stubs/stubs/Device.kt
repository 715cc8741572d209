/*
 * Seeds the call log, grants both call-log permissions unless granted is false, clears the
 * first-start flag unless firstTime is true, and creates, starts and resumes MainActivity.
 */
package stubs

import android.Manifest
import android.content.ContentValues
import android.preference.PreferenceManager
import android.provider.CallLog
import com.torlevo.clearcalls.MainActivity
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/**
 * Stand-in for the phone that starts the app: it registers the call-log stand-in, fills it with
 * the given calls, grants the call-log permissions when asked to, and launches MainActivity as the
 * launcher does.
 */
object Device {

    fun call(name: String?, type: Int, duration: Int, date: Long): ContentValues {
        val values = ContentValues()
        values.put(CallLog.Calls.CACHED_NAME, name)
        values.put(CallLog.Calls.NUMBER, "555-" + (name ?: "0000"))
        values.put(CallLog.Calls.TYPE, type)
        values.put(CallLog.Calls.DURATION, duration)
        values.put(CallLog.Calls.DATE, date)
        return values
    }

    fun start(calls: List<ContentValues>, granted: Boolean = true, firstTime: Boolean = false): ActivityController<MainActivity> {
        val app = RuntimeEnvironment.getApplication()
        Robolectric.setupContentProvider(CallLogProvider::class.java, CallLog.AUTHORITY)
        calls.forEach { app.contentResolver.insert(CallLog.Calls.CONTENT_URI, it) }
        if (granted) {
            shadowOf(app).grantPermissions(Manifest.permission.READ_CALL_LOG, Manifest.permission.WRITE_CALL_LOG)
        }
        if (!firstTime) {
            PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("pref_firstTime", false).commit()
        }
        return Robolectric.buildActivity(MainActivity::class.java).setup()
    }
}
