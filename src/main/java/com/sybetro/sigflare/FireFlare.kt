package com.sybetro.sigflare

import com.sybetro.sigflare.dispatch.DispatchResult

internal suspend fun MainActivity.fireFlare(): List<DispatchResult> {
    // A forced flare is sent as a test, past the armed, threshold and free-plan quota checks.
    return FlareCoordinator(applicationContext).fire(currentBatteryPct(), force = true)
}
