/*
 * Fetches the current user's plan, usage and family-seat details with an HTTP GET and turns the
 * JSON reply into an Entitlement. The endpoint is built once at construction, and each get call
 * opens its own connection with the stored authorization header, then disconnects.
 */
package com.sybetro.sigflare.net

import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

// Reads the current user's plan and usage from the backend.
class EntitlementClient(webhookUrl: String, private val authorization: String) {
    /**
     * A base ending in /api/flare has that suffix replaced by /api/app/entitlement; any other base
     * gets the path appended as is.
     */
    private val endpoint = webhookUrl.removeSuffix("/api/flare") + "/api/app/entitlement"

    fun get(): Entitlement {
        val conn = (URL(endpoint).openConnection() as HttpURLConnection).apply {
            requestMethod = "GET"
            connectTimeout = 8000
            readTimeout = 8000
            setRequestProperty("Authorization", authorization)
            setRequestProperty("User-Agent", "SignalFlare/1.0")
        }
        try {
            val code = conn.responseCode
            // Failed replies are read from the error stream, and a null stream gives empty text.
            val text = (if (code in 200..299) conn.inputStream else conn.errorStream)
                ?.use { it.bufferedReader().readText() }.orEmpty()
            // Throws IllegalStateException naming the status code, and the body read above is
            // dropped.
            if (code !in 200..299) error("entitlement returned HTTP $code")
            val json = JSONObject(text)
            // A missing or JSON-null limit becomes null, and so does a missing, JSON-null or blank alert_email.
            return Entitlement(
                plan = json.optString("plan", "free"),
                used = json.optInt("used", 0),
                limit = if (json.isNull("limit")) null else json.optInt("limit"),
                locked = json.optBoolean("locked", false),
                seatsUsed = json.optInt("seats_used", 0),
                seatsLimit = if (json.isNull("seats_limit")) null else json.optInt("seats_limit"),
                familyOwner = json.optBoolean("family_owner", false),
                alertEmail = if (json.isNull("alert_email")) null else json.optString("alert_email").ifBlank { null },
            )
        } finally {
            // Runs both after a successful parse and after any throw.
            conn.disconnect()
        }
    }
}
