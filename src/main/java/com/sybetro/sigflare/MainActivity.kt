/*
 * Drives the main screen from two sources. The stored ConfigEntity and contacts in AppDatabase are
 * drawn at once by renderLocal; the backend entitlement and phone status are fetched on IO threads
 * and drawn when they arrive. refreshEntitlement runs both on every resume and after each account
 * or phone change. Network and SMS work runs in lifecycleScope coroutines under
 * withContext(Dispatchers.IO), while views are only touched back on the main thread. The contact
 * picker serves both Family invites and app sharing: familyInvitePending is set true or false just
 * before the picker opens, and sendFamilyInviteSms clears it again.
 */
package com.sybetro.sigflare

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.BatteryManager
import android.os.Build
import android.os.Bundle
import android.provider.ContactsContract
import android.text.InputType
import android.view.View
import android.widget.ArrayAdapter
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import com.google.android.material.button.MaterialButton
import com.sybetro.sigflare.data.AppDatabase
import com.sybetro.sigflare.data.ConfigEntity
import com.sybetro.sigflare.databinding.MainBinding
import com.sybetro.sigflare.dispatch.SmsDispatcher
import com.sybetro.sigflare.net.Entitlement
import com.sybetro.sigflare.net.EntitlementClient
import com.sybetro.sigflare.net.FamilyInviteClient
import com.sybetro.sigflare.net.PhoneVerificationClient
import com.sybetro.sigflare.net.PhoneVerificationResult
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The launcher screen: account and plan state, the test flare, the setup checklist, Family
 * management, phone verification and sharing the app.
 */
class MainActivity : AppCompatActivity() {
    /**
     * This is set in onCreate; touching views before then throws.
     */
    private lateinit var binding: MainBinding
    /**
     * The database is opened on first use rather than at construction.
     */
    internal val db by lazy { AppDatabase.get(this) }
    /**
     * This stays a default entity until refreshEntitlement loads the stored row. The signed-in
     * state everywhere is derived from webhookAuth being non-blank.
     */
    private var config = ConfigEntity()
    /**
     * The backend supplies this address. It is empty until an entitlement arrives, and the account
     * email is shown while it is blank.
     */
    private var alertEmail = ""
    /**
     * Null means the next verify tap requests and texts a code. It is set only after that SMS has
     * been sent successfully.
     */
    private var verificationId: Long? = null
    internal var familyInvitePending = false
    internal val sessionWebhookUrl get() = config.webhookUrl
    /**
     * For example, "Bearer abc " gives "abc". Callers add the prefix back, so a value stored with
     * or without the prefix produces the same header.
     */
    internal val sessionToken get() = config.webhookAuth.removePrefix("Bearer ").trim()

    /**
     * The grant result itself is ignored; the checklist is redrawn from the actual grant state.
     * Launchers are registered as properties, before the activity starts, as the result API
     * requires.
     */
    private val permissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { renderChecklist() }

