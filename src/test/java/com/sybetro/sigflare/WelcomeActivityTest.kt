/*
 * Drives WelcomeActivity against the stub backend on port 8787. It covers registering, then
 * signing in, and checks what each stores in the config row and the "account" preferences. It
 * checks the form rules that fail before any backend call. It also checks joining a family through
 * an invite link or a typed code. The submit helper fills fields, taps submit and waits until the
 * activity either finishes or shows an error. An empty return therefore means success.
 */
package com.sybetro.sigflare

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.EditText
import android.widget.TextView
import backend.BackendStub
import com.google.android.material.button.MaterialButtonToggleGroup
import com.sybetro.sigflare.data.AppDatabase
import com.sybetro.sigflare.net.BackendClient
import com.sybetro.sigflare.net.FamilyInviteClient
import com.sybetro.sigflare.net.LoginResult
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class WelcomeActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * JUnit builds a new instance for every test method, so each test gets its own unregistered
     * email.
     */
    private val email = "u${System.nanoTime()}@example.com"

    @Before fun setUp() {
        resetDatabase()
        BackendStub.start(8787)
    }

    private fun welcome(intent: Intent? = null) = Robolectric.buildActivity(WelcomeActivity::class.java, intent).setup().get()

    /** Fills the fields, taps submit and returns the error text once the activity finished or showed one. */
    private fun WelcomeActivity.submit(vararg fields: Pair<Int, String>): String {
        fields.forEach { (id, value) -> requireViewById<EditText>(id).setText(value) }
        requireViewById<TextView>(R.id.submitButton).performClick()
        val error = requireViewById<TextView>(R.id.errorText)
        // Success finishes the activity and leaves the error empty, so an empty return means the
        // submit went through.
        waitUntil { isFinishing || error.text.isNotEmpty() }
        return error.text.toString()
    }

    private fun WelcomeActivity.signInMode() = requireViewById<MaterialButtonToggleGroup>(R.id.modeToggle).check(R.id.modeLogin)

    private fun config() = runBlocking { AppDatabase.get(app).configDao().getOrCreate() }

    private val registration = arrayOf(
        R.id.emailInput to email, R.id.nameInput to "Ann", R.id.deviceNameInput to "Mom's phone",
        R.id.passwordInput to "secret123",
    )

    @Test fun registerAndSignIn() {
        val first = welcome()
        assertEquals("", first.submit(*registration))
        assertTrue(first.isFinishing)
        val cfg = config()
        // The stored auth must be "Bearer " followed by at least 20 word characters.
        assertTrue(cfg.webhookAuth.matches(Regex("Bearer \\w{20,}")))
        assertEquals(email, cfg.accountEmail)
        assertEquals("http://localhost:8787/api/flare", cfg.webhookUrl)
        val prefs = app.getSharedPreferences("account", Context.MODE_PRIVATE)
        assertEquals("free", prefs.getString("plan", null))

        val taken = welcome()
        // Registering the same email again fails with the email-taken message and switches the
        // form to sign-in mode.
        assertEquals(app.getString(R.string.register_email_taken), taken.submit(*registration))
        assertEquals(R.id.modeLogin, taken.requireViewById<MaterialButtonToggleGroup>(R.id.modeToggle).checkedButtonId)
        // The fields keep their earlier values, so only the password is replaced, and the sign-in
        // is rejected.
        assertEquals(app.getString(R.string.login_failed), taken.submit(R.id.passwordInput to "wrong-pass"))

        // Raising the plan on the stub makes the next sign-in store "family" along with the pro
        // flag.
        BackendStub.setPlan(email, "family")
        val second = welcome().apply { signInMode() }
        assertEquals("", second.submit(R.id.emailInput to email, R.id.passwordInput to "secret123"))
        assertTrue(second.isFinishing)
        assertEquals("family", prefs.getString("plan", null))
        assertTrue(prefs.getBoolean("pro", false))
        // Every sign-in stores a new token, so the auth differs from the one saved at
        // registration.
        assertTrue(config().webhookAuth != cfg.webhookAuth)
    }

    @Test fun formRulesStopBeforeTheBackend() {
        val a = welcome()
        // Only the password is swapped for one that is too short; the other registration fields
        // stay as they were.
        val short = registration.map { if (it.first == R.id.passwordInput) it.first to "short" else it }
        assertEquals(app.getString(R.string.register_password_short), a.submit(*short.toTypedArray()))
        // Fields keep their earlier values, so clearing only the email is enough to trigger the
        // missing-fields message.
        assertEquals(app.getString(R.string.login_need_fields), a.submit(R.id.emailInput to ""))
        a.signInMode()
        assertEquals(app.getString(R.string.login_need_fields), a.submit(R.id.emailInput to email, R.id.passwordInput to ""))
        // No submit reached the backend, so no auth was ever stored.
        assertEquals("", config().webhookAuth)
    }

    @Test fun joinFamilyByLinkOrCode() {
        val owner = BackendClient("http://localhost:8787/api/app/login", "http://localhost:8787/api/app/register")
            .register(email, "secret123", "Owner", "owner-device", "Owner phone") as LoginResult.Success
        BackendStub.setPlan(email, "family")
        val family = FamilyInviteClient(owner.webhookUrl, "Bearer ${owner.token}")
        val joinFields = arrayOf(R.id.deviceNameInput to "Kid's phone", R.id.phoneInput to "+15550100", R.id.passwordInput to "kidpass12")

        // Opening the activity with the invite URL as a VIEW intent starts the join flow directly.
        val byLink = welcome(Intent(Intent.ACTION_VIEW, Uri.parse(family.create().url)))
        assertEquals("", byLink.submit(*joinFields))
        assertTrue(byLink.isFinishing)
        assertEquals(email, config().accountEmail)
        // The joined device is the one not marked current, and it carries the label and phone from
        // the form.
        val kid = family.health().devices.single { !it.current }
        assertEquals("Kid's phone" to "+15550100", kid.label to kid.phone)

        // Opens a new welcome screen, reveals the code field, enters the code and continues to the
        // join form.
        fun byCode(code: String) = welcome().apply {
            requireViewById<TextView>(R.id.familyCodeLink).performClick()
            requireViewById<EditText>(R.id.familyCodeInput).setText(code)
            requireViewById<TextView>(R.id.familyCodeContinue).performClick()
        }
        // An unknown code is rejected only when the join form is submitted, with the backend's
        // message.
        assertEquals("This invite is not valid or was already used", byCode("WRONG1").submit(*joinFields))
        val code = family.create().code
        // A lowercase code is still accepted, and the activity finishes.
        assertTrue(byCode(code.lowercase()).run { submit(*joinFields); isFinishing })
    }
}
