/*
 * Hands out one random UUID per install, generated on first use and read back afterwards.
 */
package com.sybetro.sigflare.net

import android.content.Context
import java.util.UUID

/** A random id made once per install and kept in its own preferences (logout does not clear it). */
object DeviceIdentity {
    /**
     * Synchronized so that two first calls cannot each store a different id.
     */
    @Synchronized
    fun get(context: Context): String {
        val prefs = context.getSharedPreferences("device_identity", Context.MODE_PRIVATE)
        return prefs.getString("device_id", null)
            ?: UUID.randomUUID().toString().also { prefs.edit().putString("device_id", it).apply() }
    }
}
