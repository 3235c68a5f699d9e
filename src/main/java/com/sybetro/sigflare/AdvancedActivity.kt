/*
 * A settings screen that loads the stored config and alert contacts, lets the user edit them, and
 * writes them back. load runs on lifecycleScope from onCreate; it fills the form, the contact list
 * and the threshold set, and reads the account plan. The plan decides whether more than one
 * contact or threshold is allowed. Contacts come from the system picker through a shared
 * permission launcher and are held in chosenContacts until save. Save replaces the stored contacts
 * with that list, writes the config, may post the device label to the server, starts or stops
 * FlareService, and then closes the screen.
 */
package com.sybetro.sigflare

import android.Manifest
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.ContactsContract
import android.view.MotionEvent
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import com.google.android.material.button.MaterialButton
import com.sybetro.sigflare.data.AppDatabase
import com.sybetro.sigflare.data.ConfigEntity
import com.sybetro.sigflare.data.ContactEntity
import com.sybetro.sigflare.databinding.ActivityAdvancedBinding
import com.sybetro.sigflare.service.FlareService
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import kotlin.comparisons.reverseOrder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

class AdvancedActivity : AppCompatActivity() {
    private lateinit var binding: ActivityAdvancedBinding
    /**
     * Set by load from the "plan" preference and false until then. When false, the contact list
     * and threshold set are held to one entry each in load, save, addThresholdFromSpinner and
     * onContactPicked.
     */
    private var proEnabled = false
    /**
     * When true, requestSetupPermissions leaves out the SMS and phone-state permissions.
     */
    private var wifiPlan = false
    private val db by lazy { AppDatabase.get(this) }
    /**
     * Fields of the most recently picked or loaded contact; save overwrites chosenPhone with the
     * text of smsNumberInput.
     */
    private var chosenName = ""
    private var chosenPhone = ""
    private var chosenEmail = ""
    /**
     * The working contact list shown in contactsContainer; save deletes every stored contact and
     * upserts this list in their place.
     */
    private val chosenContacts = mutableListOf<ContactEntity>()
    /**
     * Kept in descending order with no duplicates: adding 20, 50 and 20 leaves [50, 20].
     */
    private val thresholds = sortedSetOf(reverseOrder<Int>())

    /**
     * The result map holds only the permissions of that request, so a setup-permission request
     * from requestSetupPermissions never opens the picker.
     */
    private val permissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { granted ->
        // Only chooseContact asks for READ_CONTACTS; its grant opens the picker that waited for it.
        if (granted[Manifest.permission.READ_CONTACTS] == true) pickContact.launch(null)
    }

    /**
     * A null Uri means the picker was dismissed, and nothing changes.
     */
    private val pickContact = registerForActivityResult(
        ActivityResultContracts.PickContact()
    ) { contactUri ->
        if (contactUri != null) onContactPicked(contactUri)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityAdvancedBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // Each of these fields gets a clear icon and keyboard handling from addClearButton.
        listOf(binding.deviceLabelInput, binding.smsNumberInput, binding.noteInput).forEach(::addClearButton)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        binding.chooseContactButton.setOnClickListener { chooseContact() }
        binding.addThresholdButton.setOnClickListener { addThresholdFromSpinner() }
        binding.saveButton.setOnClickListener { save() }
        binding.noteInput.setOnClickListener {
            binding.noteInput.requestFocus()
            binding.noteInput.post {
                (getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager)
                    .showSoftInput(binding.noteInput, InputMethodManager.SHOW_IMPLICIT)
            }
        }
        binding.permissionsButton.setOnClickListener { requestSetupPermissions() }
        binding.advancedLogoutButton.setOnClickListener { logout() }

        // Posted so the click runs after the layout is attached, which opens the contact flow as
        // soon as the screen shows.
        if (intent.getBooleanExtra("focus_contacts", false)) {
            binding.chooseContactButton.post { binding.chooseContactButton.performClick() }
        }
        // The form is empty and proEnabled is false until this coroutine's database reads return.
        lifecycleScope.launch { load() }
    }

