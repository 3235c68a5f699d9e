/*
 * Shared POST step for the webhook and email channels, turning a status and reply text into a
 * DispatchResult.
 */
package com.sybetro.sigflare.dispatch

import com.sybetro.sigflare.net.backendCall
import com.sybetro.sigflare.net.errorText
import org.json.JSONObject

/** POSTs [body]; a 2xx reply gives [okDetail], any other the server's "error" or the status. */
internal fun postJson(channel: String, url: String, authorization: String, body: JSONObject, okDetail: String): DispatchResult {
    // An IOException from backendCall is not caught here and reaches the dispatcher's caller.
    val (code, text) = backendCall(url, authorization, body)
    return if (code in 200..299) DispatchResult(channel, true, okDetail)
    else DispatchResult(channel, false, errorText(text) ?: "HTTP $code")
}
