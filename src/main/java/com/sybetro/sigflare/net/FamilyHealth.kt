/*
 * Family devices plus threshold seconds and the reminder and owner flags.
 */
package com.sybetro.sigflare.net

data class FamilyHealth(
    val thresholdSeconds: Int,
    val remindersEnabled: Boolean,
    val owner: Boolean,
    val devices: List<FamilyDevice>,
)
