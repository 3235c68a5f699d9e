/*
 * Checks the email log screen end to end. With a fresh database and the stub backend on port 8787,
 * the log first shows its empty state. After a new account sends two alerts through
 * EmailDispatcher, the log must list their recipients newest first, each with a sent time.
 */
package com.sybetro.sigflare

import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import backend.BackendStub
import com.sybetro.sigflare.data.AppDatabase
import com.sybetro.sigflare.data.ContactEntity
import com.sybetro.sigflare.dispatch.EmailDispatcher
import com.sybetro.sigflare.dispatch.FlarePayload
import com.sybetro.sigflare.net.BackendClient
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
class EmailAddressesActivityTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before fun setUp() {
        resetDatabase()
        BackendStub.start(8787)
    }

    /** The recipient line of each log row, top to bottom, once loading is done. */
    private fun logRows(): List<String> {
        val a = Robolectric.buildActivity(EmailAddressesActivity::class.java).setup().get()
        // The log loads asynchronously, so rows are read only after the progress view is gone;
        // reading earlier could mistake a still-loading container for an empty log.
        waitUntil { a.requireViewById<View>(R.id.emailLogProgress).visibility == View.GONE }
        val rows = a.requireViewById<LinearLayout>(R.id.emailLogContainer)
        // An empty container must come with the empty-state view shown, so an empty result also
        // proves the placeholder is visible.
        if (rows.childCount == 0) assertEquals(View.VISIBLE, a.requireViewById<View>(R.id.emailLogEmpty).visibility)
        return (0 until rows.childCount).map { ((rows.getChildAt(it) as ViewGroup).getChildAt(1) as TextView).text.toString() }
    }

    @Test fun logListsSentEmailsNewestFirst() {
        assertEquals(emptyList<String>(), logRows())
        val email = "mail${System.nanoTime()}@example.com"
        val s = BackendClient("", "http://localhost:8787/api/app/register")
            .register(email, "secret123", "Ann", "dev-1", "Phone") as LoginResult.Success
        val dao = AppDatabase.get(app).configDao()
        // Copies the registered webhook URL and bearer token into the stored config, keeping the
        // other fields of the row that getOrCreate returned.
        runBlocking { dao.save(dao.getOrCreate().copy(webhookUrl = s.webhookUrl, webhookAuth = "Bearer ${s.token}")) }
        val payload = FlarePayload(12, System.currentTimeMillis(), null, "", isTest = true)
        for (to in listOf("first@example.com", "second@example.com")) {
            // Sends go out in list order, first then second, so a newest-first log must read
            // second, first.
            EmailDispatcher().send(payload, listOf(ContactEntity("C", "+1555", to, emailEnabled = true)), s.webhookUrl, "Bearer ${s.token}")
        }
        val rows = logRows()
        assertEquals(listOf("second", "first"), rows.map { it.substringAfter("To ").substringBefore("@") })
        assertTrue(rows.all { " · " in it }) // the sent time is shown
    }
}
