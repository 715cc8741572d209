/*
 * Shows the help layout and nothing else; the screen has no state or logic of its own.
 */
package com.torlevo.clearcalls

import android.os.Bundle
import android.support.v7.app.AppCompatActivity

/**
 * Tells how to use the app.
 */
class HelpActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_help)
    }
}
