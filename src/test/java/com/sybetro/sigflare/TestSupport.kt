/*
 * Shared test helpers: a looper-idling wait, a database singleton reset, and a tiny local HTTP
 * server.
 */
package com.sybetro.sigflare

import android.os.Looper
import com.sun.net.httpserver.HttpServer
import com.sybetro.sigflare.data.AppDatabase
import java.net.InetSocketAddress
import org.robolectric.Shadows.shadowOf

/** Idles the main looper until [condition] holds, failing after [timeoutMs]. */
fun waitUntil(timeoutMs: Long = 10_000, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (true) {
        // Each pass idles the main looper so posted UI work runs before the condition is checked.
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        check(System.currentTimeMillis() < end) { "condition not met in $timeoutMs ms" }
        // Sleeping briefly lets background threads, such as network calls, make progress between
        // checks.
        Thread.sleep(20)
    }
}

/** Each Robolectric test has a fresh app; drop the database singleton kept from an earlier test. */
fun resetDatabase() {
    // Reads and clears the private static field by reflection; it is closed first so the old
    // connection isn't left open.
    val field = AppDatabase::class.java.getDeclaredField("instance").apply { isAccessible = true }
    (field.get(null) as AppDatabase?)?.close()
    field.set(null, null)
}

/** A local server answering each path with its (status, body), and 404 elsewhere; an empty body is sent as none. */
fun serve(replies: Map<String, Pair<Int, String>>): HttpServer = HttpServer.create(InetSocketAddress("localhost", 0), 0).apply {
    createContext("/") { ex ->
        val (code, body) = replies[ex.requestURI.path] ?: (404 to "")
        // -1 means no response body; otherwise the length is the string's character count.
        ex.sendResponseHeaders(code, if (body.isEmpty()) -1 else body.length.toLong())
        ex.responseBody.use { it.write(body.toByteArray()) }
    }
    start()
}
