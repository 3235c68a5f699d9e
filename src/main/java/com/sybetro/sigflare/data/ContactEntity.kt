/*
 * A saved alert contact: a phone number for texts, an optional email, one on/off flag per channel,
 * and an id that Room assigns when it is left at 0.
 */
package com.sybetro.sigflare.data

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "contacts")
data class ContactEntity(
    val name: String,
    val phone: String,
    val email: String = "",
    @ColumnInfo(name = "sms_enabled") val smsEnabled: Boolean = true,
    @ColumnInfo(name = "email_enabled") val emailEnabled: Boolean = false,
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
)
