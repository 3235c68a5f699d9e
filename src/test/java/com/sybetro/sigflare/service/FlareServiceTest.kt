/*
 * Runs FlareService under Robolectric against BackendStub and shadow SMS, notification, audio,
 * battery and location services, checking automatic flares, the free plan's monthly lock, remote
 * ring commands, texts about silent family devices and the location warning. Each test first
 * resets the database and grants SEND_SMS; most then sign in through signIn, which registers a
 * fresh account and saves a config whose webhook points at BackendStub. Only then does
 * startService run, since the service reads that setup as it starts. Tests drive it with sticky
 * battery broadcasts, volume broadcasts and queued commands, and wait with waitUntil for the
 * results.
 */
package com.sybetro.sigflare.service

import android.Manifest
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.location.LocationManager
import android.media.AudioManager
import android.os.BatteryManager
import android.os.Looper
import android.telephony.SmsManager
import backend.BackendStub
import com.sybetro.sigflare.R
import com.sybetro.sigflare.data.AppDatabase
import com.sybetro.sigflare.data.ConfigEntity
import com.sybetro.sigflare.data.ContactEntity
import com.sybetro.sigflare.net.BackendClient
import com.sybetro.sigflare.net.DeviceIdentity
import com.sybetro.sigflare.net.EmailLogClient
import com.sybetro.sigflare.net.FamilyInviteClient
import com.sybetro.sigflare.net.LoginResult
import com.sybetro.sigflare.resetDatabase
import com.sybetro.sigflare.serve
import com.sybetro.sigflare.waitUntil
import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowMediaPlayer

