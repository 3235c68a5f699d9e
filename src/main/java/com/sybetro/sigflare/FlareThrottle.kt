package com.sybetro.sigflare

import android.content.Context
import android.content.SharedPreferences

/**
 * Rate-limits how often the user can fire Flare, exponentially growing the
 * required gap between attempts; resets after a quiet period.
 */
class FlareThrottle(context: Context) {

    sealed interface Decision {
        data object Allowed : Decision
        data class Blocked(val remainingMs: Long) : Decision
    }

    private val prefs = context.getSharedPreferences("flare_throttle", Context.MODE_PRIVATE)

    /**
     * Returns [Decision.Allowed] and records the attempt, or [Decision.Blocked]
     * with the remaining wait. Pure w.r.t. Android except for the prefs read/write.
     */
    fun attempt(now: Long = System.currentTimeMillis()): Decision {
        val last = prefs.getLong(KEY_LAST, 0L)
        var level = prefs.getInt(KEY_LEVEL, 0)
        // After 15 quiet minutes since the last allowed attempt, the gap starts over at zero.
        if (last != 0L && now - last >= RESET_MS) level = 0

        // The gap doubles per level from 15s. Levels 1 to 6 give 15s, 30s, 60s, 120s, 240s and
        // 480s.
        val requiredGap = if (level == 0) 0L
            else (BASE_MS shl (level - 1)).coerceAtMost(MAX_GAP_MS)

        val elapsed = now - last
        // The very first attempt, with no stored time, is always allowed.
        if (last != 0L && elapsed < requiredGap) {
            return Decision.Blocked(requiredGap - elapsed)
        }

        // Only allowed attempts are recorded. Blocked ones change neither the time nor the level.
        prefs.edit()
            .putLong(KEY_LAST, now)
            .putInt(KEY_LEVEL, (level + 1).coerceAtMost(MAX_LEVEL))
            .apply()
        return Decision.Allowed
    }

    fun reset() {
        prefs.edit().remove(KEY_LAST).remove(KEY_LEVEL).apply()
    }

    private companion object {
        const val KEY_LAST = "last_ms"
        const val KEY_LEVEL = "level"
        const val BASE_MS = 15_000L
        const val MAX_GAP_MS = 10L * 60 * 1000          // cap at 10 min
        const val RESET_MS = 15L * 60 * 1000            // quiet period ⇒ reset
        const val MAX_LEVEL = 6                         // bound the shift
    }
}
