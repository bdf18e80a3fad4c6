/*
 * Room access for Build rows, plus one query that clears a build's Cube rows.
 */
package com.example.cubear.data

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Update
import kotlinx.coroutines.flow.Flow

@Dao
interface BuildDao {
    /**
     * Returns the row id Room assigns to the new build.
     */
    @Insert
    suspend fun insert(build: Build): Long

    @Update
    suspend fun update(build: Build)

    @Delete
    suspend fun delete(build: Build)

    /**
     * Deletes only Cube rows with this buildId and leaves the Build row in place.
     */
    @Query("DELETE FROM Cube WHERE buildId = :id")
    suspend fun deleteBuildWithCubes(id: Int)

    /**
     * Lists newest first by generated id, and emits again whenever the Build table changes.
     */
    @Query("SELECT * FROM Build ORDER BY id DESC")
    fun getAllBuilds(): Flow<List<Build>>

    /**
     * Names are not unique, so with duplicates only one match comes back; returns null when there
     * is none.
     */
    @Query("SELECT * FROM Build WHERE name = :name LIMIT 1")
    suspend fun findBuildByName(name: String): Build?

    @Query("SELECT * FROM Build WHERE id = :id LIMIT 1")
    suspend fun findBuildById(id: Int): Build?

    @Query("SELECT COUNT(*) FROM Build")
    suspend fun getBuildCount(): Int
}
