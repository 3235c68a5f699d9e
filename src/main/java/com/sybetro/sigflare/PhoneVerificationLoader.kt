/*
 * Starts phone verification with a client built from the activity's session webhook URL and a
 * bearer token. Any Exception thrown is turned into an Error result instead of being passed on.
 */
package com.sybetro.sigflare

import com.sybetro.sigflare.net.PhoneVerificationClient
import com.sybetro.sigflare.net.PhoneVerificationResult

class PhoneVerificationLoader(
    private val activity: MainActivity,
    private val phone: String,
) {
    suspend operator fun invoke(): PhoneVerificationResult =
        try {
            PhoneVerificationClient(
                activity.sessionWebhookUrl,
                "Bearer ${activity.sessionToken}",
            ).start(phone)
        } catch (ex: Exception) {
            // When the exception has no message, the class's simple name is used instead.
            PhoneVerificationResult.Error(ex.message ?: ex.javaClass.simpleName)
        }
}
