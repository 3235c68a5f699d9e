/*
 * Removes one family device through the client on the IO dispatcher and reports the outcome with a
 * toast. On success it also refreshes the entitlement; on failure it shows the exception's message
 * or a default text.
 */
package com.sybetro.sigflare

import com.sybetro.sigflare.net.FamilyDevice
import com.sybetro.sigflare.net.FamilyInviteClient

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class FamilyDeviceRemoval(
    private val client: FamilyInviteClient,
    private val device: FamilyDevice,
    private val activity: MainActivity,
) {
    suspend operator fun invoke() {
        runCatching { withContext(Dispatchers.IO) { client.removeDevice(device.id) } }
            .onSuccess {
                activity.toast("${device.label} removed")
                activity.refreshEntitlement()
            }
            .onFailure { activity.toast(it.message ?: "Could not remove device") }
    }
}
