/*
 * Replaces the cubes stored for the activity's current buildId with placedCubes, inside one Room
 * transaction. The old cubes are deleted first. Each placed cube is then inserted with its
 * position made relative to the plane centre. The Build row itself is not changed.
 */
package com.example.cubear

import android.util.Log
import androidx.room.withTransaction

import com.example.cubear.data.Cube

internal suspend fun ArActivity.updateExistingBuild(planeCenterTranslation: FloatArray) {
    database.withTransaction {
        // Deleting before inserting makes the stored set match placedCubes exactly. A failure
        // rolls back to the old cubes.
        database.cubeDao().deleteCubesForBuild(buildId)
        Log.d("ArActivity", "Deleted existing cubes for build ID: $buildId")
        placedCubes.forEach { placedCube ->
            // Cubes are stored relative to the plane centre
            val relativePosition = floatArrayOf(
                placedCube.posX - planeCenterTranslation[0],
                placedCube.posY - planeCenterTranslation[1],
                placedCube.posZ - planeCenterTranslation[2]
            )
            // For example, world x 1.2 with a centre x of 0.2 is stored as 1.0.
            val cube = Cube(
                buildId = buildId,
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
                "ArActivity", "Updated cube: " +
                        "world (${"%.2f".format(placedCube.posX)}, ${"%.2f".format(placedCube.posY)}, ${"%.2f".format(placedCube.posZ)}) " +
                        "-> relative (${"%.2f".format(relativePosition[0])}, ${"%.2f".format(relativePosition[1])}, ${"%.2f".format(relativePosition[2])})"
            )
        }
    }
    // This line runs after the transaction returns, so it is reached only once the commit
    // succeeds.
    Log.d("ArActivity", "Updated ${placedCubes.size} cubes for build ID: $buildId")
}
