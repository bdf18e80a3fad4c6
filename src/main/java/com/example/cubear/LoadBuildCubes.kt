/*
 * Returns the stored cubes of one build, read through the cube DAO.
 */
package com.example.cubear

import com.example.cubear.data.Cube

suspend fun ArActivity.loadBuildCubes(buildId: Int): List<Cube> =
    database.cubeDao().getCubesForBuild(buildId)
