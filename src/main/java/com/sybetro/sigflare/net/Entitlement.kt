package com.sybetro.sigflare.net

// Mirrors GET /api/app/entitlement.
data class Entitlement(
    val plan: String,
    val used: Int,
    val limit: Int?,
    val locked: Boolean,
    // Family seats.
    val seatsUsed: Int = 0,
    val seatsLimit: Int? = null,
    val familyOwner: Boolean = false,
    val alertEmail: String? = null,
)
