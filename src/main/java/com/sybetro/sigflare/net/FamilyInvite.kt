/*
 * An invite URL with used and limit counts; the code defaults to empty.
 */
package com.sybetro.sigflare.net

data class FamilyInvite(
    val url: String, val used: Int, val limit: Int,
    val code: String = "",
)
