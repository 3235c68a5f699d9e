/*
 * Result types for checking a phone number: a pending challenge, verified, or an error, plus a
 * stored number's verification status.
 */
package com.sybetro.sigflare.net

sealed class PhoneVerificationResult {
    data class Challenge(val challenge: PhoneChallenge) : PhoneVerificationResult()
    object Verified : PhoneVerificationResult()
    data class Error(val message: String) : PhoneVerificationResult()
}

/** The message (which holds the code) is texted to [phone] by the app. */
data class PhoneChallenge(val verificationId: Long, val phone: String, val message: String)

data class PhoneAccountStatus(val phone: String, val verified: Boolean)
