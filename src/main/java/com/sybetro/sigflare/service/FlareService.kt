/*
 * Runs a sticky foreground service that keeps a persistent notification, listens for battery,
 * location-mode and hardware-button broadcasts, and runs two endless coroutine loops: one polling
 * a remote command endpoint and one checking family device health. A remote "ring_start" command
 * starts the remote sound, fetches a location and acknowledges with battery level. Any volume,
 * power or screen button then stops that sound. The health loop texts each unhealthy family device
 * once and records it in shared preferences until it reports healthy again. Both loops and every
 * network call run only when a webhook URL and auth are configured.
 */
package com.sybetro.sigflare.service

import android.app.Notification
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ServiceInfo
import android.os.BatteryManager
import android.os.IBinder
import android.util.Log
import androidx.core.content.ContextCompat
import com.sybetro.sigflare.Notifier
import com.sybetro.sigflare.data.AppDatabase
import com.sybetro.sigflare.dispatch.SmsDispatcher
import com.sybetro.sigflare.location.LocationManager
import com.sybetro.sigflare.net.FamilyInviteClient
import com.sybetro.sigflare.net.RemoteCommandClient
import com.sybetro.sigflare.receiver.BatteryLowReceiver
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** Foreground service that watches the battery level, polls remote commands and checks family device health. */
class FlareService : Service() {

