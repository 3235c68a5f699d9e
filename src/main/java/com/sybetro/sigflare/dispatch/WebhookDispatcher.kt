/*
 * Posts a flare as one JSON object to the webhook URL through postJson.
 */
package com.sybetro.sigflare.dispatch

import org.json.JSONObject

class WebhookDispatcher {
    fun post(payload: FlarePayload, url: String, authorization: String): DispatchResult {
        if (url.isBlank()) return DispatchResult("webhook", false, "No webhook URL")
        val body = JSONObject()
            .put("battery_pct", payload.batteryPct)
            .put("timestamp", payload.timestampMillis)
            .put("note", payload.note)
            .put("is_test", payload.isTest)
        // When there is no fix, lat and lng are left out rather than sent as null.
        payload.location?.let { body.put("lat", it.latitude).put("lng", it.longitude) }
        return postJson("webhook", url, authorization, body, "Delivered")
    }
}
