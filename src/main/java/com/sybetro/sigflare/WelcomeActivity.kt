/*
 * Runs the welcome screen, which either signs in, registers an account, or enrolls this device in
 * a Family plan from an invite token or a typed code. The submit step reads the form and calls
 * FamilyInviteClient or BackendClient on the IO dispatcher. On success, handleSignedIn saves the
 * plan flags to shared preferences and the webhook settings to the database, starts FlareService
 * and finishes with RESULT_OK. The fields registering, familyInviteToken and familyInviteCode
 * decide which path submit takes, and an invite always takes priority over the toggle. onCreate
 * sets the mode before reading the invite, so the invite layout is not overwritten.
 */
package com.sybetro.sigflare

import android.content.Intent
import android.os.Bundle
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.google.android.material.textfield.TextInputLayout
import com.sybetro.sigflare.data.AppDatabase
import com.sybetro.sigflare.databinding.ActivityWelcomeBinding
import com.sybetro.sigflare.net.BackendClient
import com.sybetro.sigflare.net.DeviceIdentity
import com.sybetro.sigflare.net.FamilyInviteClient
import com.sybetro.sigflare.net.LoginResult
import com.sybetro.sigflare.service.FlareService
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Register a new account or sign in to an existing one; also lets this device join
 * a Family plan from an invite link or code.
 */
class WelcomeActivity : AppCompatActivity() {

    private companion object {
        /**
         * Minimum length for the account password when registering and for the Family website
         * password; the join error message quotes it too.
         */
        const val MIN_PASSWORD = 8
    }

    /**
     * Lazy, so the database is first opened in handleSignedIn, which runs on the IO dispatcher.
     */
    private val db by lazy { AppDatabase.get(this) }
    private lateinit var binding: ActivityWelcomeBinding
    /**
     * Taken from the launch intent's link; a blank value counts as absent, and it is also the only
     * thing that makes completeSignIn open MainActivity.
     */
    private var familyInviteToken: String? = null
    /**
     * Typed by the user; it selects the Family path in submit but, unlike the token, does not open
     * MainActivity afterwards.
     */
    private var familyInviteCode: String? = null
    /**
     * Mirrors the mode toggle; submit reads it to choose register or login and to decide whether
     * the length and device-name checks apply.
     */
    private var registering = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityWelcomeBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // Every field gets its own clear button — tap the × to wipe a value.
        addClearButtons(binding.root)
        // Each outlined box also gets an end icon that clears its input and gives focus back, so
        // the user can retype at once.
        for ((box, input) in listOf(
            binding.emailBox to binding.emailInput,
            binding.deviceNameBox to binding.deviceNameInput,
            binding.phoneBox to binding.phoneInput,
            binding.nameBox to binding.nameInput,
            binding.passwordBox to binding.passwordInput,
        )) {
            box.endIconMode = TextInputLayout.END_ICON_CUSTOM
            box.setEndIconDrawable(R.drawable.ic_clear_text)
            box.isEndIconVisible = true
            box.setEndIconOnClickListener {
                input.text?.clear()
                input.requestFocus()
            }
        }

        // The tab is checked before the listener is attached, so this check does not call setMode;
        // the explicit setMode call below sets up the layout instead.
        binding.modeToggle.check(R.id.modeRegister)
        // The toggle also reports the button being unchecked; only the newly checked one is acted
        // on, so each switch calls setMode once.
        binding.modeToggle.addOnButtonCheckedListener { _, checkedId, isChecked ->
            if (isChecked) setMode(checkedId == R.id.modeRegister)
        }
        setMode(register = true)

        // Read after setMode, so the Family layout applied next is the one left on screen.
        familyInviteToken = inviteTokenFrom(intent)
        if (!familyInviteToken.isNullOrBlank()) enterFamilyInviteMode()

        binding.familyCodeLink.setOnClickListener {
            binding.familyCodeLink.visibility = View.GONE
            binding.familyCodeBox.visibility = View.VISIBLE
            binding.familyCodeContinue.visibility = View.VISIBLE
            binding.familyCodeInput.requestFocus()
        }
        binding.familyCodeContinue.setOnClickListener {
            val code = binding.familyCodeInput.text.toString().trim()
            // showError returns Unit, so this shows the message and leaves the listener in one
            // step.
            if (code.isBlank()) return@setOnClickListener showError(getString(R.string.family_code_required))
            familyInviteCode = code
            binding.familyCodeBox.visibility = View.GONE
            binding.familyCodeContinue.visibility = View.GONE
            showError(null)
            enterFamilyInviteMode()
        }

