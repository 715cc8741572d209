/*
 * Checks the password lock around MainActivity. It covers setting a password through
 * PWordActivity, the prompt raised on each resume and before Settings, and the menu refusing the
 * password screen once Settings turns the lock off. Dialog answers go through Screen.press, which
 * types into the dialog's edit1 field before clicking.
 */
package com.torlevo.clearcalls

import android.content.DialogInterface
import android.widget.Button
import android.widget.EditText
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
class PasswordTest {

    /**
     * Opens the password screen from the menu and saves the text; the screen has to close itself
     * after saving.
     */
    fun setPassword(activity: MainActivity, password: String) {
        shadowOf(activity).clickMenuItem(R.id.action_pword)
        val screen = Robolectric.buildActivity(PWordActivity::class.java, shadowOf(activity).nextStartedActivity).setup().get()
        (screen.findViewById(R.id.edt_Pword) as EditText).setText(password)
        (screen.findViewById(R.id.btn_SavePword) as Button).performClick()
        assertTrue(screen.isFinishing)
    }

    @Test
    fun aStoredPasswordIsAskedOnEveryResume() {
        val controller = Device.start(emptyList())
        setPassword(controller.get(), "1234")

        controller.pause().resume()
        assertEquals("Enter Your Password!", Screen.message())
        Screen.press(DialogInterface.BUTTON_POSITIVE, "1234")
        assertEquals("Correct Password", ShadowToast.getTextOfLatestToast())
        // A correct password starts nothing. A wrong one starts PermissionActivity, and the
        // neutral button toasts and finishes MainActivity.
        assertEquals(null, shadowOf(controller.get()).nextStartedActivity)

        controller.pause().resume()
        Screen.press(DialogInterface.BUTTON_POSITIVE, "4321")
        assertEquals("Wrong Password", ShadowToast.getTextOfLatestToast())
        assertEquals(PermissionActivity::class.java.name, shadowOf(controller.get()).nextStartedActivity.component!!.className)

        controller.pause().resume()
        Screen.press(DialogInterface.BUTTON_NEUTRAL)
        assertEquals("Please uninstall and re-install the App", ShadowToast.getTextOfLatestToast())
        assertTrue(controller.get().isFinishing)
    }

    @Test
    fun settingsOpenBehindThePasswordAndCanTurnTheLockOff() {
        val controller = Device.start(emptyList())
        val activity = controller.get()
        setPassword(activity, "1234")

        shadowOf(activity).clickMenuItem(R.id.action_settings)
        assertEquals("Enter Your Password!", Screen.message())
        // Settings does not open until the prompt is answered; only the correct password then
        // starts SettingsActivity.
        assertEquals(null, shadowOf(activity).nextStartedActivity)
        Screen.press(DialogInterface.BUTTON_POSITIVE, "1234")
        val settings = Robolectric.buildActivity(SettingsActivity::class.java, shadowOf(activity).nextStartedActivity).setup().get()
        // Tapping the first settings row toggles the password-security switch off.
        shadowOf(settings.listView).performItemClick(0)

        val dialogs = ShadowDialog.getShownDialogs().size
        controller.pause().resume()
        shadowOf(activity).clickMenuItem(R.id.action_pword)
        // With the switch off, the password menu item raises no new dialog and starts nothing; it
        // only toasts.
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size)
        assertEquals("Enable Password Security in Settings", ShadowToast.getTextOfLatestToast())
        assertEquals(null, shadowOf(activity).nextStartedActivity)
    }
}
