/*
 * Builds the email request for a flare and posts it through postJson to the backend, using the
 * webhook URL and authorization the account already stores.
 */
package com.sybetro.sigflare.dispatch

import com.sybetro.sigflare.data.ContactEntity
import org.json.JSONArray
import org.json.JSONObject

/** Email goes out through the backend, next to the webhook's /api/flare path. */
class EmailDispatcher {
    fun send(payload: FlarePayload, contacts: List<ContactEntity>, webhookUrl: String, authorization: String): DispatchResult {
        // Addresses are trimmed and blank ones are dropped; when none remain, nothing is sent.
        val to = contacts.map { it.email.trim() }.filter { it.isNotEmpty() }
        if (to.isEmpty()) return DispatchResult("email", false, "No email contacts")
        if (webhookUrl.isBlank() || authorization.isBlank()) return DispatchResult("email", false, "Not signed in")
        val body = JSONObject()
            .put("to", JSONArray(to))
            .put("subject", payload.headline)
            .put("body", payload.alertText())
            .put("kind", if (payload.isTest) "test" else "flare")
        val url = webhookUrl.removeSuffix("/api/flare") + "/api/app/email/send"
        return postJson("email", url, authorization, body, "Sent to ${to.size} address(es)")
    }
}
