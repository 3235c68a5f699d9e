/*
 * Clears the webhook and account fields from the saved config on logout and keeps every other
 * setting.
 */
package com.sybetro.sigflare

import com.sybetro.sigflare.service.FlareService

internal suspend fun MainActivity.resetConfigOnLogout() {
    val current = db.configDao().getOrCreate()
    db.configDao().save(current.copy(
        webhookEnabled = false,
        webhookUrl = "",
        webhookAuth = "",
        accountEmail = "",
        accountId = "",
    ))
    // The service is stopped only when not armed, so an armed flare keeps running after logout.
    if (!current.armed) FlareService.stop(this)
}
