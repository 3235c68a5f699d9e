/*
 * Requests a new family invite with the webhook URL and auth from the stored config.
 */
package com.sybetro.sigflare

import com.sybetro.sigflare.net.FamilyInvite
import com.sybetro.sigflare.net.FamilyInviteClient

internal suspend fun MainActivity.createFamilyInvite(): FamilyInvite {
    val cfg = db.configDao().getOrCreate()
    return FamilyInviteClient(cfg.webhookUrl, cfg.webhookAuth).create()
}
