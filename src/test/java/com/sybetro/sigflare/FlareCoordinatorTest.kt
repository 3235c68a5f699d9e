/*
 * Drives FlareCoordinator.fire and SmsDispatcher.sendAlert against a fresh database, with SEND_SMS
 * granted, and reads what was texted from the shadow SmsManager. The plan is written to the
 * "account" preferences and the thresholds, armed flag and fired history to the config row. Each
 * case then checks the DispatchResult list that fire returns. The cases cover the per-plan contact
 * limit, collapsing of duplicate numbers, one-shot thresholds, disarming, a failed quota lookup,
 * and the exact alert text.
 */
package com.sybetro.sigflare

import android.Manifest
import android.app.Application
import android.location.Location
import android.telephony.SmsManager
import com.sybetro.sigflare.data.AppDatabase
import com.sybetro.sigflare.data.ConfigEntity
import com.sybetro.sigflare.data.ContactEntity
import com.sybetro.sigflare.dispatch.DispatchResult
import com.sybetro.sigflare.dispatch.FlarePayload
import com.sybetro.sigflare.dispatch.SmsDispatcher
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class FlareCoordinatorTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    /**
     * A getter rather than a stored value, so each use fetches the current singleton after
     * resetDatabase has closed and dropped the previous one.
     */
    private val db get() = AppDatabase.get(app)
    private val sms get() = shadowOf(app.getSystemService(SmsManager::class.java))

    @Before fun setUp() {
        resetDatabase()
        shadowOf(app).grantPermissions(Manifest.permission.SEND_SMS)
    }

    /**
     * commit() writes synchronously, so the plan is stored before the following fire call runs.
     */
    private fun plan(name: String) = app.getSharedPreferences("account", 0).edit().putString("plan", name).commit()
    private fun save(config: ConfigEntity) = runBlocking { db.configDao().save(config) }
    private fun fire(pct: Int, force: Boolean = false) = runBlocking { FlareCoordinator(app).fire(pct, force) }
    private fun smsDetail(results: List<DispatchResult>) = results.single { it.channel == "sms" }.detail

    @Test fun contactLimitThresholdHistoryAndArming() {
        save(ConfigEntity(armed = true, thresholds = "20", emailEnabled = false))
        runBlocking {
            db.contactDao().upsert(ContactEntity("Bo", "+1 555-0101"))
            // Same digits as Bo's number, so only two distinct numbers exist; the pro test flare
            // below reaches exactly those two.
            db.contactDao().upsert(ContactEntity("Bo again", "15550101"))
            db.contactDao().upsert(ContactEntity("Cy", "+15550102"))
        }
        plan("free")
        // 19 is below the threshold of 20, so the flare fires; on the free plan only one contact
        // is texted, using the number exactly as stored.
        assertEquals("Sent to 1 contact(s)", smsDetail(fire(19)))
        assertEquals("+1 555-0101", sms.lastSentMultipartTextMessageParams.destinationAddress)
        // 18 is still below 20, but 20 is already in the fired history, so nothing is sent.
        assertEquals(emptyList<DispatchResult>(), fire(18))
        plan("pro")
        // A test flare reaches every distinct number and leaves the fired history alone.
        assertEquals("Sent to 2 contact(s)", smsDetail(fire(18, force = true)))
        // The history still holds only "20" from the first fire; the forced flare neither added to
        // it nor cleared it.
        assertEquals("20", runBlocking { db.configDao().getOrCreate().firedThresholds })
        save(ConfigEntity(armed = false, thresholds = "20", emailEnabled = false))
        // Clearing the last message makes the null check below prove that the disarmed call sent
        // nothing, rather than seeing an earlier text.
        sms.clearLastSentMultipartTextMessageParams()
        assertEquals(emptyList<DispatchResult>(), fire(5))
        assertNull(sms.lastSentMultipartTextMessageParams)
    }

    @Test fun unconfirmedFreeQuotaLocksOnlyAutomaticFlares() {
        // Nothing listens on port 1, so the entitlement lookup fails.
        val offline = ConfigEntity(armed = true, thresholds = "20", webhookUrl = "http://localhost:1/api/flare", webhookAuth = "Bearer x")
        runBlocking { db.contactDao().upsert(ContactEntity("Bo", "+15550101")) }
        plan("free")
        // A disarmed monitor or a reading above every threshold ends silently, before any lookup.
        save(offline.copy(armed = false))
        assertEquals(emptyList<DispatchResult>(), fire(19))
        save(offline)
        // 50 is above the only threshold of 20, so this also returns empty before any lookup.
        assertEquals(emptyList<DispatchResult>(), fire(50))
        // 19 qualifies, but the failed lookup makes fire return only a failed quota result, and no
        // SMS goes out.
        assertEquals(listOf(DispatchResult("quota", false, "Unable to confirm free-plan quota")), fire(19))
        assertNull(sms.lastSentMultipartTextMessageParams)
        // A forced test flare skips the quota lock and still sends.
        assertEquals("Sent to 1 contact(s)", smsDetail(fire(19, force = true)))
    }

    @Test fun alertTextCarriesTestMarkMapLinkAndNote() {
        val where = Location("gps").apply { latitude = 51.5; longitude = -0.12 }
        // isTest adds the TEST mark, the location adds a map link built from the latitude and
        // longitude, and the note is appended as its own line.
        val payload = FlarePayload(7, 0L, where, "At the cabin", isTest = true)
        val contacts = listOf(ContactEntity("Bo", "+15550101"))
        SmsDispatcher(app).sendAlert(payload, contacts)
        assertEquals(
            "Signal Flare TEST: battery at 7%.\nLocation: https://maps.google.com/?q=51.5,-0.12\nNote: At the cabin",
            sms.lastSentMultipartTextMessageParams.parts.joinToString(""),
        )
        // With the permission revoked, sendAlert returns a failed sms result instead of sending.
        shadowOf(app).denyPermissions(Manifest.permission.SEND_SMS)
        assertEquals(DispatchResult("sms", false, "SEND_SMS permission not granted"), SmsDispatcher(app).sendAlert(payload, contacts))
    }
}
