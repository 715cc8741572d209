/*
 * Requests READ_CALL_LOG and WRITE_CALL_LOG together and closes as soon as both are held. If
 * onCreate finds both already granted, it finishes at once. Otherwise the answer from the system
 * dialog comes back in onRequestPermissionsResult, which finishes only when every permission was
 * granted and leaves the screen open otherwise.
 */
package com.torlevo.clearcalls

import android.Manifest
import android.content.pm.PackageManager
import android.os.Bundle
import android.support.v4.app.ActivityCompat
import android.support.v4.content.ContextCompat
import android.support.v7.app.AppCompatActivity

/**
 * Asks for the call-log permissions and closes once they are granted, so MainActivity resumes and
 * counts the calls again.
 */
class PermissionActivity : AppCompatActivity() {

    val permissions = arrayOf(Manifest.permission.READ_CALL_LOG, Manifest.permission.WRITE_CALL_LOG)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_permission)

        when (permissions.all { ContextCompat.checkSelfPermission(this, it) == PackageManager.PERMISSION_GRANTED }) {
            true -> {
                finish()
            }
            else -> {
                ActivityCompat.requestPermissions(this, permissions, 1)
            }
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // all() is true on an empty array, for instance when the request is cancelled, so
        // isNotEmpty() keeps the screen open in that case.
        when (grantResults.isNotEmpty() && grantResults.all { it == PackageManager.PERMISSION_GRANTED }) {
            true -> {
                finish()
            }
            else -> {
            }
        }
    }
}
