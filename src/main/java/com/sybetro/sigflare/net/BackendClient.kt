/*
 * HTTP helpers for the backend. backendCall makes one request and returns non-2xx replies instead
 * of throwing. backendJson builds on it, parsing the reply and throwing on a bad status, and
 * errorText pulls out the server message. BackendClient sends register and login bodies through
 * loginResult.
 */
package com.sybetro.sigflare.net

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

// Signs in to, or registers, an account; the reply carries the session token and webhook.
class BackendClient(private val loginUrl: String, private val registerUrl: String) {
    fun register(email: String, password: String, name: String, deviceId: String, deviceName: String): LoginResult =
        loginResult(registerUrl, JSONObject().put("email", email).put("password", password).put("name", name)
            .put("device_id", deviceId).put("device_name", deviceName))

    fun login(email: String, password: String, deviceId: String): LoginResult =
        loginResult(loginUrl, JSONObject().put("email", email).put("password", password).put("device_id", deviceId))
}

/** One backend request: GET without a body, POST with one. Returns the status and the reply text ("" if none). */
@Throws(IOException::class)
internal fun backendCall(url: String, authorization: String, body: JSONObject? = null): Pair<Int, String> {
    val conn = (URL(url).openConnection() as HttpURLConnection).apply {
        requestMethod = if (body == null) "GET" else "POST"
        // Times are in milliseconds; a timeout surfaces as an IOException.
        connectTimeout = 8000
        readTimeout = 12000
        if (authorization.isNotBlank()) setRequestProperty("Authorization", authorization)
        setRequestProperty("User-Agent", "SignalFlare/1.0")
        if (body != null) {
            doOutput = true
            setRequestProperty("Content-Type", "application/json; charset=utf-8")
        }
    }
    try {
        body?.let { b -> conn.outputStream.use { it.write(b.toString().toByteArray(Charsets.UTF_8)) } }
        val code = conn.responseCode
        // A non-2xx reply's body is read from errorStream, which can be null, so the text falls
        // back to an empty string.
        val text = (if (code in 200..299) conn.inputStream else conn.errorStream)
            ?.use { it.bufferedReader().readText() }.orEmpty()
        return code to text
    } finally {
        conn.disconnect()
    }
}

/** Like [backendCall], but a non-2xx reply throws with the server's "error" text. */
internal fun backendJson(url: String, authorization: String, body: JSONObject? = null): JSONObject {
    val (code, text) = backendCall(url, authorization, body)
    if (code !in 200..299) error(errorText(text) ?: "backend returned HTTP $code")
    // An empty 2xx reply becomes an empty object, so optional fields read as defaults. Non-JSON
    // text throws JSONException.
    return if (text.isBlank()) JSONObject() else JSONObject(text)
}

/**
 * Example: {"error":"bad code"} gives "bad code". A blank or missing error, or text that is not
 * JSON, gives null.
 */
internal fun errorText(body: String): String? =
    runCatching { JSONObject(body).optString("error") }.getOrNull()?.ifBlank { null }
