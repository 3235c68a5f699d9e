/*
 * Turns the entered number and chosen unit into seconds, then sends that threshold and the
 * reminder flag to the client on the IO dispatcher. On success it clears the family_health
 * preferences, and any failure is shown as a toast.
 */
package com.sybetro.sigflare

import android.content.Context
import android.widget.CheckBox
import android.widget.EditText
import android.widget.Spinner

import com.sybetro.sigflare.net.FamilyInviteClient

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class FamilyHealthSave(
    private val input: EditText,
    private val unitSpinner: Spinner,
    private val client: FamilyInviteClient,
    private val reminders: CheckBox,
    private val activity: MainActivity,
) {
    suspend operator fun invoke() {
        runCatching {
            // toInt throws on blank or non-numeric text, and runCatching routes that to the
            // failure toast.
            val value = input.text.toString().toInt()
            // Spinner positions: 0 = minutes, 1 = hours, 2 = days
            val seconds =
                when (unitSpinner.selectedItemPosition) {
                    // For example, 3 hours gives 3 * 60 * 60 = 10800 seconds. Any position other
                    // than 1 or 2 is counted as minutes.
                    1 -> value * 60 * 60
                    2 -> value * 60 * 60 * 24
                    else -> value * 60
                }
            withContext(Dispatchers.IO) { client.setHealthThreshold(seconds, reminders.isChecked) }
        }.onSuccess {
            // Every key in that preferences file is removed, and apply writes the change
            // asynchronously.
            activity.getSharedPreferences("family_health", Context.MODE_PRIVATE).edit().clear().apply()
            activity.toast("Health settings saved; reminder test reset")
        }.onFailure {
            activity.toast(it.message ?: "Could not save health settings")
        }
    }
}
