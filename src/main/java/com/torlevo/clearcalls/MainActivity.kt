/*
 * Lets the user pick filters (contact name, minimum call duration in seconds or minutes, a cutoff
 * date and a call type) and then deletes the matching call log entries, or erases the whole log,
 * by starting ClearCalls tasks. The current filters can be turned into a semicolon-separated
 * preset string, stored in a string set in the default shared preferences (up to five), and
 * restored later from the spinner. Each onResume calls refresh_UI, which reloads the presets into
 * the spinner, may show the password prompt, and either opens PermissionActivity or fills the name
 * autocomplete and the call count from the call log. fun_ClearSelection builds a where clause with
 * its arguments and counts the matching rows; delDialog then passes that same clause to ClearCalls
 * once the user confirms. Fields such as sType, cal, list_Preset and pref_ListPreset carry state
 * between these steps: for example, the sType set by fun_ClearSelection later picks the dialog
 * title and the task tag in delDialog.
 */
package com.torlevo.clearcalls

import android.Manifest
import android.app.DatePickerDialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.preference.PreferenceManager
import android.provider.CallLog
import android.support.design.widget.FloatingActionButton
import android.support.design.widget.Snackbar
import android.support.v4.content.ContextCompat
import android.support.v7.app.ActionBar
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.Toolbar
import android.text.InputType
import android.view.ContextThemeWrapper
import android.view.Gravity
import android.view.Menu
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.AutoCompleteTextView
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.StringTokenizer

class MainActivity : AppCompatActivity() {

    /**
     * Last string set read from the "pref_ListPreset" key, or null when nothing is saved or after
     * a reset. fun_LoadPreset dereferences it with !!, and relies on refresh_UI having filled it
     * before preset names appear in the spinner.
     */
    var pref_ListPreset: Set<String>? = null
    /**
     * True when a non-empty "pref_pword" is stored. It is recomputed in refresh_UI and in the
     * settings menu branch before either one decides whether to ask for the password.
     */
    var pword_found = false
    /**
     * Call type index from the radio group: 0 All, 1 Received, 2 Dialled, 3 Missed.
     * fun_ClearSelection sets it and writes it into the type condition of the query; delDialog
     * reads it later to choose the title and the ClearCalls tag.
     */
    var sType = 0
    /**
     * Copy of the "pref_firstTime" preference. onResume reads it with a default of true, so it is
     * true on the first run.
     */
    var pref_firstTime: Boolean = true

    /**
     * Stored password text. It is read again from preferences just before each comparison, so a
     * password changed elsewhere is used at once.
     */
    var pref_pword: String = ""
    /**
     * Date chosen in the picker. It starts at the current time and is the initial date each time
     * showDatePickerDialog opens. The local cal in onCreate shadows it there.
     */
    var cal = Calendar.getInstance()
    /**
     * Raw preset strings in the order the stored set iterates, not the order they were saved.
     * fun_SavePreset appends to it and uses its size to enforce the five-entry limit.
     */
    var list_Preset: ArrayList<String> = ArrayList<String>()
    /**
     * Spinner labels: "Saved Presets" at index 0, then each preset's name. So label i + 1 belongs
     * to list_Preset[i].
     */
    var list_Preset_Temp: ArrayList<String> = ArrayList<String>()

    /**
     * DatePickerDialog reports a 0-based month, which is what Calendar.MONTH expects, so the
     * values are copied into cal unchanged before updateDateInView reformats the text.
     */
    val dateSetListener: DatePickerDialog.OnDateSetListener = DatePickerDialog.OnDateSetListener { view, year, month, dayOfMonth ->
        cal.set(Calendar.YEAR, year)
        cal.set(Calendar.MONTH, month)
        cal.set(Calendar.DAY_OF_MONTH, dayOfMonth)
        updateDateInView()
    }

