/*
 * Fetches a setup guide from the given endpoint with a plain GET and no extra headers, keeping
 * only its video_url field; connect and read each time out after 8 seconds.
 */
package com.sybetro.sigflare.net

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONException
import org.json.JSONObject

class SetupClient(private val endpoint: String) {
    @Throws(IOException::class, JSONException::class)
    fun get(): SetupGuide {
        val connection = (URL(endpoint).openConnection() as HttpURLConnection).apply {
            connectTimeout = 8000
            readTimeout = 8000
        }
        try {
            // inputStream throws IOException for an HTTP error status, so a failed request
            // propagates rather than returning a guide.
            val body = connection.inputStream.bufferedReader().use { it.readText() }
            val json = JSONObject(body)
            // optString returns an empty string when video_url is absent.
            return SetupGuide(videoUrl = json.optString("video_url"))
        } finally {
            connection.disconnect()
        }
    }
}
