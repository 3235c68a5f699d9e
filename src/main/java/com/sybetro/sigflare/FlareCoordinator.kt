package com.sybetro.sigflare

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.BatteryManager
import android.util.Log
import com.sybetro.sigflare.data.AppDatabase
import com.sybetro.sigflare.dispatch.DispatchResult
import com.sybetro.sigflare.dispatch.EmailDispatcher
import com.sybetro.sigflare.dispatch.FlarePayload
import com.sybetro.sigflare.dispatch.SmsDispatcher
import com.sybetro.sigflare.dispatch.WebhookDispatcher
import com.sybetro.sigflare.location.LocationManager
import com.sybetro.sigflare.net.Entitlement
import com.sybetro.sigflare.net.EntitlementClient

/**
 * Orchestrates a single "flare" event:
 *  1. Respects the monitoring state, configured thresholds and the free-plan quota.
 *  2. Pulls the current location best-effort (never blocks the alert).
 *  3. Builds a [FlarePayload] and broadcasts it over every enabled channel.
 *  4. Persists the set of thresholds already fired so each fires only once
 *     until charging clears the history.
 */
class FlareCoordinator(private val context: Context) {

    private val db = AppDatabase.get(context)

    suspend fun fire(batteryPct: Int, force: Boolean = false): List<DispatchResult> {
        val config = db.configDao().getOrCreate()

        // Battery-event path; forced flares skip the threshold checks.
        val threshold = if (force) null else run {
            if (!config.armed) {
                Log.d(TAG, "Monitor disarmed; ignoring battery event")
                return emptyList()
            }

            // Charging clears the fired-threshold history, and a low reading
            // arriving while power remains connected must not fire.
            if (isCharging()) {
                if (config.firedThresholds.isNotBlank()) {
                    // Writes only when there is history to clear.
                    db.configDao().save(config.copy(firedThresholds = ""))
                }
                Log.d(TAG, "Device is charging; suppressing automatic flare")
                return emptyList()
            }

            // Falls back to the single thresholdPct when the list yields nothing. That value is
            // not passed through the 1..100 filter.
            val configuredThresholds = parseList(config.thresholds)
                .ifEmpty { listOf(config.thresholdPct) }
                .sortedDescending()

            val fired = parseList(config.firedThresholds).toMutableSet()
            // Thresholds are checked highest first, so the highest unfired one at or above the
            // reading wins. With thresholds 20,10,5, a reading of 8 and 20 already fired, this
            // picks 10. If nothing matches, the event ends without sending.
            configuredThresholds.firstOrNull { batteryPct <= it && it !in fired }
                ?: return emptyList() // already fired every applicable threshold
        }

        // Automatic flares on the free plan need the server to confirm the
        // monthly quota; if it cannot be confirmed the flare is locked.
        val hasRemoteCredentials = config.webhookUrl.isNotBlank() && config.webhookAuth.isNotBlank()
        // The quota check runs only for automatic flares, and only when both the webhook URL and
        // auth are set.
        if (!force && hasRemoteCredentials) {
            val prefs = context.getSharedPreferences("account", Context.MODE_PRIVATE)
            val plan = prefs.getString("plan", "free") ?: "free"
            if (plan == "free") {
                var entitlement: Entitlement? = null
                try {
                    entitlement = EntitlementClient(config.webhookUrl, config.webhookAuth).get()
                } catch (e: Exception) {
                    Log.w(TAG, "Could not confirm free-plan quota; locking automatic flare", e)
                }
                // A failed lookup leaves entitlement null and locks the flare just like an
                // explicit lock. The fired history is left untouched.
                if (entitlement == null || entitlement.locked) {
                    val result = DispatchResult(
                        "quota",
                        false,
                        if (entitlement?.locked == true) "Free plan limit reached (1 low-battery flare per month)" else "Unable to confirm free-plan quota",
                    )
                    // The lock notice carries no location and is not marked as a test.
                    Notifier.postResult(
                        context,
                        FlarePayload(batteryPct, System.currentTimeMillis(), null, config.note, false),
                        listOf(result),
                    )
                    return listOf(result)
                }
            }
        }

        // Best-effort location.
        val location = try {
            LocationManager(context).getCurrentLocation()
        } catch (e: Exception) {
            Log.w(TAG, "Location lookup failed", e)
            null
        }

        val payload = FlarePayload(
            batteryPct = batteryPct,
            timestampMillis = System.currentTimeMillis(),
            location = location,
            note = config.note,
            isTest = force,
        )

        val results = mutableListOf<DispatchResult>()
        val accountPrefs = context.getSharedPreferences("account", Context.MODE_PRIVATE)
        val plan = accountPrefs.getString("plan", "free") ?: "free"
        // Pro features: pro or family plan, or the pro flag.
        val isPro = plan == "pro" || plan == "family" || accountPrefs.getBoolean("pro", false)

        // The "wifi" plan never sends SMS.
        if (config.smsEnabled && plan != "wifi") {
            results += runChannel("sms") {
                // Numbers are compared by digits only, so differently formatted copies count as
                // one contact. The free plan keeps only the first remaining one.
                val smsContacts = db.contactDao().smsEnabled()
                    // Skip contacts whose name contains both "signal" and "flare".
                    .filterNot { it.name.lowercase().contains("signal") && it.name.lowercase().contains("flare") }
                    .distinctBy { it.phone.filter(Char::isDigit) }
                    // Free plan includes one SMS contact; additional ones require Pro.
                    .let { if (isPro) it else it.take(1) }
                SmsDispatcher(context).sendAlert(payload, smsContacts)
            }
        }

        if (config.emailEnabled) {
            results += runChannel("email") {
                val emailContacts = db.contactDao().emailEnabled()
                    .filterNot { it.name.lowercase().contains("signal") && it.name.lowercase().contains("flare") }
                    .distinctBy { it.email.lowercase() }
                    .let { if (isPro) it else it.take(1) }
                // Email is sent through the webhook endpoint using its credentials.
                EmailDispatcher().send(payload, emailContacts, config.webhookUrl, config.webhookAuth)
            }
        }

        if (config.webhookEnabled) {
            results += runChannel("webhook") {
                WebhookDispatcher().post(payload, config.webhookUrl, config.webhookAuth)
            }
        }

        if (results.isEmpty()) {
            Log.w(TAG, "No dispatch channels enabled")
        } else {
            Log.i(TAG, "Flare results: ${results.joinToString {
                "${it.channel}=${it.success} (${it.detail})"
            }}")
        }