    /**
     * Only wires up listeners and the initial date text. Presets, the password prompt, contact
     * names and the call count are loaded later by onResume through refresh_UI.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        val toolbar = findViewById(R.id.toolbar) as Toolbar
        setSupportActionBar(toolbar)

        //Close when started with the EXIT extra
        if (intent.getBooleanExtra("EXIT", false)) {
            // finish() only schedules the close, so the rest of onCreate still runs. This is the
            // second half of the exit path started in onOptionsItemSelected.
            this.finish()
        }

        //FAB Handler
        val fab = findViewById(R.id.fab) as FloatingActionButton
        // The snackbar's action hands off to MailListener, which opens a mail composer.
        fab.setOnClickListener { view ->
            Snackbar.make(view, "Contact Brightfield Apps", Snackbar.LENGTH_LONG)
                    .setAction("E-Mail", MailListener()).show()
        }

        //Custom Action Bar Config
        val actionBar: ActionBar? = supportActionBar
        // Assumes supportActionBar is non-null, which holds once setSupportActionBar has been
        // given the toolbar.
        with(actionBar!!) {
            setLogo(R.mipmap.ic_launcher)
            setDisplayUseLogoEnabled(true)
            setDisplayShowHomeEnabled(true)
        }

        //Spinner Handler
        val spinner = findViewById(R.id.spn_Main) as Spinner
        // Chooses what to do from the item's text, not its position. The header item does nothing,
        // so when an adapter is set and the spinner reports its initial selection at index 0, no
        // preset is loaded.
        spinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>, view: View, position: Int, id: Long) {
                val strItem = parent.getItemAtPosition(position).toString()
                when (strItem) {
                    "Saved Presets" -> {
                        return
                    }
                    "Add New" -> {
                        fun_EditDialog("Preset")
                        return
                    }
                    else -> {
                        // Any other label is taken to be a preset name and looked up by
                        // fun_LoadPreset.
                        fun_LoadPreset(strItem)
                        return
                    }
                }
            }

            override fun onNothingSelected(parent: AdapterView<*>) {
                //DO NOTHING
            }
        }

        //Checkbox Minute
        val chkBoxTime = findViewById(R.id.chk_Time) as CheckBox
        // Only tells the user which unit applies. The actual conversion, multiplying by 60 when
        // checked, happens in fun_ClearSelection.
        chkBoxTime.setOnClickListener {
            when (chkBoxTime.isChecked) {
                true -> {
                    toast("Time in Minutes")
                }
                else -> {
                    toast("Time in Seconds")
                }
            }
        }

        //Save Preset
        val btn_SavePreset = findViewById(R.id.btn_SavePreset) as Button
        btn_SavePreset.setOnClickListener {
            // Branches on the button's label. fun_SavePreset changes it to "Reset All Presets"
            // once five presets exist; a reset sets it back.
            when (btn_SavePreset.text.toString().equals("Save Preset")) {
                true -> {
                    fun_EditDialog("Preset")
                }
                else -> {
                    //Perform Reset
                    fun_ClearPresets()
                    // fun_ClearPresets has already removed the set and refreshed the spinner.
                    // Resetting the label sends the next click back to the save dialog.
                    btn_SavePreset.text = "Save Preset"
                    Toast.makeText(this, "All Presets Cleared!", Toast.LENGTH_LONG).show()
                }
            }
        }

        //Date Picker Fxns
        (findViewById(R.id.edt_Date) as EditText).inputType = InputType.TYPE_NULL
        // This local calendar only supplies today's date for the initial text. The field cal, also
        // created at the current time, is what the picker uses.
        val cal = Calendar.getInstance()
        val curr_day: Int = cal.get(Calendar.DAY_OF_MONTH)
        // Calendar.MONTH is 0-based, so 1 is added for display. For example, March is 2 and is
        // shown as "03".
        val curr_month: Int = cal.get(Calendar.MONTH) + 1
        val curr_year: Int = cal.get(Calendar.YEAR)

        // Zero-padding such as 7 to "07" keeps the text in the dd/MM/yyyy form that
        // updateDateInView writes and that fun_ClearSelection splits on "/".
        val formatted_month = "%02d".format(curr_month)
        val formatted_day = "%02d".format(curr_day)

        (findViewById(R.id.edt_Date) as EditText).setText("" + formatted_day + "/" + formatted_month + "/" + curr_year)
        (findViewById(R.id.chk_Date) as CheckBox).setOnClickListener {
            (findViewById(R.id.edt_Date) as EditText).isEnabled = (findViewById(R.id.chk_Date) as CheckBox).isChecked
        }

        // inputType TYPE_NULL together with this listener means the date can only be changed
        // through the picker, never by typing.
        val date = (findViewById(R.id.edt_Date) as EditText)
        // Hides any open soft keyboard on every touch event. The picker opens only on ACTION_UP,
        // so one tap opens one dialog rather than one per event.
        date.setOnTouchListener { v, event ->
            val view = this.currentFocus
            if (view != null) {
                val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                imm.hideSoftInputFromWindow(view.windowToken, 0)
            }
            when (MotionEvent.ACTION_UP == event.action) {
                true -> {
                    (findViewById(R.id.edt_Date) as EditText).requestFocus()
                    showDatePickerDialog()
                }
                else -> {
                }
            }
            // Returning true consumes every touch, so the EditText's own touch handling never
            // runs.
            true
        }

        //Set TextView Drawables
        (findViewById(R.id.txt_ClearAll) as TextView).setCompoundDrawablesWithIntrinsicBounds(android.R.drawable.ic_menu_delete, 0, 0, 0)

        //Main Delete All Calls Listener
        (findViewById(R.id.txt_ClearAll) as TextView).setOnClickListener {
            //Check for Calls in Call Log
            val cr = contentResolver
            // A query with no projection, selection or arguments returns every row, so mTotal is
            // the full size of the call log shown in the erase dialog.
            val mUrl = CallLog.Calls.CONTENT_URI
            val mCursor = cr.query(mUrl, null, null, null, null)
            val mTotal = mCursor.getCount()
            mCursor.close()

            //Show Delete Dialog
            try {
                // fun_EraseDialog is declared with @Throws, so any exception is caught and printed
                // here instead of ending the click handler.
                fun_EraseDialog(mTotal)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        //Clear Selection
        val btn_ClearSel = findViewById(R.id.btn_ClearSel) as Button
        // Builds the filter query from the current selection and shows the confirmation dialog.
        btn_ClearSel.setOnClickListener {
            fun_ClearSelection()
        }
    }

    /**
     * Runs each time the activity comes back to the front, for example after SettingsActivity or
     * PermissionActivity, so presets, the password prompt and call counts are read again.
     */
    override fun onResume() {
        super.onResume()
        //Update UI
        refresh_UI()

        //Preference Manager
        val ent_Pref_Manager = PreferenceManager.getDefaultSharedPreferences(this)
        // Defaults to true when the key is missing, so only the first resume opens
        // SettingsActivity.
        pref_firstTime = ent_Pref_Manager.getBoolean("pref_firstTime", true)

        var editor = ent_Pref_Manager.edit()

        when (pref_firstTime) {
            true -> {
                val intent_settings = Intent(this, SettingsActivity::class.java)
                startActivity(intent_settings)

                editor.putBoolean("pref_firstTime", false)
                // commit() writes synchronously before the toast, so a quick return to this
                // activity already reads false. Its boolean result is ignored.
                editor.commit()

                Toast.makeText(this, "You can lock the App with a password! Check Settings", Toast.LENGTH_LONG).show()
            }
            else -> {
            }
        }
    }

