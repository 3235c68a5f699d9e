/*
 * The data one flare carries, plus the text forms that the SMS and email channels share.
 */
package com.sybetro.sigflare.dispatch

import android.location.Location

data class FlarePayload(
    val batteryPct: Int,
    val timestampMillis: Long,
    val location: Location?,
    val note: String,
    val isTest: Boolean,
)

/**
 * Example: a test at 12% reads "Signal Flare TEST: battery at 12%".
 */
internal val FlarePayload.headline: String
    get() = "Signal Flare${if (isTest) " TEST" else ""}: battery at $batteryPct%"

/** The alert as texted and emailed: headline, map link when located, then the note. */
internal fun FlarePayload.alertText(): String = buildString {
    append(headline).append('.')
    // Coordinates use Double's own string form, so the link always has a dot as the decimal
    // separator.
    location?.let { append("\nLocation: https://maps.google.com/?q=${it.latitude},${it.longitude}") }
    if (note.isNotBlank()) append("\nNote: ").append(note.trim())
}
