/*
 * Fetches the account's email log from the endpoint beside /api/flare and maps each entry.
 */
package com.sybetro.sigflare.net

// Reads what the backend was asked to email for this account, newest first.
class EmailLogClient(webhookUrl: String, private val authorization: String) {
    private val endpoint = webhookUrl.removeSuffix("/api/flare") + "/api/app/email/log"

    fun fetch(): List<EmailLogEntry> {
        // A reply without an entries array gives an empty list; a non-2xx status throws from
        // backendJson.
        val list = backendJson(endpoint, authorization).optJSONArray("entries") ?: return emptyList()
        return (0 until list.length()).map { i ->
            val e = list.getJSONObject(i)
            // Missing fields read as empty strings or false, and a blank detail or sent_at becomes
            // null.
            EmailLogEntry(
                recipient = e.optString("recipient"),
                subject = e.optString("subject"),
                kind = e.optString("kind"),
                success = e.optBoolean("success"),
                detail = e.optString("detail").ifBlank { null },
                sentAt = e.optString("sent_at").ifBlank { null },
            )
        }
    }
}