    /**
     * SupervisorJob keeps a crash in one child from cancelling the other loop; IO suits the
     * database, network and SMS work done here.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val receiver = BatteryLowReceiver()
    /**
     * Each handled action either returns early or falls through to the shared stop at the end; a
     * location-mode change only refreshes the warning and never stops sound.
     */
    private val stateReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            when (intent.action) {
                android.location.LocationManager.MODE_CHANGED_ACTION -> {
                    updateLocationWarning()
                    return
                }
                ACTION_VOLUME_CHANGED -> {
                    // A volume change the player caused itself is consumed and ignored; any other
                    // change while playing counts as a user dismissal.
                    if (!remoteSound.isPlaying() || remoteSound.consumeOwnVolumeChange(intent)) return
                    Log.i(TAG, "Remote sound dismissed by a volume button")
                }
                Intent.ACTION_SCREEN_ON -> {
                    // After a ring starts, the first screen-on is swallowed once, so only a later
                    // screen-on stops the sound.
                    if (ignoreNextScreenOn) { ignoreNextScreenOn = false; return }
                    if (!remoteSound.isPlaying()) return
                    Log.i(TAG, "Remote sound dismissed by the power button")
                }
                Intent.ACTION_SCREEN_OFF -> {
                    if (!remoteSound.isPlaying()) return
                    Log.i(TAG, "Remote sound dismissed by a hardware button")
                }
                else -> return
            }
            // Reached only from the volume, screen-on and screen-off branches, and only while
            // sound is playing.
            remoteSound.stop()
        }
    }
    /**
     * Guards the battery receiver so repeated onStartCommand calls register it once and onDestroy
     * unregisters only what was registered.
     */
    private var registered = false
    private var stateReceiverRegistered = false
    /**
     * Kept so each start function can skip launching a second copy of its loop while the first is
     * active.
     */
    private var commandPollJob: Job? = null
    private var familyHealthJob: Job? = null
    private lateinit var remoteSound: RemoteSoundPlayer
    private var ignoreNextScreenOn = false

    override fun onCreate() {
        super.onCreate()
        Notifier.ensureChannels(this)
        // The callback clears the ring notification, broadcasts a locator finish inside this
        // package, and reports the stop to the server when configured; report failures are only
        // logged.
        remoteSound = RemoteSoundPlayer(this) {
            Notifier.clearRemoteRing(this)
            sendBroadcast(Intent("com.sybetro.sigflare.action.FINISH_LOCATOR").setPackage(packageName))
            scope.launch {
                try {
                    val config = AppDatabase.get(applicationContext).configDao().getOrCreate()
                    if (config.webhookUrl.isNotBlank() && config.webhookAuth.isNotBlank()) {
                        RemoteCommandClient(config.webhookUrl, config.webhookAuth).reportSoundStopped()
                    }
                } catch (error: Exception) {
                    Log.w(TAG, "Could not report local locator dismissal", error)
                }
            }
        }
        val filter = IntentFilter().apply {
            addAction(android.location.LocationManager.MODE_CHANGED_ACTION)
            addAction(Intent.ACTION_SCREEN_ON)
            addAction(Intent.ACTION_SCREEN_OFF)
            addAction(ACTION_VOLUME_CHANGED)
        }
        ContextCompat.registerReceiver(this, stateReceiver, filter, ContextCompat.RECEIVER_EXPORTED)
        stateReceiverRegistered = true
        updateLocationWarning()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A placeholder notification goes up at once so the service is foreground promptly after
        // startForegroundService; the real levels replace it asynchronously below.
        startMonitorForeground(Notifier.buildMonitorNotification(this, "…"))
        // A null intent (sticky restart) or any other action skips this stop.
        if (intent?.action == ACTION_STOP_REMOTE_SOUND) remoteSound.stop()
        if (!registered) {
            ContextCompat.registerReceiver(
                this, receiver,
                IntentFilter(Intent.ACTION_BATTERY_CHANGED), ContextCompat.RECEIVER_NOT_EXPORTED
            )
            registered = true
        }
        // Refresh the persistent notification with the current trigger levels.
        scope.launch {
            val cfg = AppDatabase.get(applicationContext).configDao().getOrCreate()
            // Example: "20, 5,abc,150" keeps 20 and 5, sorts them to "20%, 5%"; if nothing valid
            // remains, the single thresholdPct is shown instead.
            val levels = cfg.thresholds.split(",").mapNotNull { it.trim().toIntOrNull() }
                .filter { it in 1..100 }.sortedDescending()
                .ifEmpty { listOf(cfg.thresholdPct) }
                .joinToString(", ") { "$it%" }
            // Reuses the same notification id, so this replaces the placeholder.
            startMonitorForeground(Notifier.buildMonitorNotification(this@FlareService, levels))
        }
        startCommandPolling()
        startFamilyHealthChecks()
        return START_STICKY
    }

    private fun startFamilyHealthChecks() {
        if (familyHealthJob?.isActive == true) return
        familyHealthJob = scope.launch {
            while (true) {
                // Default wait used when unconfigured or when the check throws before the delay is
                // recomputed.
                var delayMs = 60_000L
                try {
                    val config = AppDatabase.get(applicationContext).configDao().getOrCreate()
                    if (config.webhookUrl.isBlank() || config.webhookAuth.isBlank()) {
                        delay(delayMs)
                        continue
                    }
                    val health = FamilyInviteClient(config.webhookUrl, config.webhookAuth).health()
                    val prefs = getSharedPreferences("family_health", Context.MODE_PRIVATE)
                    // Copied to a mutable set because the set returned by SharedPreferences must
                    // not be modified in place.
                    val alerted = prefs.getStringSet("alerted", emptySet())!!.toMutableSet()
                    val thresholdKey = health.thresholdSeconds.toString()
                    if (prefs.getString("threshold", null) != thresholdKey || prefs.getInt("watchdog_version", 0) != WATCHDOG_VERSION) {
                        // Threshold or watchdog version changed: forget which devices were already reminded.
                        alerted.clear()
                        prefs.edit().putString("threshold", thresholdKey).putInt("watchdog_version", WATCHDOG_VERSION).apply()
                    }
                    if (health.owner && health.remindersEnabled) {
                        // Only other devices explicitly reported unhealthy (null counts as
                        // unknown) and having a phone number are texted, each once while its key
                        // stays in the alerted set.
                        health.devices
                            .filter { !it.current && it.healthy == false && it.phone.isNotBlank() }
                            .forEach { device ->
                                val key = device.id.toString()
                                if (key !in alerted) {
                                    SmsDispatcher(applicationContext).sendText(
                                        device.phone,
                                        "Signal Flare reminder: ${device.label} has not checked in recently. Open Signal Flare so this phone can be located if it is lost: https://locator-app.example/app/open"
                                    )
                                    alerted += key
                                }
                            }
                        // Devices back to healthy are dropped from the set so a later relapse
                        // triggers a new reminder.
                        alerted.removeAll(
                            health.devices.filter { it.healthy == true }.map { it.id.toString() }.toSet()
                        )
                        prefs.edit().putStringSet("alerted", alerted).apply()
                    } else {
                        // When this device is not the owner or reminders are off, the record is
                        // cleared so reminders restart fresh if re-enabled.
                        if (alerted.isNotEmpty()) prefs.edit().remove("alerted").apply()
                    }
                    // Example: 10 s becomes 30 000 ms, 120 s stays 120 000 ms, 600 s is capped at
                    // 300 000 ms.
                    delayMs = (health.thresholdSeconds * 1000L).coerceIn(30_000L, 5 * 60_000L)
                } catch (error: Exception) {
                    Log.w(TAG, "Family health check failed", error)
                }
                delay(delayMs)
            }
        }
    }

    private fun startCommandPolling() {
        if (commandPollJob?.isActive == true) return
        commandPollJob = scope.launch {
            while (true) {
                try {
                    val config = AppDatabase.get(applicationContext).configDao().getOrCreate()
                    if (config.webhookUrl.isNotBlank() && config.webhookAuth.isNotBlank()) {
                        val client = RemoteCommandClient(config.webhookUrl, config.webhookAuth)
                        // A null poll result means no pending command this round.
                        client.poll()?.let { command ->
                            if (command.action == "ring_start") {
                                // Returns whether playback began; only then is the ring
                                // notification posted and the next screen-on ignored.
                                val played = remoteSound.start()
                                if (played) {
                                    ignoreNextScreenOn = true
                                    Notifier.postRemoteRing(this@FlareService)
                                }
                                // A failed lookup becomes null so the acknowledgement is still
                                // sent.
                                val location = try {
                                    LocationManager(applicationContext).getCurrentLocation(
                                        timeoutMs = FIND_LOCATION_TIMEOUT_MS,
                                        freshHighAccuracyOnly = false
                                    )
                                } catch (error: Exception) {
                                    Log.w(TAG, "Find-phone location unavailable", error)
                                    null
                                }
                                client.acknowledge(
                                    command.id,
                                    played,
                                    location,
                                    currentBatteryPct()
                                )
                                // Covers a sound that already ended during the location wait of up
                                // to 20 s.
                                if (played && !remoteSound.isPlaying()) {
                                    client.reportSoundStopped()
                                }
                            } else {
                                // Any action other than "ring_stop" is acknowledged as failed;
                                // "ring_stop" stops the sound and acknowledges success.
                                val ok = command.action == "ring_stop" &&
                                    run { remoteSound.stop(); true }
                                client.acknowledge(command.id, ok)
                            }
                        }
                    }
                } catch (error: Exception) {
                    Log.w(TAG, "Remote command poll failed", error)
                }
                delay(POLL_INTERVAL_MS)
            }
        }
    }

    /**
     * Null when the service is missing or the reported capacity falls outside 0..100.
     */
    private fun currentBatteryPct(): Int? {
        val manager = getSystemService(BatteryManager::class.java)
        return manager?.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY)
            ?.takeIf { it in 0..100 }
    }

    private fun updateLocationWarning() {
        val manager = getSystemService(android.location.LocationManager::class.java)
        // Before API 28 location counts as on if either the GPS or the network provider is
        // enabled.
        val enabled = if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) {
            manager?.isLocationEnabled == true
        } else {
            manager?.isProviderEnabled(android.location.LocationManager.GPS_PROVIDER) == true ||
                manager?.isProviderEnabled(android.location.LocationManager.NETWORK_PROVIDER) == true
        }
        Notifier.updateLocationWarning(this, enabled)
    }

    /** API 34+ needs the foreground service type passed explicitly. */
    private fun startMonitorForeground(notification: Notification) {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            // Id 1001 is shared by every call so each one updates the same notification.
            startForeground(1001, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE)
        } else {
            startForeground(1001, notification)
        }
    }

    override fun onDestroy() {
        // Receivers are unregistered before the sound stops and the scope is cancelled, which ends
        // both loops.
        if (registered) {
            unregisterReceiver(receiver)
            registered = false
        }
        if (stateReceiverRegistered) {
            unregisterReceiver(stateReceiver)
            stateReceiverRegistered = false
        }
        remoteSound.stop()
        scope.cancel()
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    companion object {
        private const val TAG = "SignalFlare"
        private const val ACTION_VOLUME_CHANGED = "android.media.VOLUME_CHANGED_ACTION"
        const val ACTION_STOP_REMOTE_SOUND = "com.sybetro.sigflare.action.STOP_REMOTE_SOUND"
        private const val POLL_INTERVAL_MS = 10_000L
        private const val FIND_LOCATION_TIMEOUT_MS = 20_000L
        /**
         * Raising this value clears every recorded reminder on the next health check.
         */
        private const val WATCHDOG_VERSION = 3

        fun start(context: Context) =
            ContextCompat.startForegroundService(context, Intent(context, FlareService::class.java))

        /**
         * Goes through onStartCommand, so the service is started or re-foregrounded before the
         * stop action is handled.
         */
        fun stopRemoteSound(context: Context) {
            ContextCompat.startForegroundService(
                context,
                Intent(context, FlareService::class.java).setAction(ACTION_STOP_REMOTE_SOUND)
            )
        }

        fun stop(context: Context) {
            context.stopService(Intent(context, FlareService::class.java))
        }
    }
}
