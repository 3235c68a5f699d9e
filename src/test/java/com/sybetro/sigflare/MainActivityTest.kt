/*
 * Drives MainActivity end to end against the stub backend on port 8787. It covers account display
 * and navigation, a test flare and its throttle, family device management and invites, phone
 * verification by texted code, sharing the app by text or email, and the help dialog. Helpers
 * register real accounts on the stub, idle the main looper until async UI settles, and answer the
 * contact picker from a fake contacts provider. Dialogs and toasts are read through Robolectric
 * shadows. These are reset between steps so that each wait sees only the newest one.
 */
package com.sybetro.sigflare

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.MatrixCursor
import android.net.Uri
import android.os.Looper
import android.provider.ContactsContract.CommonDataKinds.Phone
import android.telephony.SmsManager
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.GridLayout
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import backend.BackendStub
import com.sybetro.sigflare.data.AppDatabase
import com.sybetro.sigflare.data.ConfigEntity
import com.sybetro.sigflare.data.ContactEntity
import com.sybetro.sigflare.net.BackendClient
import com.sybetro.sigflare.net.DeviceIdentity
import com.sybetro.sigflare.net.FamilyInviteClient
import com.sybetro.sigflare.net.LoginResult
import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** Stands in for the contacts app's phone table: every row is one number. */
private class PickedPhoneProvider : ContentProvider() {
    override fun onCreate() = true
    /**
     * The query ignores its URI, projection and selection and always returns one row, so any
     * picked URI resolves to "+15550122".
     */
    override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) =
        MatrixCursor(arrayOf(Phone.NUMBER)).apply { addRow(arrayOf("+15550122")) }
    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
    override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
}

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private val db get() = AppDatabase.get(app)
    /**
     * Set only by signIn; a test that reads it without signing in first fails with an
     * uninitialized-property error.
     */
    private lateinit var config: ConfigEntity

    @Before fun setUp() {
        resetDatabase()
        BackendStub.start(8787)
    }

    /** Registers a new account and stores it the way WelcomeActivity does. */
    private fun signIn(plan: String = "free"): String {
        // A random email makes every registration new on the stub, which rejects an email that is
        // already registered.
        val email = "u${UUID.randomUUID()}@example.com"
        val r = BackendClient(app.getString(R.string.backend_login_url), app.getString(R.string.backend_register_url))
            .register(email, "password1", "Ann", DeviceIdentity.get(app), "Ann's phone") as LoginResult.Success
        // The stub's plan is changed only after registration, so the plan stored in preferences
        // below is the one that register returned.
        if (plan != "free") BackendStub.setPlan(email, plan)
        app.getSharedPreferences("account", 0).edit().putString("plan", r.plan).apply()
        // Kept in a field so the family test can build its invite clients from the same webhook
        // URL and auth.
        config = ConfigEntity(webhookEnabled = true, webhookUrl = r.webhookUrl, webhookAuth = "Bearer ${r.token}",
            accountId = r.accountId, accountEmail = r.email)
        runBlocking { db.configDao().save(config) }
        return email
    }

    /**
     * setup() takes the activity through create, start, resume and visible, so its views exist
     * when it is returned.
     */
    private fun start() = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private fun Activity.text(id: Int) = findViewById<TextView>(id)!!.text.toString()
    private fun Activity.shown(id: Int) = findViewById<View>(id)!!.visibility == View.VISIBLE
    private fun Activity.click(id: Int) = findViewById<View>(id)!!.performClick()
    /**
     * Consumes the next started activity from the shadow's queue, so successive calls check
     * navigations in the order they happened.
     */
    private fun Activity.next() = shadowOf(this).nextStartedActivity.component?.className

    private fun toastAfter(action: () -> Unit): String {
        // Resetting first keeps a toast from an earlier step from ending the wait; if several
        // toasts appear, only the latest is returned.
        ShadowToast.reset()
        action()
        waitUntil { ShadowToast.getTextOfLatestToast() != null }
        return ShadowToast.getTextOfLatestToast()
    }

    private fun dialog(): AlertDialog {
        // Uses a longer timeout than the default 10 s, and waits until the latest dialog is
        // actually showing, not just created.
        waitUntil(20_000) { ShadowDialog.getLatestDialog()?.isShowing == true }
        return ShadowDialog.getLatestDialog() as AlertDialog
    }

    /**
     * Depth-first, parent before children; for example, a layout holding two TextViews gives
     * [layout, text1, text2].
     */
    private fun View.tree(): List<View> =
        listOf(this) + if (this is ViewGroup) (0 until childCount).flatMap { getChildAt(it).tree() } else emptyList()
    /**
     * Searches the whole dialog window, so custom content and the dialog's own buttons are both
     * found.
     */
    private inline fun <reified T : View> AlertDialog.all() = window!!.decorView.tree().filterIsInstance<T>()

    /** Answers the open phone picker with a row of [PickedPhoneProvider]. */
    private fun pickPhone(a: Activity) {
        // Idling first lets pending UI work start the pick intent before it is read from the
        // shadow.
        shadowOf(Looper.getMainLooper()).idle()
        // Registered under the contacts authority that Phone.CONTENT_URI uses, so the activity's
        // query of the returned URI reaches the fake provider.
        Robolectric.setupContentProvider(PickedPhoneProvider::class.java, "com.android.contacts")
        val pick = shadowOf(a).nextStartedActivityForResult.intent
        assertEquals(Phone.CONTENT_URI, pick.data)
        // The row id 7 doesn't matter, because the fake provider ignores the URI.
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, Intent().setData(Uri.withAppendedPath(Phone.CONTENT_URI, "7")))
    }

    /**
     * Reads the single-part send record, which is where these texts are expected.
     */
    private fun lastSms(a: Activity) = shadowOf(a.getSystemService(SmsManager::class.java)!!).lastSentTextMessageParams

    @Test fun mainScreenShowsAccountStateAndOpensScreens() {
        var a = start()
        // Account state loads asynchronously, so the test waits for the signed-out text before
        // checking the other views.
        waitUntil { a.text(R.id.accountStatus) == a.getString(R.string.not_logged_in) }
        assertTrue(a.shown(R.id.loginBox) && !a.shown(R.id.logoutButton) && !a.shown(R.id.phoneAccountBox))
        assertEquals(10, a.findViewById<GridLayout>(R.id.checklistContainer)!!.childCount)
        // No permission has been granted yet, so the summary reads zero of five.
        assertEquals(a.getString(R.string.check_summary, 0, 5), a.text(R.id.checklistSummary))
        a.click(R.id.grantAllButton)
        // The grant-all button asks for all five permissions in one request.
        assertEquals(5, shadowOf(a).lastRequestedPermission.requestedPermissions.size)
        a.click(R.id.checklistHeader)
        assertEquals("▾", a.text(R.id.checklistChevron))
        a.click(R.id.signInButton)
        assertEquals(WelcomeActivity::class.java.name, a.next())

        // Granting SEND_SMS before the second start raises the summary to one of five.
        shadowOf(app).grantPermissions(Manifest.permission.SEND_SMS)
        val email = signIn()
        a = start()
        waitUntil { a.text(R.id.planStatus) == a.getString(R.string.plan_free_status, 0, 1) }
        assertEquals(a.getString(R.string.connected_as, email), a.text(R.id.accountStatus))
        assertEquals(a.getString(R.string.check_summary, 1, 5), a.text(R.id.checklistSummary))
        // A free account sees neither the sign-in box nor the family seats card.
        assertTrue(!a.shown(R.id.loginBox) && !a.shown(R.id.familySeatsCard))
        a.click(R.id.advancedButton)
        assertEquals(AdvancedActivity::class.java.name, a.next())
        a.click(R.id.locatePhonesButton)
        assertEquals(LocateActivity::class.java.name, a.next())
        a.click(R.id.locateTabButton)
        assertEquals(LocateActivity::class.java.name, a.next())
        // Tapping the alert email text opens the email screen, with both the account and the from
        // extras set to the signed-in email.
        a.click(R.id.alertEmailText)
        val emails = shadowOf(a).nextStartedActivity
        assertEquals(email, emails.getStringExtra(EmailAddressesActivity.EXTRA_ACCOUNT_EMAIL))
        assertEquals(email, emails.getStringExtra(EmailAddressesActivity.EXTRA_FROM_EMAIL))

        a.click(R.id.logoutButton)
        waitUntil { a.text(R.id.accountStatus) == a.getString(R.string.not_logged_in) }
        assertTrue(a.shown(R.id.loginBox))
        // Logging out also removes the stored plan.
        assertNull(app.getSharedPreferences("account", 0).getString("plan", null))
    }

    @Test fun testFlareReachesBackendThenWaits() {
        val email = signIn()
        val a = start()
        a.click(R.id.flareButton)
        // SEND_SMS isn't granted in this test, so the flare is expected to reach the webhook while
        // the SMS channel fails.
        waitUntil(30_000) { a.text(R.id.statusText).contains("webhook: ok") }
        assertTrue(a.text(R.id.statusText).contains("sms: failed"))
        // The stub recorded exactly one flare for this account.
        assertEquals(1, BackendStub.flares(email).size)
        a.click(R.id.flareButton)
        // A second tap right away is refused with the throttle message instead of sending another
        // flare.
        assertEquals(a.getString(R.string.throttle_wait, 15), a.text(R.id.statusText))
    }

    @Test fun familyOwnerManagesDevicesAndInvitesByText() {
        shadowOf(app).grantPermissions(Manifest.permission.SEND_SMS)
        signIn("family")
        val owner = FamilyInviteClient(config.webhookUrl, config.webhookAuth)
        // The unauthenticated client enrolls a second device with a fresh invite code, which is
        // why the seat count below reads two of five.
        FamilyInviteClient(config.webhookUrl, "").enroll(null, owner.create().code, "kid", "Kid phone", "+15550111", "password1")
        val a = start()
        waitUntil { a.shown(R.id.familySeatsCard) }
        assertEquals(a.getString(R.string.family_seats_status, 2, 5), a.text(R.id.familySeatsStatus))

        a.click(R.id.manageFamilyButton)
        var d = dialog()
        // The dialog must hold exactly one text field and one spinner; the saved threshold is then
        // read back from the backend.
        d.all<EditText>().single().setText("2")
        d.all<Spinner>().single().setSelection(1)
        assertEquals("Health settings saved; reminder test reset",
            toastAfter { d.getButton(AlertDialog.BUTTON_POSITIVE).performClick() })
        assertEquals(7200, owner.health().thresholdSeconds)

        // Without the reset, dialog() would return at once with the previous, still-latest dialog.
        ShadowDialog.reset()
        a.click(R.id.manageFamilyButton)
        d = dialog()
        // single() requires exactly one Remove button among all the dialog's views.
        val remove = d.all<Button>().single { it.text == a.getString(R.string.action_remove) }
        assertEquals("Kid phone removed", toastAfter { remove.performClick() })
        // The owner's device is the only one left after the removal.
        assertEquals(1, owner.health().devices.size)

        ShadowDialog.reset()
        a.click(R.id.manageFamilyButton)
        // The neutral button starts the phone picker; pickPhone answers it, and the invite is
        // texted to the picked number.
        dialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick()
        assertEquals(a.getString(R.string.family_invite_sent, "+15550122"), toastAfter { pickPhone(a) })
        val sms = lastSms(a)
        assertEquals("+15550122", sms.destinationAddress)
        // The invite text carries a join link.
        assertTrue(sms.text.contains("https://app-backend.example/join/"))
    }

    @Test fun phoneIsVerifiedWithTheTextedCode() {
        shadowOf(app).grantPermissions(Manifest.permission.SEND_SMS)
        signIn()
        val a = start()
        // Waits until the phone status has loaded and shows no linked number.
        waitUntil { a.text(R.id.phoneStatus) == a.getString(R.string.phone_not_linked) }
        // With an empty phone field, the verify button shows only a toast.
        assertEquals(a.getString(R.string.phone_required), toastAfter { a.click(R.id.phoneVerifyButton) })
        a.findViewById<EditText>(R.id.mainPhoneInput)!!.setText("+15550100")
        assertEquals(a.getString(R.string.phone_sms_sent), toastAfter { a.click(R.id.phoneVerifyButton) })
        assertTrue(a.shown(R.id.mainCodeBox))
        val sms = lastSms(a)
        assertEquals("+15550100", sms.destinationAddress)
        // Takes the first run of six digits in the texted message as the code.
        val code = Regex("\\d{6}").find(sms.text)!!.value
        // Once the code box is shown, tapping verify with no code entered asks for one.
        assertEquals(a.getString(R.string.phone_code_required), toastAfter { a.click(R.id.phoneVerifyButton) })
        // A leading 0 makes a seven-digit code that can't match, so the backend's rejection text
        // is shown.
        a.findViewById<EditText>(R.id.mainCodeInput)!!.setText("0$code")
        assertEquals("Wrong code", toastAfter { a.click(R.id.phoneVerifyButton) })
        a.findViewById<EditText>(R.id.mainCodeInput)!!.setText(code)
        a.click(R.id.phoneVerifyButton)
        // Linking finishes asynchronously; after it succeeds, the code box is hidden again.
        waitUntil { a.text(R.id.phoneStatus) == a.getString(R.string.phone_linked, "+15550100") }
        assertTrue(!a.shown(R.id.mainCodeBox))
    }

    @Test fun shareByTextToPickedContactAndByEmail() {
        shadowOf(app).grantPermissions(Manifest.permission.SEND_SMS)
        val a = start()
        a.click(R.id.shareAppButton)
        // The positive button opens the phone picker; the text is sent to the picked number.
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        assertEquals(a.getString(R.string.share_app_sent, 1), toastAfter { pickPhone(a) })
        // The texted body is exactly the share text.
        assertEquals(a.getString(R.string.share_app_text), lastSms(a).text)

        ShadowDialog.reset()
        a.click(R.id.shareAppButton)
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // A second text share right after the first is refused with the rate-limit message.
        assertEquals(a.getString(R.string.share_app_rate_limited), toastAfter { pickPhone(a) })

        ShadowDialog.reset()
        a.click(R.id.shareAppButton)
        // With no saved contact holding an email address, the email share only shows a toast.
        assertEquals(a.getString(R.string.share_app_no_contact),
            toastAfter { dialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick() })
        runBlocking { db.contactDao().upsert(ContactEntity("Bo", "+15550133", "bo@example.com", emailEnabled = true)) }
        ShadowDialog.reset()
        // Without clearing, nextStartedActivity would return the earlier picker intents instead of
        // the mail intent.
        shadowOf(a).clearNextStartedActivities() // the picks above stay listed as started activities
        a.click(R.id.shareAppButton)
        dialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick()
        // The click doesn't start the mail intent immediately, so the test waits until one
        // appears.
        waitUntil { shadowOf(a).peekNextStartedActivity() != null }
        val mail = shadowOf(a).nextStartedActivity
        assertEquals(Intent.ACTION_SENDTO, mail.action)
        // The mail intent is addressed to the contact's email through a mailto URI.
        assertEquals("mailto:bo@example.com", mail.dataString)
        assertEquals(a.getString(R.string.share_app_email_subject), mail.getStringExtra(Intent.EXTRA_SUBJECT))
    }

    @Test fun helpDialogHasNoVideoButtonWhenTheGuideIsUnreachable() {
        val a = start()
        a.click(R.id.helpButton)
        val d = dialog()
        assertEquals(a.getString(R.string.help_body), d.findViewById<TextView>(android.R.id.message)!!.text.toString())
        // When the guide can't be reached, the dialog shows the help text and hides its neutral
        // video button.
        assertEquals(View.GONE, d.getButton(AlertDialog.BUTTON_NEUTRAL).visibility)
    }
}
