/*
 * Converts each battery broadcast to a whole percentage and plug state, and skips repeats of the
 * last pair. Otherwise it runs FlareCoordinator.fire on an IO coroutine under a lock shared by all
 * instances, with goAsync keeping the broadcast open until that work ends.
 */
package com.sybetro.sigflare.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.BatteryManager
import android.util.Log
import com.sybetro.sigflare.FlareCoordinator
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/** Hands each new battery level (or plug change) to [FlareCoordinator], one event at a time. */
class BatteryLowReceiver : BroadcastReceiver() {
    /**
     * Held on this instance only, so repeats are filtered only while the same receiver object gets
     * the broadcasts.
     */
    private var lastState: Pair<Int, Int>? = null

    override fun onReceive(context: Context, intent: Intent) {
        val level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1)
        val scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1)
        if (level < 0 || scale <= 0) return
        // Integer division: level 37 of scale 50 gives 74, and 1 of 3 gives 33.
        val pct = level * 100 / scale
        // ACTION_BATTERY_CHANGED also repeats for temperature and voltage; those add nothing.
        val state = pct to intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0)
        if (state == lastState) return
        lastState = state
        // finish sits in the finally block so the broadcast is released on every path.
        val pending = goAsync()
        CoroutineScope(Dispatchers.IO).launch {
            try {
                // Serialised so two quick events cannot both fire the same threshold.
                lock.withLock { FlareCoordinator(context.applicationContext).fire(pct) }
            } catch (e: Exception) {
                Log.e("SignalFlare", "Automatic flare failed", e)
            } finally {
                pending.finish()
            }
        }
    }

    private companion object {
        /**
         * Kept in the companion so every receiver instance shares the one lock.
         */
        val lock = Mutex()
    }
}
