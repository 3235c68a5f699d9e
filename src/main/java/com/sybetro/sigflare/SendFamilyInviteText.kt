/*
 * Sends a family invite message as a plain SMS to one number and returns the dispatcher's result.
 */
package com.sybetro.sigflare

import com.sybetro.sigflare.dispatch.DispatchResult
import com.sybetro.sigflare.dispatch.SmsDispatcher

internal fun MainActivity.sendFamilyInviteText(phone: String, message: String): DispatchResult =
    SmsDispatcher(this).sendText(phone, message)
