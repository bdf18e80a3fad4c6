/*
 * Exercises both DAOs on the database from AppTest. It covers getDatabase's caching, the order of
 * getAllBuilds, updates, lookups by id and name, and cube deletes by row and by build. It ends by
 * checking that a closed and cleared instance is replaced by a new one that still reads the
 * earlier rows.
 */
package com.example.cubear.data

import com.example.cubear.AppTest
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test

class CubeDBTest : AppTest() {

    private fun cube(buildId: Int, color: String = "#0000FF") =
        Cube(buildId = buildId, color = color, shape = "CUBE", sizePercentage = 100f, posX = 0.025f, posY = 0f, posZ = 0.025f)

    @Test
    fun roomRunsTheQueriesOfBothDaosOnOneCachedDatabase() = runBlocking {
        val first = db
        assertSame(first, CubeDB.getDatabase(app))
        val builds = first.buildDao()
        val cubes = first.cubeDao()
        // An empty cube table gives null, not an exception.
        assertNull(cubes.getLastInsertedCube())

        val a = builds.insert(Build(name = "A")).toInt()
        val b = builds.insert(Build(name = "B")).toInt()
        // B was inserted after A and is listed first.
        assertEquals(listOf("B", "A"), builds.getAllBuilds().first().map { it.name })
        // The update matches on id, so the old name is no longer found afterwards.
        builds.update(Build(id = a, name = "A2"))
        assertEquals("A2", builds.findBuildById(a)?.name)
        assertEquals(b, builds.findBuildByName("B")?.id)
        assertNull(builds.findBuildByName("A"))

        cubes.insert(cube(a))
        cubes.insert(cube(a))
        cubes.insert(cube(b))
        // The cube inserted last belongs to b.
        assertEquals(b, cubes.getLastInsertedCube()?.buildId)
        // first() takes the flow's current value, one list of both cubes of a.
        val stored = cubes.observeCubesForBuild(a).first()
        assertEquals(2, stored.size)
        cubes.update(stored[0].copy(color = "#FFFFFF"))
        cubes.delete(stored[1])
        assertEquals(listOf("#FFFFFF"), cubes.getCubesForBuild(a).map { it.color })
        cubes.deleteCubesForBuild(a)
        // deleteBuildWithCubes removes b's cubes but leaves the build row, which delete then
        // removes; the remaining count of 1 is A2.
        builds.deleteBuildWithCubes(b)
        assertEquals(emptyList<Cube>(), cubes.getCubesForBuild(a) + cubes.getCubesForBuild(b))
        builds.delete(Build(id = b, name = "B"))
        assertEquals(1, builds.getBuildCount())

        first.close()
        CubeDB.clearInstance()
        // The new instance still reads A2, which was written before the close.
        assertNotSame(first, db)
        assertEquals("A2", db.buildDao().findBuildById(a)?.name)
    }
}