    /**
     * Puts a clear icon at the right edge and makes taps bring up the soft keyboard. The keyboard
     * request is posted 120 ms later so it runs after focus has settled.
     */
    private fun addClearButton(field: EditText) {
        // Force proper focus state for soft keyboard
        field.isFocusable = true
        field.isFocusableInTouchMode = true
        field.setShowSoftInputOnFocus(true)

        // Clear button
        field.setCompoundDrawablesWithIntrinsicBounds(
            0,
            0,
            android.R.drawable.ic_menu_close_clear_cancel,
            0
        )

        // The keyboard request is made before the clear check, so a tap on the icon also schedules
        // the keyboard.
        field.setOnTouchListener { _, event ->
            // Manually show keyboard on touch
            if (event.action == MotionEvent.ACTION_UP) {
                field.requestFocus()
                field.postDelayed({
                    val imm = getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
                    imm.showSoftInput(field, InputMethodManager.SHOW_IMPLICIT)
                }, 120)
            }

            // The hit zone is the last 64 raw pixels inside the right padding: with width 600 and
            // paddingRight 20, a tap at x ≥ 516 clears the field. Returning true consumes that
            // tap; false lets normal touch handling, clicks included, go on.
            if (event.action == MotionEvent.ACTION_UP && event.x >= (field.width - field.paddingRight - 64)) {
                field.text?.clear()
                return@setOnTouchListener true
            }
            false
        }

        field.setOnClickListener {
            field.requestFocus()
            val imm = getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
            imm.showSoftInput(field, InputMethodManager.SHOW_IMPLICIT)
        }

        field.setOnFocusChangeListener { view, hasFocus ->
            if (hasFocus) {
                view.postDelayed({
                    val imm = getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
                    imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT)
                }, 120)
            }
        }
    }

    override fun onSupportNavigateUp(): Boolean {
        finish()
        return true
    }

    /**
     * Stops the service first, then blanks the webhook and account fields in the config and keeps
     * the rest. It also clears every "account" preference, including plan and device_label, before
     * closing the screen.
     */
    private fun logout() {
        FlareService.stop(this)
        lifecycleScope.launch {
            withContext(Dispatchers.IO) {
                val config = db.configDao().getOrCreate()
                db.configDao().save(
                    config.copy(
                        webhookEnabled = false,
                        webhookUrl = "",
                        webhookAuth = "",
                        accountEmail = "",
                        accountId = ""
                    )
                )
            }
            getSharedPreferences("account", MODE_PRIVATE).edit().clear().apply()
            finish()
        }
    }

    /**
     * Reads the config and contacts off the main thread, then sets the plan flags before anything
     * is trimmed to the plan's limits.
     */
    private suspend fun load() {
        val config = withContext(Dispatchers.IO) { db.configDao().getOrCreate() }
        // Skip the app's own contact entry and duplicate numbers
        val loadedContacts = withContext(Dispatchers.IO) {
            db.contactDao().all()
                .filterNot { contact ->
                    val name = contact.name.lowercase()
                    name.contains("signal") && name.contains("flare")
                }
                .distinctBy { it.phone.filter { digit -> digit.isDigit() } }
        }
        val plan = getSharedPreferences("account", MODE_PRIVATE).getString("plan", "free")
        wifiPlan = plan == "wifi"
        // "pro" and "family" count as pro. The older boolean "pro" key is read only when the
        // stored plan is blank.
        proEnabled = plan == "pro" || plan == "family" || (plan.isNullOrBlank() && getSharedPreferences("account", MODE_PRIVATE).getBoolean("pro", false))
        // The first loaded contact fills the name and phone state and the SMS field.
        loadedContacts.firstOrNull()?.let {
            chosenName = it.name
            chosenPhone = it.phone
        }
        chosenContacts.clear()
        chosenContacts += if (proEnabled) loadedContacts else loadedContacts.take(1)
        binding.smsNumberInput.setText(chosenPhone)
        updateContactStatus()
        renderContacts()
        thresholds.clear()
        // Parses the comma list and keeps whole numbers from 1 to 100: "80, 50,x,150" gives [80,
        // 50]. If nothing valid remains, the single thresholdPct is used.
        val parsed = config.thresholds.split(",").mapNotNull { it.trim().toIntOrNull() }.filter { it in 1..100 }
        val loadedThresholds = parsed.ifEmpty { listOf(config.thresholdPct) }
        // On the free plan the first value in stored order is kept, not the largest: "30,80" keeps
        // 30.
        thresholds += if (proEnabled) loadedThresholds else loadedThresholds.take(1)
        renderThresholds()
        binding.autoAlertSwitch.isChecked = config.armed
        binding.noteInput.setText(config.note)
        binding.emailSwitch.isChecked = config.emailEnabled
        binding.deviceLabelInput.setText(getSharedPreferences("account", MODE_PRIVATE).getString("device_label", "SignalFlare app"))
    }

    /**
     * Builds the config from the form on top of existing, so fields the form lacks are carried
     * over. thresholdPct is the largest threshold, for example 80 for {80, 50}, and thresholds is
     * stored in descending order as "80,50". An empty set keeps the old thresholdPct and stores
     * "", which load turns back into that single value.
     */
    private fun readForm(existing: ConfigEntity): ConfigEntity {
        return existing.copy(
            armed = binding.autoAlertSwitch.isChecked,
            thresholdPct = thresholds.maxOrNull() ?: existing.thresholdPct,
            thresholds = thresholds.joinToString(","),
            smsEnabled = chosenPhone.isNotBlank() || chosenContacts.any { it.smsEnabled },
            emailEnabled = binding.emailSwitch.isChecked,
            note = binding.noteInput.text.toString().trim()
        )
    }

    /**
     * The permission request only launches and is not awaited, so saving goes ahead whatever the
     * user answers.
     */
    private fun save() {
        requestSetupPermissions()
        chosenPhone = binding.smsNumberInput.text.toString().trim()
        lifecycleScope.launch {
            // Read on the main thread before the switch to IO; it decides the service state and
            // the toast afterwards.
            val armed = binding.autoAlertSwitch.isChecked
            withContext(Dispatchers.IO) {
                val config = db.configDao().getOrCreate()
                db.configDao().save(readForm(config).copy(lastFlareAt = config.lastFlareAt))
                val contactDao = db.contactDao()
                // Deleting everything first makes chosenContacts the complete replacement, so
                // contacts removed in the UI disappear from storage.
                contactDao.all().forEach { contactDao.delete(it) }
                // A number typed by hand with no picked contact becomes a contact named after the
                // number when chosenName is blank.
                if (chosenContacts.isEmpty() && chosenPhone.isNotBlank()) {
                    chosenContacts += ContactEntity(
                        name = chosenName.ifBlank { chosenPhone },
                        phone = chosenPhone
                    )
                }
                if (!proEnabled && chosenContacts.size > 1) chosenContacts.subList(1, chosenContacts.size).clear()
                chosenContacts.forEach { contactDao.upsert(it) }
                // The label is posted only when the account has an auth value.
                if (config.webhookAuth.isNotBlank()) try {
                    // The endpoint comes from the flare URL: "B/api/flare" becomes
                    // "B/api/app/device/label". A URL without that suffix gets the path appended
                    // to the whole URL.
                    val baseUrl = config.webhookUrl.removeSuffix("/api/flare")
                    val connection = URL(baseUrl + "/api/app/device/label").openConnection() as HttpURLConnection
                    try {
                        connection.requestMethod = "POST"
                        connection.doOutput = true
                        connection.setRequestProperty("Authorization", config.webhookAuth)
                        connection.setRequestProperty("Content-Type", "application/json")
                        connection.outputStream.use { stream -> stream.write(JSONObject().put("label", binding.deviceLabelInput.text.toString().trim().ifBlank { "SignalFlare app" }).toString().toByteArray()) }
                        // Reading responseCode sends the request. The label is stored locally only
                        // on a 2xx reply; other codes leave it unchanged without an exception.
                        if (connection.responseCode in 200..299) {
                            getSharedPreferences("account", MODE_PRIVATE).edit().putString("device_label", binding.deviceLabelInput.text.toString().trim()).apply()
                        }
                    } finally {
                        connection.disconnect()
                    }
                } catch (_: IOException) {
                    // Offline, unreachable or a malformed URL: the stored label stays as it was,
                    // and the save goes on.
                }
            }

            // Runs back on the main thread after the IO block has returned.
            if (armed) FlareService.start(this@AdvancedActivity) else FlareService.stop(this@AdvancedActivity)
            toast(getString(if (armed) R.string.saved_armed else R.string.saved_disarmed))
            finish()
        }
    }

    /**
     * On the free plan a second threshold is refused with a message.
     */
    private fun addThresholdFromSpinner() {
        if (!proEnabled && thresholds.isNotEmpty()) {
            toast(getString(R.string.pro_multiple_thresholds))
            return
        }
        val raw = binding.thresholdSpinner.selectedItem?.toString() ?: return
        // Keeps only the digits of the spinner text, so "50%" adds 50. A value already in the set
        // leaves it unchanged, and no 1–100 check is made here.
        raw.filter { it.isDigit() }.toIntOrNull()?.let { thresholds += it; renderThresholds() }
    }

    /**
     * Rebuilds the whole list from the set in descending order. Each remove button drops its value
     * and rebuilds again.
     */
    private fun renderThresholds() {
        val box = binding.thresholdsContainer
        box.removeAllViews()
        if (thresholds.isEmpty()) {
            box.addView(TextView(this).apply {
                text = getString(R.string.threshold_none)
                alpha = 0.7f
            })
            return
        }
        thresholds.forEach { pct ->
            val row = LinearLayout(this).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = android.view.Gravity.CENTER_VERTICAL
            }
            row.addView(TextView(this).apply {
                text = getString(R.string.send_at, pct)
                textSize = 16f
                layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)
                // 6 dp turned into pixels: at density 2.0 that is 12 px above and below.
                setPadding(0, (6 * resources.displayMetrics.density).toInt(), 0, (6 * resources.displayMetrics.density).toInt())
            })
            row.addView(Button(this).apply {
                text = "✕"
                setOnClickListener { thresholds.remove(pct); renderThresholds() }
            })
            box.addView(row)
        }
    }

    /**
     * The picker needs READ_CONTACTS for its follow-up phone and email queries.
     */
    private fun chooseContact() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
            // The picker opens once the permission is granted, since the phone and email
            // queries need it.
            permissionLauncher.launch(arrayOf(Manifest.permission.READ_CONTACTS))
        } else {
            pickContact.launch(null)
        }
    }

    /**
     * On the free plan a second contact is refused. The name query asks for _ID and DISPLAY_NAME,
     * so they are read at indices 0 and 1.
     */
    private fun onContactPicked(contactUri: Uri) {
        if (!proEnabled && chosenContacts.isNotEmpty()) {
            toast(getString(R.string.pro_multiple_contacts))
            return
        }
        contentResolver.query(
            contactUri,
            arrayOf(ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME),
            null,
            null,
            null
        )?.use { cursor ->
            if (!cursor.moveToFirst()) return
            chosenName = cursor.getString(1).orEmpty()
            // Names containing both "signal" and "flare", in any case, are refused, matching the
            // filter in load.
            if (chosenName.lowercase().contains("signal") && chosenName.lowercase().contains("flare")) {
                toast("Signal Flare is not a notification contact")
                return
            }
            val contactId = cursor.getString(0)
            chosenPhone = firstValue(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, ContactsContract.CommonDataKinds.Phone.NUMBER, ContactsContract.CommonDataKinds.Phone.CONTACT_ID, contactId)
            chosenEmail = firstValue(ContactsContract.CommonDataKinds.Email.CONTENT_URI, ContactsContract.CommonDataKinds.Email.ADDRESS, ContactsContract.CommonDataKinds.Email.CONTACT_ID, contactId)
        }
        binding.smsNumberInput.setText(chosenPhone)
        updateContactStatus()
        val contact = ContactEntity(name = chosenName.ifBlank { chosenPhone }, phone = chosenPhone, email = chosenEmail.trim(), emailEnabled = chosenEmail.isNotBlank())
        // A contact without a phone number, or whose digits match a listed contact, only updates
        // the SMS field and is not added.
        if (chosenPhone.isNotBlank() && chosenContacts.none { it.phone.filter(Char::isDigit) == chosenPhone.filter(Char::isDigit) }) {
            chosenContacts += contact
            renderContacts()
        }
    }

    /**
     * Rebuilds every contact card from chosenContacts. Each card has a remove button, an SMS
     * checkbox enabled only when there is a phone, and an email checkbox enabled only when there
     * is an address.
     */
    private fun renderContacts() {
        val box = binding.contactsContainer
        box.removeAllViews()
        box.visibility = View.VISIBLE
        chosenContacts.forEachIndexed { index, contact ->
            val card = LinearLayout(this).apply {
                orientation = LinearLayout.VERTICAL
                setPadding(0, 6, 0, 6)
            }
            val row = LinearLayout(this).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = android.view.Gravity.CENTER_VERTICAL
            }
            row.addView(TextView(this).apply {
                text = if (contact.phone.isBlank()) contact.name else "${contact.name} — ${contact.phone}"
                contentDescription = "${contact.name}, ${contact.phone}"
                textSize = 15f
                layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)
            })
            row.addView(MaterialButton(this).apply {
                text = getString(R.string.action_remove)
                setOnClickListener { chosenContacts.remove(contact); renderContacts(); updateContactStatus() }
            })
            val settings = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL }
            settings.addView(CheckBox(this).apply {
                text = getString(R.string.contact_text_label)
                isChecked = contact.smsEnabled
                isEnabled = contact.phone.isNotBlank()
                // The index is captured at render time. Every removal re-renders, so it keeps
                // pointing at the same contact, and the copy replaces it in place.
                setOnCheckedChangeListener { _, checked -> chosenContacts[index] = chosenContacts[index].copy(smsEnabled = checked); updateContactStatus() }
            })
            settings.addView(CheckBox(this).apply {
                text = getString(R.string.contact_email_label) + if (contact.email.isBlank()) " (${getString(R.string.contact_no_email)})" else ""
                isChecked = contact.emailEnabled && contact.email.isNotBlank()
                isEnabled = contact.email.isNotBlank()
                setOnCheckedChangeListener { _, checked -> chosenContacts[index] = chosenContacts[index].copy(emailEnabled = checked); updateContactStatus() }
            })
            card.addView(row)
            card.addView(settings)
            box.addView(card)
        }
    }

    /**
     * Returns the trimmed first value from table for the given contact id, or "" when the cursor
     * is null or empty. No sort order is given, so for a contact with several numbers the provider
     * decides which one comes first.
     */
    private fun firstValue(table: Uri, valueColumn: String, idColumn: String, id: String): String = contentResolver.query(table, arrayOf(valueColumn), "$idColumn = ?", arrayOf(id), null).use { cursor ->
        if (cursor == null || !cursor.moveToFirst()) "" else cursor.getString(0)?.trim().orEmpty()
    }

    /**
     * Lists the contacts with SMS or email switched on, for example "Ann - 5550100000"; with none
     * it shows the no-contact text.
     */
    private fun updateContactStatus() {
        val summary = chosenContacts.filter { it.smsEnabled || it.emailEnabled }.joinToString(", ") { contact ->
            if (contact.phone.isBlank()) contact.name else "${contact.name} - ${contact.phone}"
        }
        binding.contactStatus.text = when {
            summary.isBlank() -> getString(R.string.no_contact)
            else -> "Will alert: $summary"
        }
    }

    /**
     * Location is always requested. SMS and phone state are added only off the wifi plan on
     * devices with telephony, and notifications from API 33. Only permissions not yet granted are
     * launched, and nothing launches when all are held.
     */
    private fun requestSetupPermissions() {
        val perms = mutableListOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        if (!wifiPlan && packageManager.hasSystemFeature(PackageManager.FEATURE_TELEPHONY)) {
            perms += Manifest.permission.SEND_SMS
            perms += Manifest.permission.READ_PHONE_STATE
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            perms += Manifest.permission.POST_NOTIFICATIONS
        }
        val missing = perms.filter { ContextCompat.checkSelfPermission(this, it) != PackageManager.PERMISSION_GRANTED }
        if (missing.isNotEmpty()) permissionLauncher.launch(missing.toTypedArray())
    }

    private fun toast(message: String) = Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
}