    // ACTION_PICK on the phone table returns a phone data Uri that phoneFromUri can read.
    private val pickPhone = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result -> result.data?.data?.let { uri -> lifecycleScope.launch { shareWithContact(uri) } } }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = MainBinding.inflate(layoutInflater)
        setContentView(binding.root)

        binding.flareButton.setOnClickListener { testFlare() }
        binding.signInButton.setOnClickListener { open(WelcomeActivity::class.java) }
        binding.logoutButton.setOnClickListener { logout() }
        binding.advancedButton.setOnClickListener { open(AdvancedActivity::class.java) }
        binding.helpButton.setOnClickListener {
            lifecycleScope.launch { BackgroundHelp(getString(R.string.help_body), this@MainActivity)() }
        }
        binding.locatePhonesButton.setOnClickListener { open(LocateActivity::class.java) }
        binding.locateTabButton.setOnClickListener { open(LocateActivity::class.java) }
        // The current alert email is passed along and is still empty if no entitlement has loaded
        // yet.
        binding.alertEmailText.setOnClickListener {
            startActivity(
                Intent(this, EmailAddressesActivity::class.java)
                    .putExtra(EmailAddressesActivity.EXTRA_ACCOUNT_EMAIL, config.accountEmail)
                    .putExtra(EmailAddressesActivity.EXTRA_FROM_EMAIL, alertEmail)
            )
        }
        collapsible(binding.checklistHeader, binding.checklistContent, binding.checklistChevron)
        collapsible(binding.aboutHeader, binding.aboutContent, binding.aboutChevron)
        binding.grantAllButton.setOnClickListener {
            // Only permissions not yet granted are requested; when all are granted the button is
            // hidden anyway.
            val missing = permissions().map { it.second }.filterNot(::granted)
            if (missing.isNotEmpty()) permissionLauncher.launch(missing.toTypedArray())
        }
        binding.manageFamilyButton.setOnClickListener { lifecycleScope.launch { manageFamily() } }
        binding.phoneVerifyButton.setOnClickListener { lifecycleScope.launch { verifyPhone() } }
        binding.shareAppButton.setOnClickListener { shareApp() }
        // The screen starts in send-code mode, matching a fresh activity's null verificationId.
        showCodeBox(false)
    }

    override fun onResume() {
        super.onResume()
        // Permissions can be changed in Settings and config edited on other screens while this
        // activity is paused, so both are re-read on every resume.
        renderChecklist()
        refreshEntitlement()
    }

    private fun open(activity: Class<*>) = startActivity(Intent(this, activity))

    /**
     * The toggle is based on the current visibility, so INVISIBLE counts as hidden and becomes
     * VISIBLE. ▾ marks an open section and ▸ a closed one.
     */
    private fun collapsible(header: View, content: View, chevron: TextView) = header.setOnClickListener {
        val show = content.visibility != View.VISIBLE
        content.visibility = if (show) View.VISIBLE else View.GONE
        chevron.text = if (show) "▾" else "▸"
    }

    fun toast(message: String) = Toast.makeText(this, message, Toast.LENGTH_SHORT).show()

    internal fun currentBatteryPct(): Int =
        (getSystemService(BATTERY_SERVICE) as BatteryManager).getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY)

    /** Re-reads the stored config and contacts, then the entitlement and phone status from the backend. */
    internal fun refreshEntitlement() {
        // renderLocal runs first so the screen shows local state even if the network fails. Both
        // requests swallow exceptions to null; after a failure the plan text keeps its previous
        // value and the phone status keeps the loading text set by renderLocal.
        lifecycleScope.launch {
            config = db.configDao().getOrCreate()
            renderLocal()
            // When signed out, nothing is sent; the account views stay as renderLocal set them.
            if (config.webhookAuth.isBlank()) return@launch
            val auth = "Bearer $sessionToken"
            val entitlement = withContext(Dispatchers.IO) {
                runCatching { EntitlementClient(sessionWebhookUrl, auth).get() }.getOrNull()
            }
            if (entitlement != null) renderEntitlement(entitlement)
            val phone = withContext(Dispatchers.IO) {
                runCatching { PhoneVerificationClient(sessionWebhookUrl, auth).status() }.getOrNull()
            }
            if (phone != null) {
                binding.phoneStatus.text = if (phone.verified) getString(R.string.phone_linked, phone.phone)
                    else getString(R.string.phone_not_linked)
            }
        }
    }

    /**
     * This is a suspend function because of the contact queries. It always hides the Family card,
     * which only renderEntitlement shows again for owners.
     */
    private suspend fun renderLocal() {
        val signedIn = config.webhookAuth.isNotBlank()
        binding.loginBox.visibility = if (signedIn) View.GONE else View.VISIBLE
        for (view in listOf(binding.logoutButton, binding.accountIdText, binding.planStatus,
            binding.alertEmailText, binding.phoneAccountBox)) {
            view.visibility = if (signedIn) View.VISIBLE else View.GONE
        }
        binding.familySeatsCard.visibility = View.GONE
        binding.accountStatus.text = if (signedIn) getString(R.string.connected_as, config.accountEmail)
            else getString(R.string.not_logged_in)
        binding.accountIdText.text = getString(R.string.account_id, config.accountId)
        binding.alertEmailText.text = getString(R.string.alert_email, alertEmail.ifBlank { config.accountEmail })
        binding.phoneStatus.setText(R.string.phone_status_loading)
        val sms = db.contactDao().smsEnabled()
        val email = db.contactDao().emailEnabled()
        // For example, two SMS contacts A and B and no email contacts give one recipient_sms line
        // listing "A, B". No contacts at all give recipient_none.
        binding.recipientStatus.text = listOfNotNull(
            sms.takeIf { it.isNotEmpty() }?.let { c -> getString(R.string.recipient_sms, c.joinToString { it.name }) },
            email.takeIf { it.isNotEmpty() }?.let { c -> getString(R.string.recipient_email, c.joinToString { it.email }) },
        ).joinToString("\n").ifBlank { getString(R.string.recipient_none) }
        // Same reading as FlareCoordinator: the list, or the single thresholdPct when it gives nothing.
        val levels = config.thresholds.split(",").mapNotNull { it.trim().toIntOrNull() }.filter { it in 1..100 }
            .ifEmpty { listOf(config.thresholdPct) }.sortedDescending()
        // Levels are listed highest first. For example, thresholds "20, x, 150, 5" keep 20 and 5
        // (x does not parse and 150 is outside 1..100) and show "20%, 5%". When disarmed, no
        // levels are shown.
        binding.triggersStatus.text = if (config.armed) getString(R.string.triggers_label, levels.joinToString { "$it%" })
            else getString(R.string.triggers_none)
    }

    private fun renderEntitlement(e: Entitlement) {
        // The plan is persisted under "plan" in the account preferences, which logout clears.
        getSharedPreferences("account", MODE_PRIVATE).edit().putString("plan", e.plan).apply()
        // Any plan string other than these three falls to the free branch. The free branch shows
        // used of limit, with a missing limit shown as 1.
        binding.planStatus.text = when (e.plan) {
            "pro" -> getString(R.string.plan_pro_status)
            "family" -> getString(R.string.plan_family_status)
            "wifi" -> getString(R.string.plan_wifi_status)
            else -> if (e.locked) getString(R.string.plan_free_locked)
                else getString(R.string.plan_free_status, e.used, e.limit ?: 1)
        }
        alertEmail = e.alertEmail.orEmpty()
        binding.alertEmailText.text = getString(R.string.alert_email, alertEmail.ifBlank { config.accountEmail })
        binding.familySeatsCard.visibility = if (e.familyOwner) View.VISIBLE else View.GONE
        // A missing seat limit is shown as 0.
        binding.familySeatsStatus.text = getString(R.string.family_seats_status, e.seatsUsed, e.seatsLimit ?: 0)
    }

    private fun logout() {
        lifecycleScope.launch {
            // The preferences and alert email are cleared only after resetConfigOnLogout finishes.
            // refreshEntitlement then redraws from whatever config it left.
            resetConfigOnLogout()
            getSharedPreferences("account", MODE_PRIVATE).edit().clear().apply()
            alertEmail = ""
            refreshEntitlement()
        }
    }

    private fun testFlare() {
        when (val decision = FlareThrottle(this).attempt()) {
            is FlareThrottle.Decision.Blocked ->
                binding.statusText.text = getString(R.string.throttle_wait, ((decision.remainingMs + 999) / 1000).toInt())
            FlareThrottle.Decision.Allowed -> {
                binding.statusText.setText(R.string.flare_running)
                lifecycleScope.launch {
                    // fireFlare runs off the main thread. An empty result list means no channel
                    // was configured and shows no_channels.
                    val results = withContext(Dispatchers.IO) { fireFlare() }
                    binding.statusText.text = if (results.isEmpty()) getString(R.string.no_channels)
                        else results.joinToString("\n") { "${it.channel}: ${if (it.success) "ok" else "failed"} — ${it.detail}" }
                }
            }
        }
    }

    /** The runtime permissions the app's code uses, each with its checklist name. */
    private fun permissions() = listOfNotNull(
        R.string.perm_location to Manifest.permission.ACCESS_FINE_LOCATION,
        R.string.perm_sms to Manifest.permission.SEND_SMS,
        R.string.perm_phone to Manifest.permission.READ_PHONE_STATE,
        R.string.perm_contacts to Manifest.permission.READ_CONTACTS,
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            R.string.perm_notifications to Manifest.permission.POST_NOTIFICATIONS else null,
    )

    private fun granted(permission: String) =
        ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED

    private fun renderChecklist() {
        val grid = binding.checklistContainer
        // The grid is rebuilt from scratch on every call, with two cells per permission: the name,
        // then a mark.
        grid.removeAllViews()
        grid.columnCount = 2
        val perms = permissions()
        // count tallies the lambda's ok values, so views are added and grants counted in the same
        // pass. For example, 4 of 5 granted gives check_summary with 4 and 5, and the grant button
        // is shown.
        val count = perms.count { (name, permission) ->
            val ok = granted(permission)
            grid.addView(TextView(this).apply { setText(name); textSize = 15f })
            grid.addView(TextView(this).apply {
                text = if (ok) "✓" else "✗"
                setTextColor(ContextCompat.getColor(context, if (ok) R.color.ok_green else R.color.bad_red))
                // 16 dp is converted to pixels through the screen density.
                setPadding((16 * resources.displayMetrics.density).toInt(), 0, 0, 0)
            })
            ok
        }
        binding.checklistSummary.text = if (count == perms.size) getString(R.string.check_all_good)
            else getString(R.string.check_summary, count, perms.size)
        binding.grantAllButton.visibility = if (count == perms.size) View.GONE else View.VISIBLE
    }

    /**
     * A new client is built on each call from the current config, so it always uses the latest URL
     * and token.
     */
    private fun familyClient() = FamilyInviteClient(sessionWebhookUrl, "Bearer $sessionToken")

    private suspend fun manageFamily() {
        val client = familyClient()
        val health = try {
            withContext(Dispatchers.IO) { FamilyHealthLoader(client)() }
        } catch (e: Exception) {
            // If loading fails, the message is toasted and no dialog opens.
            return toast(e.message ?: "Could not load Family devices")
        }
        val pad = (16 * resources.displayMetrics.density).toInt()
        val box = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(pad, pad / 2, pad, 0)
        }
        // dialog is lateinit because the remove buttons' listeners refer to it before it is built;
        // they can only fire after show() has assigned it.
        lateinit var dialog: AlertDialog
        // The device this app runs on is left out of the list, so it offers no remove button.
        health.devices.filterNot { it.current }.forEach { device ->
            val row = LinearLayout(this).apply { gravity = android.view.Gravity.CENTER_VERTICAL }
            row.addView(TextView(this).apply {
                text = listOf(device.label, device.phone).filter { it.isNotBlank() }.joinToString(" — ") +
                    if (device.healthy == false) " ⚠" else ""
                layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)
            })
            row.addView(MaterialButton(this).apply {
                setText(R.string.action_remove)
                setOnClickListener {
                    dialog.dismiss()
                    lifecycleScope.launch { FamilyDeviceRemoval(client, device, this@MainActivity)() }
                }
            })
            box.addView(row)
        }
        // Shown in the largest whole unit: 7200 seconds reads as 2 hours.
        val seconds = health.thresholdSeconds
        // The pair is a count and an index into the spinner's minutes, hours, days list. For
        // example, 172800 gives 2 at index 2 (days), 5400 gives 90 at index 0 (minutes), and 90
        // gives 1 minute with the remainder dropped. A value of 0 or less is shown in minutes.
        val (value, unit) = when {
            seconds > 0 && seconds % 86_400 == 0 -> seconds / 86_400 to 2
            seconds > 0 && seconds % 3_600 == 0 -> seconds / 3_600 to 1
            else -> seconds / 60 to 0
        }
        val input = EditText(this).apply {
            inputType = InputType.TYPE_CLASS_NUMBER
            setText(value.toString())
            layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)
        }
        val spinner = Spinner(this).apply {
            adapter = ArrayAdapter(context, android.R.layout.simple_spinner_dropdown_item, listOf("minutes", "hours", "days"))
            setSelection(unit)
        }
        val reminders = CheckBox(this).apply {
            text = "Text a device when it has not checked in for"
            isChecked = health.remindersEnabled
        }
        box.addView(reminders)
        box.addView(LinearLayout(this).apply { addView(input); addView(spinner) })
        // Save passes the raw widgets to FamilyHealthSave. "Invite a phone" sets
        // familyInvitePending before opening the picker.
        dialog = AlertDialog.Builder(this)
            .setTitle("Family devices")
            .setView(box)
            .setPositiveButton(R.string.action_save) { _, _ ->
                lifecycleScope.launch { FamilyHealthSave(input, spinner, client, reminders, this@MainActivity)() }
            }
            .setNeutralButton("Invite a phone") { _, _ -> familyInvitePending = true; pickPhoneContact() }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    private fun pickPhoneContact() =
        pickPhone.launch(Intent(Intent.ACTION_PICK, ContactsContract.CommonDataKinds.Phone.CONTENT_URI))

    internal fun sendFamilyInviteSms(phone: String) {
        // The flag is cleared first so that a later pick for sharing is not taken as an invite.
        familyInvitePending = false
        lifecycleScope.launch {
            val sent = withContext(Dispatchers.IO) {
                runCatching {
                    val invite = createFamilyInvite()
                    // The no-code text is used when the backend returns a blank code.
                    val text = if (invite.code.isBlank()) getString(R.string.family_invite_sms_no_code, invite.url)
                        else getString(R.string.family_invite_sms, invite.url, invite.code)
                    sendFamilyInviteText(phone, text)
                }
            }
            // The toast shows success, the dispatch detail when the send reports failure, or the
            // exception message (or its class name when there is none). The refresh afterwards
            // updates the seat count.
            toast(sent.fold(
                { if (it.success) getString(R.string.family_invite_sent, phone) else it.detail },
                { it.message ?: it.javaClass.simpleName },
            ))
            refreshEntitlement()
        }
    }

    internal fun sendShareSms(phone: String) {
        val prefs = getSharedPreferences("share", MODE_PRIVATE)
        // With last_sent defaulting to 0, the first share always passes. A second share 30 s after
        // one recorded at time t is refused, because the gap is under 60 s.
        if (System.currentTimeMillis() - prefs.getLong("last_sent", 0L) < SHARE_GAP_MS) {
            return toast(getString(R.string.share_app_rate_limited))
        }
        lifecycleScope.launch {
            val result = withContext(Dispatchers.IO) {
                SmsDispatcher(this@MainActivity).sendText(phone, getString(R.string.share_app_text))
            }
            reportShareResult(result, prefs)
        }
    }

    private fun shareApp() {
        AlertDialog.Builder(this)
            .setTitle(R.string.share_app_title)
            .setMessage(R.string.share_app_options)
            .setPositiveButton(R.string.contact_text_label) { _, _ -> familyInvitePending = false; pickPhoneContact() }
            .setNeutralButton(R.string.contact_email_label) { _, _ -> lifecycleScope.launch { shareByEmail() } }
            .show()
    }

    private suspend fun shareByEmail() {
        val email = shareEmail()
        // With no email address, nothing is launched and a toast explains why.
        if (email.isBlank()) return toast(getString(R.string.share_app_no_contact))
        // runCatching catches the exception startActivity throws when no app handles the mailto
        // intent, and shows share_app_failed instead.
        runCatching {
            startActivity(
                Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:$email"))
                    .putExtra(Intent.EXTRA_SUBJECT, getString(R.string.share_app_email_subject))
                    .putExtra(Intent.EXTRA_TEXT, getString(R.string.share_app_text))
            )
        }.onFailure { toast(getString(R.string.share_app_failed)) }
    }

    private fun showCodeBox(show: Boolean) {
        binding.mainCodeBox.visibility = if (show) View.VISIBLE else View.GONE
        binding.phoneVerifyButton.setText(if (show) R.string.action_verify_phone else R.string.action_send_verification)
    }

    /** First tap texts the backend's code to the phone; with the code box shown, it checks the code. */
    private suspend fun verifyPhone() {
        // With no pending verification, this tap asks for a challenge; otherwise it checks the
        // typed code against the stored id.
        val id = verificationId
        if (id == null) {
            val phone = binding.mainPhoneInput.text.toString().trim()
            if (phone.isBlank()) return toast(getString(R.string.phone_required))
            when (val result = withContext(Dispatchers.IO) { PhoneVerificationLoader(this@MainActivity, phone)() }) {
                is PhoneVerificationResult.Challenge -> {
                    val challenge = result.challenge
                    val sent = withContext(Dispatchers.IO) {
                        SmsDispatcher(this@MainActivity).sendText(challenge.phone, challenge.message)
                    }
                    // The id is kept only when the app's own SMS succeeded, so a failed send
                    // leaves the next tap requesting a new challenge.
                    if (sent.success) {
                        verificationId = challenge.verificationId
                        showCodeBox(true)
                    }
                    toast(getString(if (sent.success) R.string.phone_sms_sent else R.string.phone_sms_failed))
                }
                is PhoneVerificationResult.Error -> toast(result.message)
                // A Verified answer here means the number needed no code, so the screen is simply
                // refreshed.
                PhoneVerificationResult.Verified -> refreshEntitlement()
            }
            return
        }
        val code = binding.mainCodeInput.text.toString().trim()
        if (code.isBlank()) return toast(getString(R.string.phone_code_required))
        val result = withContext(Dispatchers.IO) {
            // Exceptions become an Error result, so the when below handles network failures and
            // rejections alike.
            runCatching { PhoneVerificationClient(sessionWebhookUrl, "Bearer $sessionToken").verify(id, code) }
                .getOrElse { PhoneVerificationResult.Error(it.message ?: it.javaClass.simpleName) }
        }
        when (result) {
            PhoneVerificationResult.Verified -> {
                // Resetting the id and hiding the box returns the button to send-code mode.
                verificationId = null
                binding.mainCodeInput.text?.clear()
                showCodeBox(false)
                binding.phoneStatus.text = getString(R.string.phone_linked, binding.mainPhoneInput.text.toString().trim())
                toast(binding.phoneStatus.text.toString())
                refreshEntitlement()
            }
            is PhoneVerificationResult.Error -> toast(result.message)
            is PhoneVerificationResult.Challenge -> Unit
        }
    }

    private companion object {
        /**
         * This is the minimum gap between two share texts, in milliseconds: 60 seconds.
         */
        const val SHARE_GAP_MS = 60_000L
    }
}
