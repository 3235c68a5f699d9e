/*
 * Room database for the settings row and the contacts, built once per process and handed to every
 * caller.
 */
package com.sybetro.sigflare.data

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

@Database(entities = [ConfigEntity::class, ContactEntity::class], version = 1, exportSchema = false)
abstract class AppDatabase : RoomDatabase() {
    abstract fun configDao(): ConfigDao
    abstract fun contactDao(): ContactDao

    companion object {
        @Volatile private var instance: AppDatabase? = null

        /**
         * The second null check inside the lock stops two threads that both saw null from building
         * two databases; the application context avoids holding on to an activity.
         */
        fun get(context: Context): AppDatabase = instance ?: synchronized(this) {
            instance ?: Room.databaseBuilder(context.applicationContext, AppDatabase::class.java, "sigflare.db")
                .build().also { instance = it }
        }
    }
}
