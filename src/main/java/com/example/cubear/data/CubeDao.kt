/*
 * Room access for Cube rows, read once or observed as a Flow per build.
 */
package com.example.cubear.data

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Update
import kotlinx.coroutines.flow.Flow

@Dao
interface CubeDao {
    @Insert
    suspend fun insert(cube: Cube)

    @Update
    suspend fun update(cube: Cube)

    /**
     * Emits the current list, then again whenever the Cube table changes.
     */
    @Query("SELECT * FROM Cube WHERE buildId = :buildId")
    fun observeCubesForBuild(buildId: Int): Flow<List<Cube>>

    @Query("SELECT * FROM Cube WHERE buildId = :buildId")
    suspend fun getCubesForBuild(buildId: Int): List<Cube>

    /**
     * Highest generated id is the most recently inserted cube of any build; returns null on an
     * empty table.
     */
    @Query("SELECT * FROM Cube ORDER BY id DESC LIMIT 1")
    suspend fun getLastInsertedCube(): Cube?

    @Delete
    suspend fun delete(cube: Cube)

    /**
     * An empty result is not an error; it deletes nothing when the build has no cubes.
     */
    @Query("DELETE FROM Cube WHERE buildId = :buildId")
    suspend fun deleteCubesForBuild(buildId: Int)
}