    /**
     * Rebuilds everything that depends on preferences or the call log. Because onResume calls it,
     * the password dialog reappears on every resume while a password is stored and protection is
     * on.
     */
    fun refresh_UI() {
        //Preference Manager
        val ent_Pref_Manager = PreferenceManager.getDefaultSharedPreferences(this)

        //Load presets
        pref_ListPreset = ent_Pref_Manager.getStringSet("pref_ListPreset", null)
        when (pref_ListPreset != null) {
            true -> {
                list_Preset.clear()
                // The stored set is copied into a new list, so later edits to list_Preset never
                // change the instance returned by getStringSet.
                list_Preset = ArrayList(pref_ListPreset!!)

                //Add to Temp Array and tokenize
                list_Preset_Temp.clear()
                // The header sits at index 0 so that the spinner's default selection triggers no
                // preset load.
                list_Preset_Temp.add("Saved Presets")
                for (i in list_Preset.indices) {
                    // fun_Token keeps the text before the first ";". For example,
                    // "Work;None;0;N;DATE;N;0;" gives "Work".
                    list_Preset_Temp.add(fun_Token(list_Preset[i]))
                }
            }
            else -> {
                // list_Preset_Temp keeps its old items here, but it is only used when list_Preset
                // is non-empty.
                list_Preset.clear()
            }
        }

        //Check if Presets were Saved
        when (list_Preset.isNotEmpty()) {
            true -> {
                val adapter = ArrayAdapter<String>(this, R.layout.spinner_item, list_Preset_Temp)
                adapter.setDropDownViewResource(R.layout.spinner_dropdown)
                (findViewById(R.id.spn_Main) as Spinner).adapter = adapter
            }
            else -> {
                //When no Presets are Saved
                val spinAdapter = ArrayAdapter.createFromResource(this, R.array.drop_Main, R.layout.spinner_item)
                spinAdapter.setDropDownViewResource(R.layout.spinner_dropdown)
                (findViewById(R.id.spn_Main) as Spinner).adapter = spinAdapter
            }
        }

        //Find out if Password is Present
        var settings_Password = ent_Pref_Manager.getBoolean("settings_Password", true)
        when (settings_Password) {
            true -> {
                pref_pword = ent_Pref_Manager.getString("pref_pword", "")
                // An empty string means no password has been set.
                pword_found = !pref_pword.equals("")
                when (pword_found) {
                    true -> {
                        // Opens the non-cancelable prompt, so the rest of the screen stays behind
                        // it until Submit or Forgot Password is pressed.
                        fun_EditDialog("Password")
                        Toast.makeText(this, "Please enter the Password", Toast.LENGTH_SHORT).show()
                    }
                    else -> {
                    }
                }
            }
            else -> {
            }
        }

        //Check for Permission and update Calls Found Text
        val mPermission = Manifest.permission.READ_CALL_LOG

        // Any result other than PERMISSION_DENIED is treated as granted, and only then is the call
        // log queried.
        when (ContextCompat.checkSelfPermission(applicationContext, mPermission)) {
            PackageManager.PERMISSION_DENIED -> {
                (findViewById(R.id.txt_CallsFound) as TextView).text = "0 Calls Found"

                //Show Permission Activity
                val intent = Intent(this, PermissionActivity::class.java)
                // The counter is set to zero before PermissionActivity opens, so no stale count is
                // shown while the permission is missing.
                startActivity(intent)
            }
            else -> {
                //Populate Contact List
                val mContacts_List = ArrayList<String>()
                mContacts_List.clear()
                // Marks that the current row's name is already in the list. It is reset for each
                // row.
                var flag: Boolean = false

                // The adapter keeps a reference to mContacts_List, so the names added below are
                // the suggestions it offers.
                val adapter = ArrayAdapter<String>(this, android.R.layout.simple_dropdown_item_1line, mContacts_List)

                val cr = contentResolver
                val mUrl = CallLog.Calls.CONTENT_URI
                // Only CACHED_NAME is requested, so column 0 of each row is that name.
                val q_proj = arrayOf(CallLog.Calls.CACHED_NAME)
                val mCursor = cr.query(mUrl, q_proj, null, null, null)

                when (mCursor.moveToFirst()) {
                    true -> do {
                        flag = false
                        // Rows with no cached name are skipped, so the suggestions hold only
                        // names.
                        when (mCursor.isNull(0)) {
                            true -> {

                            }
                            else -> {
                                // A linear scan with exact, case-sensitive equality removes
                                // duplicates. For example, the rows "Ann", "Bob", "Ann" give
                                // ["Ann", "Bob"]. The cost is proportional to rows times distinct
                                // names.
                                for (i in 0..mContacts_List.size - 1) {
                                    when (mContacts_List.get(i).equals(mCursor.getString(0))) {
                                        true -> {
                                            flag = true
                                        }
                                        else -> {

                                        }
                                    }
                                }
                                when (flag) {
                                    true -> {

                                    }
                                    else -> {
                                        mContacts_List.add(mCursor.getString(0))
                                    }
                                }
                            }
                        }
                    } while (mCursor.moveToNext())
                    else -> {
                    }
                }
                mCursor.close()

                //Apply Adapter for Autocomplete
                (findViewById(R.id.edt_Name) as AutoCompleteTextView).setAdapter(adapter)

                //Check for Calls in Call Log
                val mCursor1 = cr.query(mUrl, null, null, null, null)
                // Counts every row, with no filter, for the "Calls Found" label.
                val mTotal = mCursor1.count

                when (mTotal > 0) {
                    true -> {
                        (findViewById(R.id.txt_CallsFound) as TextView).text = "" + mTotal + " Calls Found"
                    }
                    else -> {
                        (findViewById(R.id.txt_CallsFound) as TextView).text = "0 Calls Found"
                    }
                }
                mCursor1.close()
            }
        }
    }

