/*
 * Robolectric tests that drive AdvancedActivity through its views, then read back what it wrote to
 * the Room database and the account preferences. A fake contacts provider registered under the
 * com.android.contacts authority answers the contact picker, and setUp runs resetDatabase before
 * every test. The plan preference, written before the activity opens, picks the pro or free
 * limits. The last test also starts a local backend stub so the device label and logout go over a
 * real HTTP round trip.
 */
package com.sybetro.sigflare

import android.Manifest.permission.*
import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager.ACTION_REQUEST_PERMISSIONS
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.database.MatrixCursor
import android.net.Uri
import android.provider.ContactsContract
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.Spinner
import backend.BackendStub
import com.sybetro.sigflare.data.AppDatabase
import com.sybetro.sigflare.data.ConfigEntity
import com.sybetro.sigflare.data.ContactEntity
import com.sybetro.sigflare.net.BackendClient
import com.sybetro.sigflare.net.FamilyInviteClient
import com.sybetro.sigflare.net.LoginResult
import com.sybetro.sigflare.service.FlareService
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class AdvancedActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private val prefs = app.getSharedPreferences("account", Context.MODE_PRIVATE)
    /**
     * A getter rather than a stored value, so each use goes through AppDatabase.get again.
     */
    private val db get() = AppDatabase.get(app)

    /** The phone's contacts: id -> name, number, email. */
    class PhoneBook : ContentProvider() {
        // A contacts URI returns the id and name row with no permission check. Any other path
        // needs READ_CONTACTS: its last segment, phones or not, picks the number or the email of
        // the contact whose id is the first selection argument. An empty value gives an empty
        // cursor.
        override fun query(uri: Uri, p: Array<String>?, s: String?, args: Array<String>?, o: String?) = MatrixCursor(p).apply {
            val id = uri.lastPathSegment!!
            if (uri.pathSegments[0] == "contacts") people[id]?.let { addRow(arrayOf(id, it[0])) }
            else if (context!!.checkCallingOrSelfPermission(READ_CONTACTS) != PERMISSION_GRANTED) throw SecurityException(READ_CONTACTS)
            else people[args!![0]]?.get(if (id == "phones") 1 else 2)?.takeIf { it.isNotEmpty() }?.let { addRow(arrayOf(it)) }
        }
        override fun onCreate() = true
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, v: ContentValues?): Uri? = null
        override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
        override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
    }

    companion object {
        /**
         * Contact 3 has contact 1's number written differently, contact 4 carries the app's own
         * name and is refused, and contact 2 has no email.
         */
        val people = mapOf(
            "1" to listOf("Ann", "(555) 123-4567", "ann@example.com"), "2" to listOf("Bob", "555-987-6543", ""),
            "3" to listOf("Ann cell", "555-123-4567", ""), "4" to listOf("Signal Flare", "555 000 1111", ""),
        )
    }

    /**
     * Permissions are granted before the provider and the activity exist; the picker test denies
     * READ_CONTACTS again by itself.
     */
    @Before fun setUp() {
        resetDatabase()
        shadowOf(app).grantPermissions(READ_CONTACTS, ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION, POST_NOTIFICATIONS)
        Robolectric.setupContentProvider(PhoneBook::class.java, "com.android.contacts")
    }

    /**
     * The plan is committed synchronously so the activity sees it from its first read, and open
     * returns only once the device label field has been filled.
     */
    private fun open(plan: String): AdvancedActivity {
        prefs.edit().putString("plan", plan).commit()
        return Robolectric.buildActivity(AdvancedActivity::class.java).setup().get()
            .also { a -> waitUntil { a.requireViewById<EditText>(R.id.deviceLabelInput).text.isNotEmpty() } }
    }

    private fun Activity.click(id: Int) = requireViewById<View>(id).performClick()
    private fun Activity.save() { click(R.id.saveButton); waitUntil { isFinishing } }
    private fun Activity.addThreshold(index: Int) { requireViewById<Spinner>(R.id.thresholdSpinner).setSelection(index); click(R.id.addThresholdButton) }
    private fun Activity.pick(id: String) { click(R.id.chooseContactButton); answerPicker(id) }
    /**
     * Answers the most recent picker started for a result with a contact URI ending in the given
     * id, which PhoneBook then looks up.
     */
    private fun Activity.answerPicker(id: String) {
        val request = shadowOf(this).nextStartedActivityForResult.intent
        shadowOf(this).receiveResult(request, Activity.RESULT_OK, Intent().setData(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, id)))
    }
    /** Contact [i]'s text (0) or email (1) checkbox. */
    private fun Activity.box(i: Int, which: Int) = ((requireViewById<ViewGroup>(R.id.contactsContainer).getChildAt(i) as ViewGroup).getChildAt(1) as ViewGroup).getChildAt(which) as CompoundButton
    /**
     * getOrCreate, so reading before any save still yields the default row.
     */
    private fun config() = runBlocking { db.configDao().getOrCreate() }
    /**
     * Flattens contacts, in id order, into name, phone, email, text flag and email flag so whole
     * lists can be compared.
     */
    private fun contacts() = runBlocking { db.contactDao().all() }.map { listOf(it.name, it.phone, it.email, it.smsEnabled, it.emailEnabled) }

    /**
     * Pro flow: two thresholds, contacts 1 to 3 picked and contact 4 refused with a toast, ending
     * with only contacts 1 and 2 saved.
     */
    @Test fun proUserSetsUpContactsThresholdsAndArms() {
        val a = open("pro")
        a.addThreshold(0)
        a.addThreshold(2)
        listOf("1", "2", "3").forEach { a.pick(it) }
        a.pick("4")
        assertEquals("Signal Flare is not a notification contact", ShadowToast.getTextOfLatestToast())
        // Turns off the first contact's text box; the second contact has no email, so its email
        // box is disabled.
        a.box(0, 0).performClick()
        assertEquals(false, a.box(1, 1).isEnabled)
        // Surrounding spaces are trimmed on save.
        a.requireViewById<EditText>(R.id.noteInput).setText(" In the car ")
        a.requireViewById<CompoundButton>(R.id.emailSwitch).isChecked = false
        a.requireViewById<CompoundButton>(R.id.autoAlertSwitch).isChecked = true
        a.save()
        val c = config()
        // Thresholds are stored highest first, comma-separated, and thresholdPct matches the
        // highest, 50.
        assertEquals(listOf(true, 50, "50,30,15", "In the car", false, true), listOf(c.armed, c.thresholdPct, c.thresholds, c.note, c.emailEnabled, c.smsEnabled))
        // Contact 1 keeps its email with text off and email on; contact 2 keeps the defaults of
        // text on and email off.
        assertEquals(listOf(listOf("Ann", "(555) 123-4567", "ann@example.com", false, true), listOf("Bob", "555-987-6543", "", true, false)), contacts())
        // Saving while armed starts FlareService.
        assertEquals(FlareService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        assertEquals(app.getString(R.string.saved_armed), ShadowToast.getTextOfLatestToast())
    }

    /**
     * Free plan: a second threshold and a second contact are refused with the pro toasts, and
     * saving while not armed stops FlareService.
     */
    @Test fun freePlanKeepsOneContactAndOneThreshold() {
        val a = open("free")
        // The first add already fails, so one threshold is present after loading; the next line
        // removes that row through its second child, which makes room for index 0.
        a.addThreshold(0)
        assertEquals(app.getString(R.string.pro_multiple_thresholds), ShadowToast.getTextOfLatestToast())
        (a.requireViewById<ViewGroup>(R.id.thresholdsContainer).getChildAt(0) as ViewGroup).getChildAt(1).performClick()
        a.addThreshold(0)
        // Contact 2, picked first, is kept, and contact 1 is refused.
        a.pick("2")
        a.pick("1")
        assertEquals(app.getString(R.string.pro_multiple_contacts), ShadowToast.getTextOfLatestToast())
        a.save()
        assertEquals("50", config().thresholds)
        assertEquals(listOf("Bob"), contacts().map { it[0] })
        assertEquals(FlareService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
    }

    /**
     * Without READ_CONTACTS, the choose button asks for the permission and opens no picker until a
     * grant is reported.
     */
    @Test fun contactPickerWaitsForTheContactsPermission() {
        shadowOf(app).denyPermissions(READ_CONTACTS)
        val a = open("free")
        a.click(R.id.chooseContactButton)
        assertEquals(ACTION_REQUEST_PERMISSIONS, shadowOf(a).nextStartedActivityForResult.intent.action)
        assertNull(shadowOf(a).nextStartedActivityForResult) // no picker before the answer
        val ask = shadowOf(a).lastRequestedPermission
        shadowOf(app).grantPermissions(READ_CONTACTS)
        // The result is delivered straight to the activity with the request's own code.
        a.onRequestPermissionsResult(ask.requestCode, ask.requestedPermissions, intArrayOf(PERMISSION_GRANTED))
        a.answerPicker("1")
        // The number lands in the SMS field exactly as the phone book holds it, punctuation
        // included.
        assertEquals("(555) 123-4567", a.requireViewById<EditText>(R.id.smsNumberInput).text.toString())
    }

    /**
     * Runs once per plan with stored thresholds "90, abc,150,20": abc and 150 are dropped, pro
     * keeps 90,20 and free keeps only 90. Of the stored contacts, the app's own entry and the
     * duplicate of contact 1's number are dropped, and free keeps just the first that remains.
     */
    @Test fun loadDropsBadThresholdsDuplicateNumbersAndOwnEntry() {
        for ((plan, thresholds, names) in listOf(Triple("pro", "90,20", listOf("Ann", "Bob")), Triple("free", "90", listOf("Ann")))) {
            runBlocking {
                db.configDao().save(ConfigEntity(thresholds = "90, abc,150,20"))
                // Clears the contacts left over from the previous pass of the loop.
                db.contactDao().all().forEach { db.contactDao().delete(it) }
                // Inserted in the order 4, 1, 3, 2, so ids rise in that order and contact 1 comes
                // before its duplicate.
                listOf("4", "1", "3", "2").forEach { people.getValue(it).let { p -> db.contactDao().upsert(ContactEntity(p[0], p[1])) } }
            }
            // Opening and saving with no edits is enough to write the cleaned lists back.
            open(plan).save()
            assertEquals(thresholds, config().thresholds)
            assertEquals(names, contacts().map { it[0] })
        }
    }

    @Test fun signedInSavePostsLabelAndLogoutClearsAccount() {
        // Offline, the label stays as it was and the save still reaches the service stop.
        runBlocking { db.configDao().save(ConfigEntity(webhookUrl = "http://localhost:1/api/flare", webhookAuth = "Bearer x")) }
        open("free").apply { requireViewById<EditText>(R.id.deviceLabelInput).setText("Den") }.save()
        // device_label is written only after the backend accepts the label.
        assertNull(prefs.getString("device_label", null))
        assertEquals(FlareService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)

        BackendStub.start(8787)
        val s = BackendClient(app.getString(R.string.backend_login_url), app.getString(R.string.backend_register_url))
            .register("a${System.nanoTime()}@example.com", "secret123", "Ann", "dev-1", "Phone") as LoginResult.Success
        val auth = "Bearer ${s.token}"
        runBlocking { db.configDao().save(ConfigEntity(webhookEnabled = true, webhookUrl = s.webhookUrl, webhookAuth = auth, accountEmail = s.email, accountId = s.accountId, note = "n")) }
        open("free").apply { requireViewById<EditText>(R.id.deviceLabelInput).setText("Kitchen tablet") }.save()
        assertEquals("Kitchen tablet", prefs.getString("device_label", null))
        // The label reaches the backend as this device's entry in the family health list.
        assertEquals("Kitchen tablet", FamilyInviteClient(s.webhookUrl, auth).health().devices.single { it.current }.label)
        // Dequeuing it here leaves the final assertion to see only the logout's own stop.
        shadowOf(app).nextStoppedService // the disarmed save's stop

        val a = open("pro")
        a.click(R.id.advancedLogoutButton)
        waitUntil { a.isFinishing }
        val c = config()
        // Logout blanks the webhook and account fields and turns the webhook off, but keeps the
        // note.
        assertEquals(listOf(false, "", "", "", "", "n"), listOf(c.webhookEnabled, c.webhookUrl, c.webhookAuth, c.accountEmail, c.accountId, c.note))
        // The whole account preferences file is emptied, including the plan and the device label.
        assertEquals(emptyMap<String, Any>(), prefs.all)
        assertEquals(FlareService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
    }
}
