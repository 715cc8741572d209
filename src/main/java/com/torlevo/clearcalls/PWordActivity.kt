/*
 * Stores whatever is typed in the password field under pref_pword in the default shared
 * preferences, then toasts and closes the screen. The text is saved as typed, with no trimming and
 * no second entry to confirm it.
 */
package com.torlevo.clearcalls

import android.os.Bundle
import android.preference.PreferenceManager
import android.support.v7.app.AppCompatActivity
import android.widget.Button
import android.widget.EditText
import android.widget.Toast

/**
 * Sets the password (pref_pword) that MainActivity asks for. An empty password removes the lock.
 */
class PWordActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_pword)

        (findViewById(R.id.btn_SavePword) as Button).setOnClickListener {
            val editor = PreferenceManager.getDefaultSharedPreferences(this).edit()
            editor.putString("pref_pword", (findViewById(R.id.edt_Pword) as EditText).text.toString())
            // commit() writes before finish() runs, so the value is stored by the time this screen
            // closes.
            editor.commit()

            Toast.makeText(this, "Password Saved", Toast.LENGTH_LONG).show()
            finish()
        }
    }
}