    /**
     * Long, centred toast used for the confirmations on this screen.
     */
    private fun toast(txt_Message: String) {
        val ent_Toast = Toast.makeText(this, txt_Message, Toast.LENGTH_LONG)
        ent_Toast.setGravity(Gravity.CENTER, 0, 0)
        ent_Toast.show()
    }

    /**
     * Opens on the date held in cal, which is the last picked date or today. Text written into
     * edt_Date by fun_LoadPreset does not change cal.
     */
    private fun showDatePickerDialog() {
        DatePickerDialog(this@MainActivity, dateSetListener, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH)).show()
    }

    /**
     * The pattern matches the one built in onCreate. Locale.US keeps the digits ASCII, so the
     * StringTokenizer and toInt in fun_ClearSelection can parse them.
     */
    private fun updateDateInView() {
        val myFormat = "dd/MM/yyyy"
        val sdf = SimpleDateFormat(myFormat, Locale.US)
        (findViewById(R.id.edt_Date) as EditText).setText(sdf.format(cal.getTime()))
    }

    /**
     * Putting a null set removes the key, so the next getStringSet with a null default returns
     * null. refresh_UI then switches the spinner back to the drop_Main entries.
     */
    fun fun_ClearPresets() {
        val ent_Pref_Manager = PreferenceManager.getDefaultSharedPreferences(this)
        val editor = ent_Pref_Manager.edit()

        editor.putStringSet("pref_ListPreset", null)
        editor.commit()

        //Load Presets
        pref_ListPreset = ent_Pref_Manager.getStringSet("pref_ListPreset", null)
        refresh_UI()
    }

    /**
     * Returns the preset name, which is the text before the first ";". The second nextToken
     * requires at least two tokens, which the seven-field strings from fun_SavePreset always have.
     */
    fun fun_Token(pass_Token: String): String {
        //Preset name is the first token
        val tokens = StringTokenizer(pass_Token, ";")
        // The field layout relies on no field containing ";", because the tokenizer splits on
        // every one.
        val sref_Item0 = tokens.nextToken()
        tokens.nextToken()

        return sref_Item0
    }

    /**
     * Finds the preset whose name equals the chosen spinner label and copies its seven fields back
     * into the form.
     */
    fun fun_LoadPreset(pass_PresetKey: String) {
        var found_Preset = ""

        list_Preset.clear()
        // Rebuilt from pref_ListPreset, which is non-null whenever a preset name can be chosen in
        // the spinner.
        list_Preset = ArrayList(pref_ListPreset!!)

        var key_Found: Boolean = false

        //Tokenize and find Preset
        for (i in list_Preset.indices) {
            // The loop does not stop at the first match, so if two presets share a name, the last
            // one in set order is loaded.
            when (fun_Token(list_Preset[i]).equals(pass_PresetKey)) {
                true -> {
                    found_Preset = list_Preset[i]
                    key_Found = true
                }
                else -> {

                }
            }
        }

        when (key_Found) {
            false -> {
                Toast.makeText(this, "Preset Not Found", Toast.LENGTH_LONG).show()
            }
            else -> {
                // Field order: name, contact, duration, minutes flag, date text, date flag, type
                // index. For example, "Work;None;30;Y;DATE;N;3;" loads an empty name, 30, minutes
                // checked, the date, date unchecked, and Missed.
                val tokens = StringTokenizer(found_Preset, ";")
                val sref_Item0 = tokens.nextToken()
                val sref_Item1 = tokens.nextToken()
                val sref_Item2 = tokens.nextToken()
                val sref_Item3 = tokens.nextToken()
                val sref_Item4 = tokens.nextToken()
                val sref_Item5 = tokens.nextToken()
                val sref_Item6 = tokens.nextToken()

                //Update UI
                when (sref_Item1.equals("None")) {
                    true -> {
                        (findViewById(R.id.edt_Name) as AutoCompleteTextView).setText("")
                    }
                    else -> {
                        (findViewById(R.id.edt_Name) as AutoCompleteTextView).setText(sref_Item1)
                    }
                }

                when (sref_Item2.equals("0")) {
                    true -> {
                        (findViewById(R.id.edt_Time) as EditText).setText("")
                    }
                    else -> {
                        (findViewById(R.id.edt_Time) as EditText).setText(sref_Item2)
                    }
                }

                (findViewById(R.id.chk_Time) as CheckBox).isChecked = sref_Item3.equals("Y")
                (findViewById(R.id.edt_Date) as EditText).setText(sref_Item4)
                (findViewById(R.id.chk_Date) as CheckBox).isChecked = sref_Item5.equals("Y")

                // The index chooses a RadioGroup child by position. The checks below only select
                // it when its label matches the expected type, so a mismatch leaves the current
                // selection unchanged.
                val rdButton = ((findViewById(R.id.radioGroup) as RadioGroup).getChildAt(sref_Item6.toInt()) as RadioButton)

                when (sref_Item6) {
                    "0" -> {
                        when (rdButton.text.toString().equals("All")) {
                            true -> {
                                rdButton.isChecked = true
                            }
                            else -> {

                            }
                        }
                    }
                    "1" -> {
                        when (rdButton.text.toString().equals("Received")) {
                            true -> {
                                rdButton.isChecked = true
                            }
                            else -> {

                            }
                        }
                    }
                    "2" -> {
                        when (rdButton.text.toString().equals("Dialled")) {
                            true -> {
                                rdButton.isChecked = true
                            }
                            else -> {

                            }
                        }
                    }
                    "3" -> {
                        when (rdButton.text.toString().equals("Missed")) {
                            true -> {
                                rdButton.isChecked = true
                            }
                            else -> {

                            }
                        }
                    }
                }

                // The success toast is shown whether or not a radio button was checked above.
                toast("Preset " + sref_Item0 + " Loaded Successfully!")
            }
        }
    }

    /**
     * Builds the preset string in the exact order fun_LoadPreset reads it. For example, name
     * "Work", no contact, time "30", minutes checked, date unchecked and Missed give
     * "Work;None;30;Y;DATE;N;3;".
     */
    fun fun_SavePreset(pass_PresetName: String) {
        var selection_String: String = ""

        //Construct Preset String
        selection_String = pass_PresetName + ";"

        when ((findViewById(R.id.edt_Name) as AutoCompleteTextView).text.toString().equals("")) {
            true -> {
                selection_String += "None" + ";"
            }
            else -> {
                selection_String += (findViewById(R.id.edt_Name) as AutoCompleteTextView).text.toString() + ";"
            }
        }

        when ((findViewById(R.id.edt_Time) as EditText).text.toString() == "") {
            true -> {
                selection_String += "0" + ";"
            }
            else -> {
                selection_String += (findViewById(R.id.edt_Time) as EditText).text.toString() + ";"
            }
        }

        when ((findViewById(R.id.chk_Time) as CheckBox).isChecked) {
            true -> {
                selection_String += "Y" + ";"
            }
            else -> {
                selection_String += "N" + ";"
            }
        }

        when ((findViewById(R.id.chk_Date) as CheckBox).isChecked) {
            true -> {
                // The date text is always stored, and the Y or N after it records whether the date
                // filter was on.
                selection_String += (findViewById(R.id.edt_Date) as EditText).text.toString() + ";" + "Y" + ";"
            }
            else -> {
                selection_String += (findViewById(R.id.edt_Date) as EditText).text.toString() + ";" + "N" + ";"
            }
        }

        val selectedId = (findViewById(R.id.radioGroup) as RadioGroup).checkedRadioButtonId
        // Looks up the checked button by its id, which assumes one button in the group is checked.
        val rdButton = (findViewById(selectedId) as RadioButton)

        // A label outside these four adds nothing, which leaves the string with six fields.
        when (rdButton.text.toString()) {
            "All" -> {
                selection_String += "0" + ";"
            }
            "Received" -> {
                selection_String += "1" + ";"
            }
            "Dialled" -> {
                selection_String += "2" + ";"
            }
            "Missed" -> {
                selection_String += "3" + ";"
            }
        }

        //Retrieve Preferences
        val ent_Pref_Manager = PreferenceManager.getDefaultSharedPreferences(this)

        //Updating List_Preset
        when (list_Preset.size >= 5) {
            true -> {

                toast("Max Entries 5 Reached")
                (findViewById(R.id.btn_SavePreset) as Button).text = "Reset All Presets"
            }
            else -> {
                list_Preset.add(selection_String)
                val editor = ent_Pref_Manager.edit()

                // A fresh HashSet is stored rather than the instance from getStringSet. Identical
                // strings collapse into one, so saving the same selection under the same name
                // twice keeps one entry.
                pref_ListPreset = HashSet(list_Preset)
                editor.putStringSet("pref_ListPreset", pref_ListPreset)
                editor.commit()

                //Load Presets
                pref_ListPreset = ent_Pref_Manager.getStringSet("pref_ListPreset", null)
                Toast.makeText(this, "Saved Successfully", Toast.LENGTH_LONG).show()
                // Rebuilds the spinner with the new name. Like any refresh_UI call, it also shows
                // the password prompt again if a password is set.
                refresh_UI()
            }
        }
    }

    /**
     * Turns the form into a selection string with placeholder arguments, counts the matching rows,
     * and hands both to delDialog.
     */
    fun fun_ClearSelection() {
        var sDuration: String = ""
        var q_where_name: String = ""
        var q_where_type: String = ""
        var q_where: String = ""
        val q_args = ArrayList<String>()

        //Determine which Radio Button is Selected
        val selectedId = (findViewById(R.id.radioGroup) as RadioGroup).checkedRadioButtonId
        val rdButton = (findViewById(selectedId) as RadioButton)

        // sType changes only for these four labels. Any other label keeps the previous value.
        when (rdButton.text.toString()) {
            "All" -> {
                sType = 0
            }
            "Received" -> {
                sType = 1
            }
            "Dialled" -> {
                sType = 2
            }
            "Missed" -> {
                sType = 3
            }
        }

        //Retrieve Duration
        when ((findViewById(R.id.edt_Time) as EditText).text.toString() == "") {
            true -> {
                sDuration = "0"
            }
            else -> {
                sDuration = (findViewById(R.id.edt_Time) as EditText).text.toString()
            }
        }

        // toInt needs an integer string. An empty field was already replaced by "0", which gives
        // no duration limit.
        var iDuration = sDuration.toInt()

        when ((findViewById(R.id.chk_Time) as CheckBox).isChecked) {
            true -> {
                // Minutes become seconds, for example 2 becomes 120, because the duration column
                // stores seconds.
                iDuration = iDuration * 60
            }
            else -> {
                //DO NOTHING
            }
        }

        //Prepare Name Search
        val iName = (findViewById(R.id.edt_Name) as AutoCompleteTextView).text.toString()
        // The name goes through a "?" placeholder and is added to q_args, so the typed text is
        // bound as a value instead of being inserted into the SQL.
        q_where_name = " AND name = ?"

        //Prepare Call Type Search
        when (sType == 2) {
            true -> {
                q_where_type = " AND (type = " + sType + " OR type = 5)" //Dialled calls also match type 5
            }
            else -> {
                // sType is one of 0 to 3 and is inserted directly; this branch is only added to
                // the clause when the type is not All.
                q_where_type = " AND type = " + sType //Condition for Incoming and Missed calls
            }
        }

        //Calculate Duration Search
        q_where = "duration" + " >= " + iDuration

        //Settings for Where Conditions in Query
        when ((findViewById(R.id.edt_Name) as AutoCompleteTextView).text.toString() != "") {
            // The argument is added only together with its placeholder, so the count of "?" marks
            // always equals q_args.size.
            true -> {
                q_where += q_where_name
                q_args.add(iName)
            }
            else -> {
                //Do Nothing
            }
        }

        // All adds no type condition, so rows of every type match.
        when (rdButton.text.toString() != "All") {
            true -> {
                q_where += q_where_type
            }
            else -> {
                //Do Nothing
            }
        }

        when ((findViewById(R.id.chk_Date) as CheckBox).isChecked) {
            true -> {
                var dateVal = (findViewById(R.id.edt_Date) as EditText).text.toString()
                // Expects exactly the dd/MM/yyyy text. Fewer than three "/"-separated parts would
                // make nextToken throw.
                val tokens = StringTokenizer(dateVal, "/")
                val sref_Date1 = tokens.nextToken()
                val sref_Date2 = tokens.nextToken()
                val sref_Date3 = tokens.nextToken()

                val day = sref_Date1.toInt()
                val month = sref_Date2.toInt() - 1 //Calendar months start at 0
                val year = sref_Date3.toInt()

                // The result is appended as "date <= value", so only entries on or before that
                // point match.
                val iDate = ClearCalls.createDate(year, month, day)

                q_where = q_where + " AND date <= " + iDate
            }
            else -> {
                //DO NOTHING
            }
        }

        //Final Check to ensure Permission
        val mPermission = Manifest.permission.READ_CALL_LOG

        // The permission is checked again here because it can be revoked while the activity is
        // open.
        when (ContextCompat.checkSelfPermission(applicationContext, mPermission)) {
            PackageManager.PERMISSION_DENIED -> {
                //Show Permission Activity
                val intent = Intent(this, PermissionActivity::class.java)
                startActivity(intent)
            }
            else -> {
                //Show Delete Dialog
                val cr = contentResolver
                val mUrl = CallLog.Calls.CONTENT_URI
                // Uses the same clause and arguments that will later go to ClearCalls, so the
                // count shown matches the rows the deletion is given at that moment.
                val mCursor = cr.query(mUrl, null, q_where, q_args.toTypedArray(), null)
                val num_tobe = mCursor.getCount()
                mCursor.close()

                try {
                    // delDialog is declared with @Throws, so any failure while building the dialog
                    // is printed instead of crashing the click.
                    delDialog(num_tobe, q_where, q_args.toTypedArray())
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }
    }

    /**
     * Confirms a filtered deletion. The title comes from sType and the message from the row count;
     * Proceed starts a ClearCalls task tagged "delete" plus the type index, with the caller's
     * clause and arguments.
     */
    @Throws(Exception::class)
    fun delDialog(row_nums: Int?, q_where: String, q_args: Array<String>) {
        val cbuilder = AlertDialog.Builder(ContextThemeWrapper(this, R.style.myDialog))
        when (sType) {
            0 -> {
                cbuilder.setTitle("Warning: Delete Calls (All)")
            }
            1 -> {
                cbuilder.setTitle("Warning: Delete Calls (Received)")
            }
            2 -> {
                cbuilder.setTitle("Warning: Delete Calls (Dialled)")
            }
            3 -> {
                cbuilder.setTitle("Warning: Delete Calls (Missed)")
            }
        }
        cbuilder.setIcon(R.mipmap.ic_launcher)

        // 0 shows a no-calls message, 1 uses the singular form, and any other count uses the
        // plural, for example "Delete all 12 Entries from Call Log?".
        when (row_nums != null && row_nums == 0) {
            true -> {
                cbuilder.setMessage("No Calls found to be deleted!")
            }
            else -> {
                when (row_nums != null && row_nums == 1) {
                    true -> {
                        cbuilder.setMessage("Delete " + row_nums + " Entry from Call Log?")
                    }
                    else -> {
                        cbuilder.setMessage("Delete all " + row_nums + " Entries from Call Log?")
                    }
                }
            }
        }

        // Proceed starts the task even when the count is 0; only the "please wait" toast depends
        // on the count. row_nums!! relies on fun_ClearSelection always passing an Int.
        cbuilder.setPositiveButton("Proceed") { dialog, which ->
            when (row_nums!! > 0) {
                true -> {
                    Toast.makeText(this, "Deleting Calls... Please Wait!", Toast.LENGTH_LONG).show()
                }
                else -> {

                }
            }

            // Hands on the where clause and arguments built in fun_ClearSelection, so exactly the
            // counted entries are deleted.
            when (sType) {
                // The four branches differ only in the tag passed to ClearCalls. An sType outside
                // 0 to 3 starts no task.
                0 -> {
                    val meraseCalls = ClearCalls(this, "delete0", q_where, q_args)
                    meraseCalls.execute()
                }
                1 -> {
                    val meraseCalls = ClearCalls(this, "delete1", q_where, q_args)
                    meraseCalls.execute()
                }
                2 -> {
                    val meraseCalls = ClearCalls(this, "delete2", q_where, q_args)
                    meraseCalls.execute()
                }
                3 -> {
                    val meraseCalls = ClearCalls(this, "delete3", q_where, q_args)
                    meraseCalls.execute()
                }
            }

            // The Save Preset button is re-enabled only when a deletion with matching rows was
            // started.
            when (row_nums > 0) {
                true -> {
                    //Enable Save Preset
                    (findViewById(R.id.btn_SavePreset) as Button).setEnabled(true)
                }
                else -> {

                }
            }
        }

        // Cancel closes the dialog without starting any ClearCalls task.
        cbuilder.setNegativeButton("Cancel") { dialog, which ->
            dialog.dismiss()
        }
        val dialog: AlertDialog = cbuilder.create()
        dialog.show()
    }

    /**
     * Confirms erasing the whole call log. ClearCalls gets the "erase" tag and no clause, and
     * Proceed starts it even when the count is 0.
     */
    @Throws(Exception::class)
    fun fun_EraseDialog(row_nums: Int?) {
        val cbuilder = AlertDialog.Builder(ContextThemeWrapper(this, R.style.myDialog))
        cbuilder.setTitle("Warning: Erase All Calls")
        cbuilder.setIcon(R.mipmap.ic_launcher)

        when (row_nums != null && row_nums == 0) {
            true -> {
                cbuilder.setMessage("No Calls Found!")
            }
            else -> {
                // Any count other than 0, including null, falls through to this message with the
                // value inserted as text.
                cbuilder.setMessage("Clear all " + row_nums + " Entries from Call Log?")
            }
        }

        cbuilder.setPositiveButton("Proceed") { dialog, which ->
            val meraseCalls = ClearCalls(this, "erase")
            meraseCalls.execute()
        }

        cbuilder.setNegativeButton("Cancel") { dialog, which ->
            dialog.dismiss()
        }
        val dialog: AlertDialog = cbuilder.create()
        dialog.show()
    }

    /**
     * Shows one input dialog (layout cust_editlayout, field edit1) for three tags. "Preset" saves
     * the selection, "Password" guards the main screen, and "Settings" guards SettingsActivity.
     * Any other tag gives a dialog with only the input view.
     */
    @Throws(Exception::class)
    fun fun_EditDialog(var_Tag: String) {
        val cbuilder = AlertDialog.Builder(ContextThemeWrapper(this, R.style.myDialog))

        val inflater = layoutInflater
        val dialogView = inflater.inflate(R.layout.cust_editlayout, null)

        val edt_Input = dialogView.findViewById(R.id.edit1) as EditText
        cbuilder.setView(dialogView)

        when (var_Tag.equals("Preset")) {
            true -> {
                cbuilder.setTitle("Save Preset")
                cbuilder.setIcon(R.mipmap.ic_launcher)
                cbuilder.setMessage("Do you want to Save Current Selection?")

                cbuilder.setPositiveButton("Save") { dialog, which ->
                    when (edt_Input.text.isBlank()) {
                        true -> {
                            Toast.makeText(this, "No Preset Name Entered", Toast.LENGTH_LONG).show()
                        }
                        else -> {
                            //Function Save
                            fun_SavePreset(edt_Input.text.toString())
                        }
                    }
                }

                cbuilder.setNegativeButton("Cancel") { dialog, which ->
                    dialog.dismiss()
                }
            }
            else -> {
                //Password Check
                when (var_Tag.equals("Password")) {
                    true -> {
                        // The stored password is read again at submit time, and the comparison is
                        // exact and case-sensitive.
                        cbuilder.setTitle("Password Check")
                        cbuilder.setIcon(R.mipmap.ic_launcher)
                        cbuilder.setMessage("Enter Your Password!")
                        // Not cancelable and without a Cancel button. Back cannot dismiss it; Submit
                        // closes it, Forgot Password closes the App.
                        cbuilder.setCancelable(false)

                        cbuilder.setPositiveButton("Submit") { dialog, which ->
                            val ent_Pref_Manager = PreferenceManager.getDefaultSharedPreferences(this)
                            pref_pword = ent_Pref_Manager.getString("pref_pword", "")
                            val pword_match = pref_pword.equals(edt_Input.text.toString())

                            when (pword_match) {
                                true -> {
                                    Toast.makeText(this, "Correct Password", Toast.LENGTH_LONG).show()
                                }
                                else -> {
                                    // A wrong password opens PermissionActivity and shows a toast.
                                    // The dialog itself is closed by the button.
                                    val intent = Intent(this, PermissionActivity::class.java)
                                    startActivity(intent)
                                    Toast.makeText(this, "Wrong Password", Toast.LENGTH_LONG).show()
                                }
                            }
                        }

                        cbuilder.setNeutralButton("Forgot Password") { dialog, which ->
                            toast("Please uninstall and re-install the App")
                            // Closes this activity after telling the user how to get back in.
                            finish()
                        }
                    }
                    else -> {
                        //Password Check for Settings
                        when (var_Tag.equals("Settings")) {
                            true -> {
                                cbuilder.setTitle("Password Check")
                                cbuilder.setIcon(R.mipmap.ic_launcher)
                                cbuilder.setMessage("Enter Your Password!")
                                // Not cancelable, like the main password prompt. Here Forgot
                                // Password only shows the toast and leaves the activity open.
                                cbuilder.setCancelable(false)

                                cbuilder.setPositiveButton("Submit") { dialog, which ->
                                    val ent_Pref_Manager = PreferenceManager.getDefaultSharedPreferences(this)
                                    pref_pword = ent_Pref_Manager.getString("pref_pword", "")
                                    val pword_match = pref_pword.equals(edt_Input.text.toString())

                                    when (pword_match) {
                                        true -> {
                                            // SettingsActivity opens only after a correct
                                            // password.
                                            val intent_settings = Intent(this, SettingsActivity::class.java)
                                            startActivity(intent_settings)
                                            Toast.makeText(this, "Correct Password", Toast.LENGTH_LONG).show()
                                        }
                                        else -> {
                                            val intent = Intent(this, PermissionActivity::class.java)
                                            startActivity(intent)
                                            Toast.makeText(this, "Wrong Password", Toast.LENGTH_LONG).show()
                                        }
                                    }
                                }

                                cbuilder.setNeutralButton("Forgot Password") { dialog, which ->
                                    toast("Please uninstall and re-install the App")
                                }
                            }
                            else -> {

                            }
                        }
                    }
                }
            }
        }

        // All three tag branches share this create-and-show step.
        val dialog: AlertDialog = cbuilder.create()
        dialog.show()
    }

    /**
     * Walks every row and every column of the full call log and shows a toast with the value of
     * the "duration" column, one toast per row.
     */
    fun fun_Test() {
        val cr = contentResolver
        val mUrl = CallLog.Calls.CONTENT_URI
        val mCursor = cr.query(mUrl, null, null, null, null)

        val columnNames = mCursor.columnNames
        val columnCount: Int = mCursor.getColumnCount()

        when (mCursor.moveToFirst()) {
            true -> do {
                for (i in 0..columnCount - 1) {
                    when (columnNames[i].equals("duration")) {
                        true -> {
                            Toast.makeText(this, "Col: " + columnNames[i] + " | Val: " + mCursor.getString(i), Toast.LENGTH_LONG).show()
                        }
                        else -> {

                        }
                    }
                }
            } while (mCursor.moveToNext())
            else -> {
            }
        }
        mCursor.close()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_main, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // Relaunches this activity with its own intent, FLAG_ACTIVITY_CLEAR_TOP and the EXIT
            // extra. The recreated instance sees EXIT in onCreate and finishes, which closes the
            // screen.
            R.id.action_exit -> {
                //Restart with the EXIT extra to close the App
                intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
                intent.putExtra("EXIT", true)
                startActivity(intent)
                return true
            }
            R.id.action_pword -> {
                val ent_Pref_Manager = PreferenceManager.getDefaultSharedPreferences(this)
                // The password editor opens only while password security is enabled, which is the
                // default when the key is missing.
                var settings_Password = ent_Pref_Manager.getBoolean("settings_Password", true)
                when (settings_Password) {
                    true -> {
                        val intent_pword = Intent(this, PWordActivity::class.java)
                        startActivity(intent_pword)
                    }
                    else -> {
                        Toast.makeText(this, "Enable Password Security in Settings", Toast.LENGTH_LONG).show()
                    }
                }
                return true
            }
            R.id.action_settings -> {
                val ent_Pref_Manager = PreferenceManager.getDefaultSharedPreferences(this)

                // The settings screen is guarded only when a password is stored and protection is
                // on. In every other case it opens directly.
                var settings_Password = ent_Pref_Manager.getBoolean("settings_Password", true)
                pref_pword = ent_Pref_Manager.getString("pref_pword", "")
                pword_found = !pref_pword.equals("")

                when (pword_found) {
                    true -> {
                        when (settings_Password) {
                            true -> {
                                fun_EditDialog("Settings")
                            }
                            else -> {
                                val intent_settings = Intent(this, SettingsActivity::class.java)
                                startActivity(intent_settings)
                            }
                        }
                    }
                    else -> {
                        val intent_settings = Intent(this, SettingsActivity::class.java)
                        startActivity(intent_settings)
                    }
                }
                return true
            }
            R.id.action_help -> {
                // Opens the help screen.
                val intent_help = Intent(this, HelpActivity::class.java)
                startActivity(intent_help)
                return true
            }
            R.id.action_share -> {
                val shareText = "ClearCalls is an Awesome App! Try it: https://play.google.com/store/apps/details?id=com.example.clearcalls"
                // Sends the share text as a plain-text ACTION_SEND intent, and the system picks
                // the receiving app.
                val shareIntent = Intent()
                shareIntent.action = Intent.ACTION_SEND
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText)
                shareIntent.type = "text/plain"
                startActivity(shareIntent)
                return true
            }
        }

        // Items not handled above go to the default handling.
        return super.onOptionsItemSelected(item)
    }

    /**
     * Starts an ACTION_SENDTO intent with a mailto URI for the fixed contact address, so only apps
     * that accept mailto links receive it.
     */
    private inner class MailListener : View.OnClickListener {
        override fun onClick(v: View) {
            val emailIntent = Intent(Intent.ACTION_SENDTO, Uri.fromParts(
                    "mailto", "contact@mail.example", null))
            startActivity(emailIntent)
        }
    }
}
