/*
 * Room database over the Cube and Build tables, handed out as one lazily built instance for the
 * whole process.
 */
package com.example.cubear.data

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

@Database(entities = [Cube::class, Build::class], version = 5)
abstract class CubeDB : RoomDatabase() {
    abstract fun cubeDao(): CubeDao
    abstract fun buildDao(): BuildDao

    companion object {
        private const val DATABASE_NAME = "cube_db"

        /**
         * Volatile plus the second null check inside synchronized makes concurrent first calls
         * build only one database.
         */
        @Volatile
        private var INSTANCE: CubeDB? = null

        fun getDatabase(context: Context): CubeDB =
            INSTANCE ?: synchronized(this) {
                INSTANCE ?: Room.databaseBuilder(
                    context.applicationContext,
                    CubeDB::class.java,
                    DATABASE_NAME
                )
                    .fallbackToDestructiveMigration()
                    .build()
                    .also { INSTANCE = it }
            }

        /**
         * Only drops the cached reference; the next getDatabase call builds a new instance.
         */
        fun clearInstance() {
            INSTANCE = null
        }
    }
}
