/*
 * Reads and writes the single settings row, which uses id 1 unless told otherwise. save replaces
 * the whole row, markFlared changes only the last flare time, and observe emits again whenever the
 * config table changes.
 */
package com.sybetro.sigflare.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface ConfigDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun save(config: ConfigEntity)

    /**
     * If the row does not exist yet, this matches nothing and leaves the table unchanged.
     */
    @Query("UPDATE config SET last_flare_at = :timestamp WHERE id = :id")
    suspend fun markFlared(timestamp: Long, id: Int = 1)

    @Query("SELECT * FROM config WHERE id = :id")
    suspend fun get(id: Int = 1): ConfigEntity?

    @Query("SELECT * FROM config WHERE id = :id")
    fun observe(id: Int = 1): Flow<ConfigEntity?>

    /** The row with id 1, created with the defaults and saved when absent. */
    suspend fun getOrCreate(): ConfigEntity = get(1) ?: ConfigEntity().also { save(it) }
}
