package com.sybetro.sigflare.net

// One recipient's delivery outcome for a sent email.
data class EmailLogEntry(
    val recipient: String,
    val subject: String,
    val kind: String,
    val success: Boolean,
    val detail: String?,
    val sentAt: String?,
)