@RunWith(RobolectricTestRunner::class)
class FlareServiceTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private val db get() = AppDatabase.get(app)
    private val sms get() = shadowOf(app.getSystemService(SmsManager::class.java))
    private val notifications get() = shadowOf(app.getSystemService(NotificationManager::class.java))
    private val audio get() = app.getSystemService(AudioManager::class.java)!!
    /**
     * Kept so tearDown, or the next startService, can destroy the running service.
     */
    private var service: ServiceController<FlareService>? = null
    private lateinit var email: String
    private lateinit var webhook: String
    private lateinit var auth: String

    @Before fun setUp() {
        resetDatabase()
        // Later calls reuse the server already running, so accounts from earlier tests remain;
        // signIn avoids clashes with random emails.
        BackendStub.start(8787)
        shadowOf(app).grantPermissions(Manifest.permission.SEND_SMS)
    }

    @After fun tearDown() {
        service?.destroy()
    }

    /**
     * Every test that calls this gets a new account, and the assertions read BackendStub data by
     * this email.
     */
    private fun signIn(plan: String, config: ConfigEntity = ConfigEntity()) {
        email = "s${UUID.randomUUID()}@example.com"
        // The app's own backend URLs are used, and the test expects them to reach BackendStub on
        // port 8787.
        val r = BackendClient(app.getString(R.string.backend_login_url), app.getString(R.string.backend_register_url))
            .register(email, "password1", "Ann", DeviceIdentity.get(app), "Phone") as LoginResult.Success
        BackendStub.setPlan(email, plan)
        // The plan is written both to BackendStub and to the local "account" preferences so the
        // two agree.
        app.getSharedPreferences("account", 0).edit().putString("plan", plan).apply()
        webhook = r.webhookUrl
        auth = "Bearer ${r.token}"
        // The config keeps the given fields but always gets the webhook switched on with this
        // session's URL and bearer token.
        runBlocking { db.configDao().save(config.copy(webhookEnabled = true, webhookUrl = webhook, webhookAuth = auth)) }
    }

    private fun startService() {
        service?.destroy()
        // Arguments are start flags 0 and start id 1; the previous instance is destroyed first so
        // only one service reacts to broadcasts.
        service = Robolectric.buildService(FlareService::class.java).create().startCommand(0, 1)
    }

    /**
     * A sticky broadcast stays available to receivers registered later, so a level sent before
     * startService is still seen at start. With scale 100 the level is the percentage, and plugged
     * 0 means on battery.
     */
    @Suppress("DEPRECATION")
    private fun battery(pct: Int, plugged: Int = 0) = app.sendStickyBroadcast(
        Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, pct)
            .putExtra(BatteryManager.EXTRA_SCALE, 100).putExtra(BatteryManager.EXTRA_PLUGGED, plugged)
    )

    /**
     * The battery_pct of each flare BackendStub received for this account, in arrival order.
     */
    private fun flares() = BackendStub.flares(email).map { it.getInt("battery_pct") }
    /**
     * Notification 1002 carries the result of the latest flare attempt.
     */
    private fun result(key: String) = notifications.getNotification(1002)?.extras?.getCharSequence(key)?.toString()
    private fun ringing() = notifications.getNotification(1003) != null

    @Test fun automaticFlaresFireEachThresholdOnceUntilCharging() {
        // Thresholds "20,10" fire on falling to or below 20% and to or below 10%.
        signIn("pro", ConfigEntity(armed = true, thresholds = "20,10"))
        runBlocking {
            db.contactDao().upsert(ContactEntity("Bo", "+15550101", "bo@example.com", emailEnabled = true))
            db.contactDao().upsert(ContactEntity("Cy", "+15550102", "cy@example.com", emailEnabled = true))
        }
        // Starting at 50%, above both thresholds, keeps anything from firing at service start.
        battery(50)
        startService()
        // 50 to 19 crosses only the 20% threshold, giving one flare with battery 19.
        battery(19)
        waitUntil { result(Notification.EXTRA_TEXT)?.contains("sms: ✓ Sent to 2 contact(s)") == true }
        assertEquals(listOf(19), flares())
        assertEquals(app.getString(R.string.flare_sent_title, 19), result(Notification.EXTRA_TITLE))
        // Only the last text is recorded, and it went to the second contact, so both contacts were
        // texted in order.
        assertEquals("+15550102", sms.lastSentMultipartTextMessageParams.destinationAddress)
        // BackendStub keeps the log newest first but one send's recipients in their own order, so
        // the single send lists Bo then Cy.
        assertEquals(listOf("bo@example.com", "cy@example.com"), EmailLogClient(webhook, auth).fetch().map { it.recipient })
        // 18 stays under the threshold already fired, so no flare; 9 crosses 10% for the second.
        battery(18)
        battery(9)
        waitUntil { flares().size == 2 }
        // Plugging in clears the record of fired thresholds to an empty string.
        battery(9, BatteryManager.BATTERY_PLUGGED_AC)
        waitUntil { runBlocking { db.configDao().getOrCreate().firedThresholds } == "" }
        // With that record empty, dropping to 19 fires the 20% threshold again, so the levels are
        // 19, 9, 19.
        battery(19)
        waitUntil { flares().size == 3 }
        assertEquals(listOf(19, 9, 19), flares())
    }

    @Test fun freePlanSecondAutomaticFlareOfTheMonthIsLocked() {
        // BackendStub allows one non-test flare per UTC month on the free plan and reports locked
        // once that is used.
        signIn("free", ConfigEntity(armed = true, thresholds = "20,10"))
        runBlocking { db.contactDao().upsert(ContactEntity("Bo", "+15550101")) }
        battery(50)
        startService()
        battery(19)
        // The text goes out before the webhook post that the stand-in counts.
        waitUntil { flares() == listOf(19) }
        sms.clearLastSentMultipartTextMessageParams()
        battery(9)
        waitUntil { result(Notification.EXTRA_TITLE) == app.getString(R.string.flare_blocked_title) }
        assertEquals(listOf(19), flares())
        assertNull(sms.lastSentMultipartTextMessageParams)
    }

    /**
     * Sends the hidden platform broadcast for a volume change, with its stream-type and value
     * extras.
     */
    private fun volumeChanged(stream: Int, value: Int) = app.sendBroadcast(
        Intent("android.media.VOLUME_CHANGED_ACTION").putExtra("android.media.EXTRA_VOLUME_STREAM_TYPE", stream)
            .putExtra("android.media.EXTRA_VOLUME_STREAM_VALUE", value)
    )

    private fun prepareRing() {
        // Gives every media source a 60 s duration so the shadow player can open and play it.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(60_000, 0) }
        // Alarm volume starts at 2 so the test can see it raised to maximum while ringing and
        // restored afterwards.
        audio.setStreamVolume(AudioManager.STREAM_ALARM, 2, 0)
        signIn("pro")
    }

    @Test fun remoteRingPlaysAcknowledgesAndAVolumePressStopsIt() {
        // Without a media info provider the shadow player cannot open the sound, so start reports
        // false.
        assertFalse(RemoteSoundPlayer(app) {}.start()) // no sound the player can open yet
        prepareRing()
        // The acknowledgement below expects this battery capacity as battery_pct.
        shadowOf(app.getSystemService(BatteryManager::class.java)).setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, 42)
        // Queued before the service starts, so its first poll finds the command.
        val id = BackendStub.queueCommand(email, "ring_start")
        startService()
        waitUntil { BackendStub.ack(id) != null }
        assertEquals(listOf(true, 42), BackendStub.ack(id).let { listOf(it.getBoolean("ok"), it.getInt("battery_pct")) })
        val max = audio.getStreamMaxVolume(AudioManager.STREAM_ALARM)
        assertEquals(max, audio.getStreamVolume(AudioManager.STREAM_ALARM))
        // A change on the alarm stream at the volume ringing set must not count as a press.
        volumeChanged(AudioManager.STREAM_ALARM, max) // the player's own change
        // Runs the queued broadcast before checking that it is still ringing.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(ringing())
        // A change on another stream counts as the user's press; ringing stops and alarm volume
        // goes back to 2.
        volumeChanged(AudioManager.STREAM_MUSIC, 3)
        // A press right after the acknowledgement may be reported twice (by the poll loop too).
        waitUntil { BackendStub.soundStops(email) >= 1 }
        assertEquals(listOf(false, 2), listOf(ringing(), audio.getStreamVolume(AudioManager.STREAM_ALARM)))
    }

    @Test fun ringStopCommandStopsTheSound() { // takes one 10 s poll interval
        prepareRing()
        val start = BackendStub.queueCommand(email, "ring_start")
        // Each poll pops one command, so the stop arrives only on the poll after the start.
        val stop = BackendStub.queueCommand(email, "ring_stop")
        startService()
        waitUntil { BackendStub.ack(start) != null }
        assertTrue(ringing())
        // Waits past the single poll interval for the stop to be acknowledged.
        waitUntil(15_000) { BackendStub.ack(stop) != null }
        assertTrue(BackendStub.ack(stop).getBoolean("ok"))
        waitUntil { BackendStub.soundStops(email) == 1 && !ringing() }
    }

    private fun join(phone: String) {
        // The owner creates the invite with the session signIn saved.
        val invite = FamilyInviteClient(webhook, auth).create()
        // Enrolment needs no session, so auth is empty; it goes by code instead of token, and the
        // device name becomes the label used in the text.
        FamilyInviteClient(webhook, "").enroll(null, invite.code, "dev-$phone", "Kid $phone", phone, "password1")
    }

    /** Makes the stand-in's device with this phone look silent for a long time. */
    private fun silence(phone: String) {
        // sessions is BackendStub's token-to-device map; reflection reaches the device fields the
        // stub does not expose.
        val sessions = BackendStub::class.java.getDeclaredField("sessions").apply { isAccessible = true }.get(null) as Map<*, *>
        for (d in sessions.values) {
            fun field(name: String) = d!!.javaClass.getDeclaredField(name).apply { isAccessible = true }
            // A last-seen time of 0 is far older than any threshold, so BackendStub reports the
            // device unhealthy until it makes another request.
            if (field("phone").get(d) == phone) field("lastSeen").setLong(d, 0L)
        }
    }

    @Test fun unhealthyFamilyDeviceIsTextedOnce() {
        signIn("family")
        join("+15550198")
        join("+15550199")
        silence("+15550199")
        startService()
        // Only the silenced kid is unhealthy; the owner and +15550198 stay recent.
        waitUntil { sms.lastSentMultipartTextMessageParams != null }
        val first = sms.lastSentMultipartTextMessageParams
        assertEquals("+15550199", first.destinationAddress)
        assertTrue(first.parts.joinToString("").contains("Kid +15550199 has not checked in"))
        // Once ...98 (listed first) falls silent too, a restarted service texts it and not ...99 again.
        silence("+15550198")
        sms.clearLastSentMultipartTextMessageParams()
        startService()
        // The "alerted" set in "family_health" preferences outlives the service, so after the
        // restart it holds both devices and only +15550198 is newly texted.
        waitUntil { app.getSharedPreferences("family_health", 0).getStringSet("alerted", null)?.size == 2 }
        assertEquals("+15550198", sms.lastSentMultipartTextMessageParams.destinationAddress)
    }

    @Test fun deviceOfUnknownHealthIsNotTexted() {
        // Device 1 has unknown health (null) and device 2 is unhealthy; only device 2 may be
        // texted.
        val health = """{"owner":true,"reminders_enabled":true,"devices":[{"id":1,"healthy":null,"phone":"+15550101"},{"id":2,"healthy":false,"phone":"+15550102"}]}"""
        val server = serve(mapOf("/api/app/family/health" to (200 to health)))
        // No signIn here; the served server answers only the family health path, reached from a
        // webhook URL on that server.
        runBlocking { db.configDao().save(ConfigEntity(webhookUrl = "http://localhost:${server.address.port}/api/flare", webhookAuth = "Bearer x")) }
        startService()
        // The alerted set holds device ids as strings, so exactly "2" shows that device 1 was
        // skipped.
        waitUntil { app.getSharedPreferences("family_health", 0).getStringSet("alerted", null) == setOf("2") }
        assertEquals("+15550102", sms.lastSentTextMessageParams.destinationAddress)
        server.stop(0)
    }

    @Test fun locationWarningFollowsLocationModeAndMonitorShowsLevels() {
        runBlocking { db.configDao().save(ConfigEntity(thresholds = "20,10")) }
        val location = shadowOf(app.getSystemService(LocationManager::class.java))
        // Location is off before the service starts, so the warning notification 1004 must appear
        // at start.
        location.setLocationEnabled(false)
        startService()
        assertNotNull(notifications.getNotification(1004))
        waitUntil {
            shadowOf(service!!.get()).lastForegroundNotification?.extras?.getCharSequence(Notification.EXTRA_TEXT)
                ?.toString() == app.getString(R.string.monitor_text, "20%, 10%")
        }
        location.setLocationEnabled(true)
        // Turning location on is not enough alone; the mode-changed broadcast makes the service
        // check again and remove the warning.
        app.sendBroadcast(Intent(LocationManager.MODE_CHANGED_ACTION))
        waitUntil { notifications.getNotification(1004) == null }
    }
}