        // Mark this threshold as fired only when at least one channel got the
        // signal out. A forced flare never changes the fired-threshold history.
        if (!force && results.any { it.success }) {
            // threshold is non-null here because force is false. The history is written back
            // sorted descending, so fired 10 and 20 are stored as "20,10". If every channel fails,
            // the history stays unchanged so the next event retries.
            val fired = parseList(config.firedThresholds).toMutableSet().apply {
                threshold?.let(::add)
            }
            db.configDao().save(
                config.copy(
                    firedThresholds = fired.sortedDescending().joinToString(","),
                    lastFlareAt = payload.timestampMillis,
                )
            )
        }

        // Always post a local notification with the results.
        Notifier.postResult(context, payload, results)

        return results
    }

    /**
     * Blank or non-numeric entries and values outside 1..100 are dropped. "20, x,150,5" gives [20,
     * 5], and an empty string gives an empty list.
     */
    private fun parseList(raw: String): List<Int> =
        raw.split(",")
            .mapNotNull { it.trim().toIntOrNull() }
            .filter { it in 1..100 }

    /**
     * Turns an exception into a failed result, so one broken channel cannot stop the others from
     * being tried.
     */
    private inline fun runChannel(channel: String, block: () -> DispatchResult): DispatchResult =
        try {
            block()
        } catch (e: Exception) {
            Log.e(TAG, "$channel dispatch threw", e)
            DispatchResult(channel, false, e.message ?: e.javaClass.simpleName)
        }

    private fun isCharging(): Boolean {
        // A null receiver returns the current sticky battery intent without registering anything.
        // If no intent comes back, the device counts as not charging.
        val status = context.registerReceiver(
            null,
            IntentFilter(Intent.ACTION_BATTERY_CHANGED),
        ) ?: return false
        // A full battery counts as charging. Any other status falls back to whether a power source
        // is plugged in.
        return when (status.getIntExtra(BatteryManager.EXTRA_STATUS, -1)) {
            BatteryManager.BATTERY_STATUS_CHARGING,
            BatteryManager.BATTERY_STATUS_FULL -> true
            else -> status.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) != 0
        }
    }

    private companion object {
        private const val TAG = "SignalFlare"
    }
}
