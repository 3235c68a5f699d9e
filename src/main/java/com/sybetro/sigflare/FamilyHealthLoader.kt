/*
 * Passes straight through to the client's health call, without switching dispatcher or catching
 * errors.
 */
package com.sybetro.sigflare

import com.sybetro.sigflare.net.FamilyInviteClient

class FamilyHealthLoader(
    private val client: FamilyInviteClient,
) {
    suspend operator fun invoke() = client.health()
}
