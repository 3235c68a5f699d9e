/*
 * Uses the commands endpoints under the webhook base. poll fetches one pending command,
 * acknowledge reports how it went, and reportSoundStopped posts an empty body; every call throws
 * on a non-2xx reply.
 */
package com.sybetro.sigflare.net

import android.location.Location
import org.json.JSONObject

data class RemoteCommand(val id: Long, val action: String)

// Remote ring commands queued for this device, their acknowledgements and the local dismissal report.
class RemoteCommandClient(webhookUrl: String, private val authorization: String) {
    private val baseUrl = webhookUrl.removeSuffix("/api/flare") + "/api/app/commands"

    /** The next queued command, or null when there is none. */
    fun poll(): RemoteCommand? = backendJson("$baseUrl/poll", authorization).optJSONObject("command")
        ?.let { RemoteCommand(it.getLong("id"), it.getString("action")) }

    fun acknowledge(id: Long, ok: Boolean, location: Location? = null, batteryPct: Int? = null) {
        val body = JSONObject().put("id", id).put("ok", ok)
        // Location and battery are sent only when given, so the server sees them as absent rather
        // than null.
        location?.let { body.put("lat", it.latitude).put("lng", it.longitude) }
        batteryPct?.let { body.put("battery_pct", it) }
        backendJson("$baseUrl/ack", authorization, body)
    }

    fun reportSoundStopped() {
        backendJson("$baseUrl/sound-stopped", authorization, JSONObject())
    }
}