        binding.submitButton.setOnClickListener { submit() }
        binding.skipButton.setOnClickListener { finish() }
    }

    private fun enterFamilyInviteMode() {
        binding.modeToggle.visibility = View.GONE
        binding.emailBox.visibility = View.GONE
        binding.nameBox.visibility = View.GONE
        binding.familyCodeLink.visibility = View.GONE
        binding.passwordBox.visibility = View.VISIBLE
        binding.passwordInput.hint = "Family website password (8+ characters)"
        binding.phoneBox.visibility = View.VISIBLE
        binding.deviceNameBox.visibility = View.VISIBLE
        binding.footnote.visibility = View.VISIBLE
        binding.footnote.setText(R.string.family_join_summary)
        binding.submitButton.text = "Join Family plan"
    }

    private fun inviteTokenFrom(intent: Intent?): String? {
        val data = intent?.data ?: return null
        val token = data.getQueryParameter("invite")?.takeIf { it.isNotBlank() }
        if (token != null) return token
        if (data.scheme != "https") return null
        val segments = data.pathSegments
        if (segments.firstOrNull() != "join") return null
        return segments.getOrNull(1)?.takeIf { it.isNotBlank() }
    }

    /** Makes every [EditText] in [root] show and work as its own clear-text button. */
    private fun addClearButtons(root: View) {
        // Walks the view tree recursively, so EditTexts nested at any depth get the icon.
        if (root is EditText) {
            root.setCompoundDrawablesWithIntrinsicBounds(
                0, 0, android.R.drawable.ic_menu_close_clear_cancel, 0,
            )
            root.setOnTouchListener { v, event ->
                if (event.action == MotionEvent.ACTION_UP &&
                    event.x >= v.width - v.paddingRight - 64
                ) {
                    root.text?.clear()
                    true
                } else {
                    false
                }
            }
        } else if (root is ViewGroup) {
            for (i in 0 until root.childCount) addClearButtons(root.getChildAt(i))
        }
    }

    private fun setMode(register: Boolean) {
        registering = register
        binding.nameBox.visibility = if (register) View.VISIBLE else View.GONE
        binding.deviceNameBox.visibility = if (register) View.VISIBLE else View.GONE
        if (register) {
            // Suggested device names for the dropdown; the user can still type any name.
            binding.deviceNameInput.setSimpleItems(
                arrayOf("Mom's phone", "Dad's phone", "Grandpa's phone", "Grandma's phone"),
            )
        }
        // The phone field is shown only by enterFamilyInviteMode.
        binding.phoneBox.visibility = View.GONE
        binding.footnote.visibility = if (register) View.VISIBLE else View.GONE
        binding.submitButton.setText(if (register) R.string.action_register else R.string.action_login)
        showError(null)
    }

    private fun submit() {
        val invite = familyInviteToken
        val inviteCode = familyInviteCode
        // A token or a code sends the form down the Family path whatever the toggle says.
        if (!invite.isNullOrBlank() || !inviteCode.isNullOrBlank()) {
            val deviceName = binding.deviceNameInput.text.toString().trim()
            if (deviceName.isBlank()) return showError(getString(R.string.device_name_required))
            val phone = binding.phoneInput.text.toString().trim()
            val webPassword = binding.passwordInput.text.toString()
            // The phone only has to be non-blank; the password must reach MIN_PASSWORD, so 7
            // characters are refused and 8 pass.
            if (phone.isBlank() || webPassword.length < MIN_PASSWORD) {
                showError("Enter this phone's number and a password of at least $MIN_PASSWORD characters.")
                return
            }
            setBusy(true)
            showError(null)
            // lifecycleScope cancels this work if the activity is destroyed, so the UI calls after
            // withContext never touch a dead screen.
            lifecycleScope.launch {
                val result = withContext(Dispatchers.IO) {
                    val backend = getString(R.string.backend_webhook_url)
                    val deviceId = DeviceIdentity.get(this@WelcomeActivity)
                    FamilyInviteClient(backend, "")
                        .enroll(invite, inviteCode, deviceId, deviceName, phone, webPassword)
                }
                setBusy(false)
                // Success and Rejected are handled separately; every other result shows one
                // generic join error.
                when (result) {
                    is LoginResult.Success -> handleSignedIn(result)

                    is LoginResult.Rejected -> showError(result.message)

                    else -> showError(getString(R.string.login_error, "Could not join Family plan"))
                }
            }
            return
        }

        val email = binding.emailInput.text.toString().trim()
        val password = binding.passwordInput.text.toString()
        val name = binding.nameInput.text.toString().trim()
        val deviceName = binding.deviceNameInput.text.toString().trim()
        // Login needs only non-blank email and password; the length and device-name rules below
        // apply only when registering.
        if (email.isBlank() || password.isBlank()) return showError(getString(R.string.login_need_fields))
        if (registering && password.length < MIN_PASSWORD) return showError(getString(R.string.register_password_short))
        if (registering && deviceName.isBlank()) return showError(getString(R.string.device_name_required))

        setBusy(true)
        showError(null)
        lifecycleScope.launch {
            val deviceId = DeviceIdentity.get(this@WelcomeActivity)
            val result = withContext(Dispatchers.IO) {
                val client = BackendClient(
                    loginUrl = getString(R.string.backend_login_url),
                    registerUrl = getString(R.string.backend_register_url),
                )
                // Only register sends the display name and device name; name may be blank.
                if (registering) client.register(email, password, name, deviceId, deviceName)
                else client.login(email, password, deviceId)
            }
            setBusy(false)

            when (result) {
                is LoginResult.Success -> handleSignedIn(result)
                LoginResult.BadCredentials -> showError(getString(R.string.login_failed))
                LoginResult.EmailTaken -> {
                    // Swap to the Sign-in tab so the next tap completes the login.
                    binding.modeToggle.check(R.id.modeLogin)
                    showError(getString(R.string.register_email_taken))
                }
                is LoginResult.ConfirmEmailRequired -> showConfirmEmailPending(result.email)
                is LoginResult.Rejected -> showError(result.message)
                is LoginResult.Error -> showError(getString(R.string.login_error, result.detail))
            }
        }
    }

    /** Persist what the backend returned: plan/flag, the per-account token, the webhook and account details. */
    private suspend fun handleSignedIn(result: LoginResult.Success) {
        // Preferences and database writes run off the main thread; apply() also saves the
        // preferences in the background.
        withContext(Dispatchers.IO) {
            getSharedPreferences("account", MODE_PRIVATE).edit()
                .putBoolean("pro", result.pro)
                .putString("plan", result.plan)
                .putString("registered_phone", result.phone)
                .apply()

            // getOrCreate plus copy keeps every other saved config field and overwrites only the
            // webhook and account values; the token is stored as a ready Bearer header.
            val config = db.configDao().getOrCreate().copy(
                webhookEnabled = true,
                webhookUrl = result.webhookUrl,
                webhookAuth = "Bearer ${result.token}",
                accountId = result.accountId,
                accountEmail = result.email,
            )
            db.configDao().save(config)
        }
        // The password is cleared only after everything has been saved.
        binding.passwordInput.text?.clear()
        // The service is started after the config holds the new webhook and token.
        FlareService.start(this)
        completeSignIn()
    }

    /** Keeps the address prefilled and shows how to complete setup, then returns to sign in. */
    private fun showConfirmEmailPending(email: String) {
        // Checking the tab already runs setMode(false); the footnote must be set after both calls,
        // because login mode hides it.
        binding.modeToggle.check(R.id.modeLogin)
        setMode(register = false)
        binding.emailInput.setText(email)
        binding.passwordInput.requestFocus()
        binding.footnote.visibility = View.VISIBLE
        binding.footnote.text = getString(R.string.confirm_email_sent, email)
    }

    private fun completeSignIn() {
        // Only a link-based invite opens MainActivity, bringing an existing copy to the front; the
        // typed-code path just finishes back to the caller.
        if (!familyInviteToken.isNullOrBlank()) {
            startActivity(Intent(this, MainActivity::class.java).apply {
                addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
            })
        }
        setResult(RESULT_OK)
        finish()
    }

    private fun setBusy(busy: Boolean) {
        // INVISIBLE rather than GONE keeps the spinner's space, so the layout does not jump.
        binding.busy.visibility = if (busy) View.VISIBLE else View.INVISIBLE
        binding.submitButton.isEnabled = !busy
        binding.modeToggle.isEnabled = !busy
    }

    private fun showError(message: String?) {
        binding.errorText.text = message ?: ""
        // Only null hides the text; an empty string would leave an empty but visible line.
        binding.errorText.visibility = if (message == null) View.GONE else View.VISIBLE
    }
}
