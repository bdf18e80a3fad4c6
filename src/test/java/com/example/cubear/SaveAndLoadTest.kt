/*
 * Checks ArActivity's save dialog and build loading against Room. Placed blocks are saved under a
 * name, relative to a reference point. Saving again updates the same build, and opening a build by
 * id rebuilds its blocks around the current plane centre. Room work finishes off the main thread,
 * so results are awaited with waitUntil on toasts or counts.
 */
package com.example.cubear

import android.Manifest
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import com.example.cubear.data.Build
import com.example.cubear.data.Cube
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class SaveAndLoadTest : AppTest() {

    /**
     * The DAO call suspends, so it is run inside runBlocking.
     */
    private fun cubesOf(buildId: Int) = runBlocking { db.cubeDao().getCubesForBuild(buildId) }

    private fun assertStored(cube: Cube, color: String, shape: String, x: Float, y: Float, z: Float) {
        assertEquals(color to shape, cube.color to cube.shape)
        assertEquals(x, cube.posX, 1e-4f)
        assertEquals(y, cube.posY, 1e-4f)
        assertEquals(z, cube.posZ, 1e-4f)
    }

    @Test
    fun saveStoresTheBlocksRelativeToTheReferencePoint() {
        // Worked example: the first block lands at (1.025, -0.8, 2.025) and the reference is (1,
        // -0.8, 2), so it is stored as (0.025, 0, 0.025). The tap at 1.11 snaps to 1.125, which is
        // stored as 0.125.
        System.setProperty(PLANE_CENTER, "1,-0.8,2")
        val editor = startEditor()
        // Only one colour is picked, so both blocks carry it; the shape changes only for the
        // second block.
        editor.pick(R.id.btn_select_color, 12) // Dark Red
        editor.tap(1.01f, 2.03f)
        editor.pick(R.id.btn_select_shape, 5) // Pyramid
        editor.tap(1.11f, 2.03f)
        // The plane grows and its centre moves; the reference stays where the first block set it.
        System.setProperty(PLANE_CENTER, "1.5,-0.8,2")
        editor.save("Tower")
        waitUntil("the build is saved") { latestToast() == "Build 'Tower' saved successfully with 2 cube(s)!" }

        val build = runBlocking { db.buildDao().findBuildByName("Tower") }!!
        val cubes = cubesOf(build.id).sortedBy { it.posX }
        assertEquals(2, cubes.size)
        assertStored(cubes[0], "#AF0838", "CUBE", 0.025f, 0f, 0.025f)
        assertStored(cubes[1], "#AF0838", "PYRAMID", 0.125f, 0f, 0.025f)
    }

    @Test
    fun saveRefusesAnEmptyOrOverlongNameAnEmptyWorkspaceAndCanBeCancelled() {
        val editor = startEditor()
        // A whitespace-only name and a 101-character name are both refused while the workspace is
        // empty. The name is therefore checked before the cube count, and the empty-workspace
        // message needs a valid name.
        editor.save("   ")
        assertEquals("Please enter a build name", latestToast())
        editor.save("x".repeat(101))
        assertEquals("Build name is too long (max 100 characters)", latestToast())
        editor.save("Nothing")
        assertEquals("No cubes to save! Place some cubes first.", latestToast())

        editor.tap(0.01f, 0.01f)
        // Without a name, the dialog stays open for the test to cancel through its negative
        // button.
        editor.save()
        latestDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        idle(50)
        assertEquals("Save cancelled. Continue building!", latestToast())
        // After another half second there is still no build, so cancelling saved nothing.
        idle(500)
        assertEquals(0, buildCount())
    }

    @Test
    fun savingAgainUpdatesTheSameBuildWithoutAskingForAName() {
        val editor = startEditor()
        editor.tap(0.01f, 0.01f)
        editor.save("House")
        waitUntil("the build is saved") { latestToast() == "Build 'House' saved successfully with 1 cube(s)!" }
        // The name dialog from the first save is kept. The second save shows no new dialog and
        // toasts "Build saved" instead of asking again.
        val nameDialog = latestDialog()

        editor.tap(0.11f, 0.01f)
        editor.save()
        waitUntil("the build is updated") { latestToast() == "Build saved" }
        assertSame(nameDialog, latestDialog())
        assertEquals(1, buildCount())
        val build = runBlocking { db.buildDao().findBuildByName("House") }!!
        // Both blocks now belong to the one build, stored relative to the reference point set by
        // the first block.
        assertEquals(listOf(0.025f, 0.125f), cubesOf(build.id).map { it.posX }.sorted())
    }

    @Test
    fun openingABuildRecreatesItsBlocksOnTheNewPlaneCentre() {
        val id = runBlocking {
            // The rows are written directly, with positions already relative to a reference point.
            val id = db.buildDao().insert(Build(name = "Gate")).toInt()
            db.cubeDao().insert(Cube(buildId = id, color = "#F91C30", shape = "ARCH", sizePercentage = 100f, posX = 0.025f, posY = 0f, posZ = -0.025f))
            db.cubeDao().insert(Cube(buildId = id, color = "#12C583", shape = "CUBE", sizePercentage = 100f, posX = 0.075f, posY = CUBE_SIZE, posZ = -0.025f))
            id
        }
        // The plane centre used when the build is opened: (3, -1, 4).
        System.setProperty(PLANE_CENTER, "3,-1,4")
        val open = Intent().putExtra("build_id", id).putExtra("is_new_build", false)
        val loaded = "Build loaded with 2 cube(s)! Look around to find them."
        // First launch: the camera is allowed only when asked, and the build still loads.
        val asking = Robolectric.buildActivity(ArActivity::class.java, open).setup().get()
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        asking.onRequestPermissionsResult(100, arrayOf(Manifest.permission.CAMERA), intArrayOf(PackageManager.PERMISSION_GRANTED))
        waitUntil("the build is loaded after the grant") { latestToast() == loaded }
        assertEquals(2, asking.placedCubes.size)

        val editor = startEditor(open)
        waitUntil("the build is loaded") { latestToast() == loaded && editor.placedCubes.size == 2 }

        val (arch, cube) = editor.placedCubes
        // Worked example: the arch stored at (0.025, 0, -0.025) comes back at the stored position
        // plus the centre, (3.025, -1, 3.975). The cube at posY CUBE_SIZE comes back at -1 +
        // CUBE_SIZE.
        assertEquals(listOf("#F91C30", "ARCH", 3.025f, -1f, 3.975f), listOf(arch.color, arch.shape, arch.posX, arch.posY, arch.posZ))
        // A loaded arch is rebuilt as the same nine-renderable tree as a placed one.
        assertEquals(9, arch.anchorNode.renderableCount())
        assertEquals(listOf("#12C583", "CUBE", 3.075f, -1f + CUBE_SIZE, 3.975f), listOf(cube.color, cube.shape, cube.posX, cube.posY, cube.posZ))

        // An id one past the only inserted build matches no row, which gives the not-found toast.
        startEditor(Intent().putExtra("build_id", id + 1).putExtra("is_new_build", false))
        waitUntil("an unknown build is reported") { latestToast() == "Build is empty or not found!" }
    }
}
