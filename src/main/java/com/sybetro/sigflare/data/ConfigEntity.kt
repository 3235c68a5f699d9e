package com.sybetro.sigflare.data

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/** The single settings row (id 1). Column order matches ConfigDao_Impl's constructor call. */
@Entity(tableName = "config")
data class ConfigEntity(
    @PrimaryKey val id: Int = 1,
    val armed: Boolean = false,
    @ColumnInfo(name = "threshold_pct") val thresholdPct: Int = 15,
    val thresholds: String = "",
    @ColumnInfo(name = "fired_thresholds") val firedThresholds: String = "",
    @ColumnInfo(name = "cooldown_minutes") val cooldownMinutes: Int = 0,
    @ColumnInfo(name = "sms_enabled") val smsEnabled: Boolean = true,
    @ColumnInfo(name = "webhook_enabled") val webhookEnabled: Boolean = false,
    @ColumnInfo(name = "email_enabled") val emailEnabled: Boolean = true,
    @ColumnInfo(name = "webhook_url") val webhookUrl: String = "",
    @ColumnInfo(name = "webhook_auth") val webhookAuth: String = "",
    @ColumnInfo(name = "gmail_enabled") val gmailEnabled: Boolean = false,
    @ColumnInfo(name = "gmail_account") val gmailAccount: String = "",
    @ColumnInfo(name = "account_id") val accountId: String = "",
    @ColumnInfo(name = "account_email") val accountEmail: String = "",
    val note: String = "",
    @ColumnInfo(name = "last_flare_at") val lastFlareAt: Long = 0L,
)
