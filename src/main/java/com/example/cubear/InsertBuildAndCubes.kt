/*
 * Saves placedCubes as a new build inside one Room transaction. It inserts a Build row first and
 * takes the generated id. It then stores each placed cube as a Cube tied to that id, with its
 * position shifted to be relative to the given plane centre. The function returns the new build
 * id.
 */
package com.example.cubear

import android.util.Log
import androidx.room.withTransaction

import com.example.cubear.data.Build
import com.example.cubear.data.Cube

internal suspend fun ArActivity.insertBuildAndCubes(buildName: String, planeCenterTranslation: FloatArray): Int {
    // If any insert throws, Room rolls back the whole transaction, so no build row is left with
    // only some of its cubes.
    return database.withTransaction {
        val insertedId = database.buildDao().insert(Build(name = buildName))
        Log.d("ArActivity", "Build saved with ID: $insertedId")
        // The Long row id is narrowed to Int, because Cube.buildId and the return value use Int.
        val newBuildId = insertedId.toInt()

        // An empty placedCubes still saves the build row, with no cubes; planeCenterTranslation
        // must hold at least three values.
        placedCubes.forEach { placedCube ->
            // Cubes are stored relative to the plane centre
            val relativePosition = floatArrayOf(
                placedCube.posX - planeCenterTranslation[0],
                placedCube.posY - planeCenterTranslation[1],
                placedCube.posZ - planeCenterTranslation[2]
            )

            // For example, a cube at (1.0, 0.5, -2.0) with the centre at (0.5, 0.0, -1.0) is
            // stored at (0.5, 0.5, -1.0), with its rotations unchanged.
            val cube = Cube(
                buildId = newBuildId,
                color = placedCube.color,
                shape = placedCube.shape,
                sizePercentage = placedCube.sizePercentage,
                posX = relativePosition[0],
                posY = relativePosition[1],
                posZ = relativePosition[2],
                rotationX = placedCube.rotationX,
                rotationY = placedCube.rotationY,
                rotationZ = placedCube.rotationZ
            )

            database.cubeDao().insert(cube)
            Log.d(
                "ArActivity", "Saved cube: " +
                        "world (${"%.2f".format(placedCube.posX)}, ${"%.2f".format(placedCube.posY)}, ${"%.2f".format(placedCube.posZ)}) " +
                        "-> relative (${"%.2f".format(relativePosition[0])}, ${"%.2f".format(relativePosition[1])}, ${"%.2f".format(relativePosition[2])})"
            )
        }
        Log.d("ArActivity", "Saved ${placedCubes.size} cubes for build: $buildName")
        newBuildId
    }
}
