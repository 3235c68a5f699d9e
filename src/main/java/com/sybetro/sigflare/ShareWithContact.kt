/*
 * Texts a picked contact, choosing the family invite or the plain share message.
 */
package com.sybetro.sigflare

import android.net.Uri
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun MainActivity.shareWithContact(uri: Uri) {
    // The contact query runs on the IO dispatcher, off the caller's thread.
    val phone = withContext(Dispatchers.IO) { phoneFromUri(uri) }
    // A blank number also stops here, just like a missing one.
    if (phone.isNullOrBlank()) { toast(getString(R.string.share_app_no_phone)); return }
    if (familyInvitePending) sendFamilyInviteSms(phone) else sendShareSms(phone)
}
