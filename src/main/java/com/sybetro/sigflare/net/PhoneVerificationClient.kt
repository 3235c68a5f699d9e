/*
 * Talks to a phone-verification HTTP API and sends the caller's Authorization header with every
 * request. start sends a phone number and returns a challenge; its verification_id is then passed
 * to verify together with the user's code. status reads the account's current phone and verified
 * flag. start and verify share post, which sends JSON and reads either the success or the error
 * body, and error turns a failure body into a message for the user.
 */
package com.sybetro.sigflare.net

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONException
import org.json.JSONObject

class PhoneVerificationClient(webhookUrl: String, private val authorization: String) {
    // Phone endpoints sit next to the webhook's /api/flare path on the same host.
    private val baseUrl = webhookUrl.removeSuffix("/api/flare") + "/api/app/phone"

    @Throws(IOException::class, JSONException::class)
    fun start(phone: String): PhoneVerificationResult {
        // Any status outside 200..299 becomes an Error result rather than an exception, so only
        // transport failures or a malformed success body throw.
        val (status, body) = post("$baseUrl/start", JSONObject().put("phone", phone))
        if (status !in 200..299) return PhoneVerificationResult.Error(error(body))
        // getLong and getString throw JSONException if a success body lacks any of the three
        // fields.
        val json = JSONObject(body)
        return PhoneVerificationResult.Challenge(
            PhoneChallenge(
                verificationId = json.getLong("verification_id"),
                phone = json.getString("phone"),
                message = json.getString("message"),
            )
        )
    }

    /**
     * Unlike start and verify, a non-2xx response here throws IllegalStateException carrying the
     * server's error text instead of returning a result.
     */
    fun status(): PhoneAccountStatus {
        val connection = (URL("$baseUrl/status").openConnection() as HttpURLConnection).apply {
            requestMethod = "GET"
            connectTimeout = TIMEOUT_MS
            readTimeout = TIMEOUT_MS
            setRequestProperty("Authorization", authorization)
            setRequestProperty("User-Agent", "SignalFlare/1.0")
        }
        return try {
            val status = connection.responseCode
            val body = (if (status in 200..299) connection.inputStream else connection.errorStream)
                ?.bufferedReader()?.use { it.readText() }.orEmpty()
            if (status !in 200..299) throw IllegalStateException(error(body))
            // Missing fields fall back to an empty phone and verified = false, so a sparse success
            // body still produces a status.
            val json = JSONObject(body)
            PhoneAccountStatus(
                phone = json.optString("phone", ""),
                verified = json.optBoolean("verified", false),
            )
        } finally {
            connection.disconnect()
        }
    }

    @Throws(IOException::class, JSONException::class)
    fun verify(id: Long, code: String): PhoneVerificationResult {
        val (status, body) = post(
            "$baseUrl/verify",
            JSONObject().put("verification_id", id).put("code", code),
        )
        // The success body is ignored, and any 2xx status counts as verified.
        return if (status in 200..299) PhoneVerificationResult.Verified
        else PhoneVerificationResult.Error(error(body))
    }

    @Throws(IOException::class)
    private fun post(url: String, body: JSONObject): Pair<Int, String> {
        val connection = (URL(url).openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            connectTimeout = TIMEOUT_MS
            readTimeout = TIMEOUT_MS
            doOutput = true
            setRequestProperty("Authorization", authorization)
            setRequestProperty("Content-Type", "application/json; charset=utf-8")
            setRequestProperty("User-Agent", "SignalFlare/1.0")
        }
        return try {
            // doOutput must already be true before outputStream is used, and the body is written
            // before responseCode is read.
            connection.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
            val status = connection.responseCode
            // A 2xx response is read from inputStream and any other from errorStream, which may be
            // null; orEmpty turns that case into an empty body.
            val response = (if (status in 200..299) connection.inputStream else connection.errorStream)
                ?.bufferedReader()?.use { it.readText() }.orEmpty()
            status to response
        } finally {
            connection.disconnect()
        }
    }

    /**
     * Returns the generic message both when the body is not JSON and when its error field is
     * missing or blank.
     */
    private fun error(body: String): String = try {
        JSONObject(body).optString("error").ifBlank { "Phone verification failed." }
    } catch (_: Exception) {
        "Phone verification failed."
    }

    private companion object {
        /**
         * 12 seconds, applied separately to connecting and to reading.
         */
        const val TIMEOUT_MS = 12_000
    }
}
