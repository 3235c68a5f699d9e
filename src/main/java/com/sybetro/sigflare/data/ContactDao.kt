/*
 * Reads and writes the saved contacts. Every list query is ordered by id, so contacts come back in
 * the order they were added.
 */
package com.sybetro.sigflare.data

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface ContactDao {
    @Query("SELECT * FROM contacts ORDER BY id")
    suspend fun all(): List<ContactEntity>

    @Delete
    suspend fun delete(contact: ContactEntity)

    /**
     * REPLACE works on the primary key: an entity with id 0 gets a fresh id, and one with an
     * existing id overwrites that row.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(contact: ContactEntity)

    /**
     * Leaves out rows whose phone is the empty string, even when their text box is on.
     */
    @Query("SELECT * FROM contacts WHERE sms_enabled = 1 AND phone != '' ORDER BY id")
    suspend fun smsEnabled(): List<ContactEntity>

    @Query("SELECT * FROM contacts WHERE email_enabled = 1 AND email != '' ORDER BY id")
    suspend fun emailEnabled(): List<ContactEntity>
}
