/*
 * Keeps rows in an in-memory SQLite table, ignores every URI and throws on update, whereas
 * Android's call-log provider stores rows persistently and accepts updates.
 */
package stubs

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.net.Uri

/**
 * Stand-in for the system call log (authority call_log), which Robolectric does not provide: an
 * in-memory SQLite table with the columns ClearCalls filters on. Whatever starts the app here
 * registers it with Robolectric.setupContentProvider(CallLogProvider::class.java, CallLog.AUTHORITY).
 */
class CallLogProvider : ContentProvider() {

    lateinit var db: SQLiteDatabase

    override fun onCreate(): Boolean {
        db = object : SQLiteOpenHelper(context, null, null, 1) {
            override fun onCreate(db: SQLiteDatabase) {
                db.execSQL("CREATE TABLE calls (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, number TEXT, " +
                        "type INTEGER, duration INTEGER, date INTEGER)")
            }

            override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}
        }.writableDatabase
        return true
    }

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?): Cursor =
            db.query("calls", projection, selection, selectionArgs, null, null, sortOrder)

    override fun insert(uri: Uri, values: ContentValues?): Uri =
            Uri.withAppendedPath(uri, db.insert("calls", null, values).toString())

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?): Int =
            db.delete("calls", selection, selectionArgs)

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?): Int =
            throw UnsupportedOperationException("the call log stand-in is not updated")

    override fun getType(uri: Uri): String? = null
}
