/*
 * Returns the first email-enabled contact's address, or an empty string if there is none.
 */
package com.sybetro.sigflare

internal suspend fun MainActivity.shareEmail(): String =
    db.contactDao().emailEnabled().firstOrNull()?.email ?: ""
