/*
 * Reads the phone number from the first row behind a contact URI, giving null when the query
 * returns no cursor or no rows.
 */
package com.sybetro.sigflare

import android.net.Uri
import android.provider.ContactsContract

internal fun MainActivity.phoneFromUri(uri: Uri): String? =
    contentResolver.query(uri, arrayOf(ContactsContract.CommonDataKinds.Phone.NUMBER), null, null, null)
        ?.use { c -> if (c.moveToFirst()) c.getString(0) else null }
