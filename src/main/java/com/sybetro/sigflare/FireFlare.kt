package com.sybetro.sigflare

import com.sybetro.sigflare.dispatch.DispatchResult

internal suspend fun MainActivity.fireFlare(): List<DispatchResult> {
    val coordinator = FlareCoordinator(applicationContext)
    // Fires with the current battery percentage and a fixed true flag.
    return coordinator.fire(currentBatteryPct(), true)
}
