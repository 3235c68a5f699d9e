/*
 * Sends texts through the platform SmsManager: either the flare alert to every contact, or one
 * message to one number. Both paths go through send, which checks the SEND_SMS permission first
 * and turns any exception into a failed result. No sent or delivered intents are passed, so
 * success only means the messages were handed to SmsManager.
 */
package com.sybetro.sigflare.dispatch

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.telephony.SmsManager
import androidx.core.content.ContextCompat
import com.sybetro.sigflare.data.ContactEntity

class SmsDispatcher(private val context: Context) {

    fun sendAlert(payload: FlarePayload, contacts: List<ContactEntity>): DispatchResult {
        if (contacts.isEmpty()) return DispatchResult("sms", false, "No SMS contacts")
        val text = payload.alertText()
        // Each contact gets its own multipart send. An exception on one contact ends the loop and
        // reports failure, even if earlier contacts were already sent.
        return send("Sent to ${contacts.size} contact(s)") { sms ->
            contacts.forEach { sms.sendMultipartTextMessage(it.phone, null, sms.divideMessage(text), null, null) }
        }
    }

    /** A message that fits one SMS goes as a plain text, a longer one in parts. */
    fun sendText(phone: String, message: String): DispatchResult = send("Sent to $phone") { sms ->
        val parts = sms.divideMessage(message)
        // divideMessage decides the split, and a single part means the text fits one SMS.
        if (parts.size > 1) sms.sendMultipartTextMessage(phone, null, parts, null, null)
        else sms.sendTextMessage(phone, null, message, null, null)
    }

    private fun send(okDetail: String, block: (SmsManager) -> Unit): DispatchResult {
        // Without the permission, no SmsManager is touched at all.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.SEND_SMS) != PackageManager.PERMISSION_GRANTED) {
            return DispatchResult("sms", false, "SEND_SMS permission not granted")
        }
        return try {
            @Suppress("DEPRECATION")
            block(context.getSystemService(SmsManager::class.java) ?: SmsManager.getDefault())
            DispatchResult("sms", true, okDetail)
        } catch (e: Exception) {
            DispatchResult("sms", false, e.message ?: e.javaClass.simpleName)
        }
    }
}
