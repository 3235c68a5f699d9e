/*
 * Outcome of one delivery attempt: the channel, whether it worked, and a message to show.
 */
package com.sybetro.sigflare.dispatch

data class DispatchResult(val channel: String, val success: Boolean, val detail: String)
