/*
 * Replaces SmsManager.divideMessage so that SMS text can be split in tests.
 */
package com.sybetro.sigflare

import android.telephony.SmsManager
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowSmsManager

/** Robolectric has no SMS service, so the real SmsManager.divideMessage throws; split as a GSM phone would. */
@Implements(SmsManager::class)
class ShadowSmsDivide : ShadowSmsManager() {
    @Implementation
    fun divideMessage(text: String): ArrayList<String> =
        if (text.length <= 160) arrayListOf(text) else ArrayList(text.chunked(153))
}
