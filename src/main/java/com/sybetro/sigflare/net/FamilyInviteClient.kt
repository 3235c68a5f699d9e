/*
 * Calls the family endpoints, whose base is the webhook URL with /api/flare replaced by
 * /api/app/family. enroll returns a LoginResult through loginResult; the other calls parse
 * backendJson replies into the family types.
 */
package com.sybetro.sigflare.net

import org.json.JSONObject

// Family plan calls. All but enroll need the owner's or member's session; failures throw with the server's message.
class FamilyInviteClient(webhookUrl: String, private val authorization: String) {
    private val baseUrl = webhookUrl.removeSuffix("/api/flare") + "/api/app/family"

    /** Joins with a link token or a typed code; needs no session. */
    fun enroll(
        token: String?, code: String?, deviceId: String, deviceName: String, phone: String, password: String,
    ): LoginResult = loginResult(
        "$baseUrl/enroll",
        JSONObject().put("token", token).put("code", code).put("device_id", deviceId)
            .put("device_name", deviceName).put("phone", phone).put("password", password),
    )

    fun create(): FamilyInvite {
        // Passing an empty JSON object makes this a POST; without a body, backendCall would send a
        // GET.
        val json = backendJson("$baseUrl/invite", authorization, JSONObject())
        // A missing url throws JSONException. used and limit default to 0, and code defaults to
        // empty.
        return FamilyInvite(json.getString("url"), json.optInt("used"), json.optInt("limit"), json.optString("code"))
    }

    fun health(): FamilyHealth {
        val json = backendJson("$baseUrl/health", authorization)
        val list = json.optJSONArray("devices")
        // With no devices array the range is empty, so list!! is reached only when the list
        // exists.
        val devices = (0 until (list?.length() ?: 0)).map { i ->
            val d = list!!.getJSONObject(i)
            // healthy stays null when the server sends JSON null, which keeps it distinct from
            // false.
            FamilyDevice(
                id = d.getLong("id"),
                label = d.optString("label"),
                current = d.optBoolean("current"),
                healthy = if (d.isNull("healthy")) null else d.getBoolean("healthy"),
                lastSeen = d.optString("last_seen").ifBlank { null },
                phone = d.optString("phone"),
            )
        }
        // When the threshold is absent it defaults to 86400 seconds.
        return FamilyHealth(json.optInt("threshold_seconds", 86400), json.optBoolean("reminders_enabled"), json.optBoolean("owner"), devices)
    }

    fun setHealthThreshold(seconds: Int, reminders: Boolean) {
        backendJson("$baseUrl/health", authorization, JSONObject().put("threshold_seconds", seconds).put("reminders_enabled", reminders))
    }

    fun removeDevice(id: Long) {
        backendJson("$baseUrl/device/remove", authorization, JSONObject().put("id", id))
    }
}
