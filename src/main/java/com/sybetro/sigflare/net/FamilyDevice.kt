/*
 * One family device: its label, whether it is current, optional health, last-seen time and phone.
 */
package com.sybetro.sigflare.net

data class FamilyDevice(
    val id: Long, val label: String, val current: Boolean,
    val healthy: Boolean? = null, val lastSeen: String? = null,
    val phone: String = "",
)
