/*
 * Tests the Compose home screen through its semantics tree. Builds are inserted straight into
 * Room, the activity starts, and the dropdown opens by clicking the "Saved builds" node. Outcomes
 * are read from the started intents, the database and drawn pixels. NATIVE graphics mode makes the
 * window draw real pixels, which deleteIconBrightness samples.
 */
package com.example.cubear

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import com.example.cubear.data.Build
import com.example.cubear.data.Cube
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MainActivityTest : AppTest() {

    private fun startHome(vararg names: String): Pair<MainActivity, List<Int>> {
        // ids line up with names by index. The 100 ms idle lets the flow's first emission
        // recompose the screen.
        val ids = runBlocking { names.map { name -> db.buildDao().insert(Build(name = name)).toInt() } }
        val home = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        idle(100)
        return home to ids
    }

    /** The names in the opened dropdown menu, top to bottom. */
    private fun menu(vararg candidates: String): List<String> {
        node("Saved builds").click()
        // Only names among the candidates are kept, so labels and buttons are ignored; the order
        // is the semantics order of the open menu.
        return semanticsNodes().flatMap { it.texts() }.filter { it in candidates }
    }

    /** The brightest red level drawn where the delete icon is. */
    private fun MainActivity.deleteIconBrightness(): Int {
        val root = window.decorView
        // The whole window is drawn into a bitmap, then the highest red level inside the "Delete
        // Build" node's bounds is returned.
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val bounds = node("Delete Build").boundsInWindow
        return (bounds.left.toInt() until bounds.right.toInt()).maxOf { x ->
            (bounds.top.toInt() until bounds.bottom.toInt()).maxOf { y -> Color.red(bitmap.getPixel(x, y)) }
        }
    }

    @Test
    fun listsBuildsNewestFirstAndOpensThePickedOrANewOne() {
        val (home, ids) = startHome("Garden", "Castle")
        // Dim, below 128, while nothing is picked; after a pick the icon is drawn brighter than
        // 240.
        assertTrue(home.deleteIconBrightness() < 128)
        // Castle was inserted second, yet it is listed first.
        assertEquals(listOf("Castle", "Garden"), menu("Castle", "Garden"))
        node("Garden").click()
        // With merging on, the field's node holds both its label and the picked name.
        assertTrue(semanticsNodes().any { "Garden" in it.texts() && "Saved builds" in it.texts() })
        assertTrue(home.deleteIconBrightness() > 240)

        node("Open Build").click()
        val open = shadowOf(home).nextStartedActivity
        assertEquals(ArActivity::class.java.name, open.component!!.className)
        // ids[0] belongs to Garden, the first name passed to startHome.
        assertEquals(ids[0] to false, open.getIntExtra("build_id", -1) to open.getBooleanExtra("is_new_build", true))
        node("New Build").click()
        val new = shadowOf(home).nextStartedActivity
        // New Build puts no build_id, so the -1 default comes back.
        assertEquals(-1 to true, new.getIntExtra("build_id", -1) to new.getBooleanExtra("is_new_build", false))
    }

    @Test
    fun deletingThePickedBuildRemovesItAndItsCubes() {
        val (_, ids) = startHome("Keep", "Gone")
        runBlocking {
            // One cube per build lets the test show that only the deleted build's cubes go.
            ids.forEach { id -> db.cubeDao().insert(Cube(buildId = id, color = "#12C583", shape = "CUBE", sizePercentage = 100f, posX = 0f, posY = 0f, posZ = 0f)) }
        }
        menu("Keep", "Gone")
        node("Gone").click()
        node("Delete Build").click()
        // The delete runs in a coroutine against Room off the main thread, so the test polls
        // instead of idling once.
        waitUntil("the build is deleted") { buildCount() == 1 }
        runBlocking {
            assertEquals(0, db.cubeDao().getCubesForBuild(ids[1]).size)
            assertEquals(1, db.cubeDao().getCubesForBuild(ids[0]).size)
        }
        // The menu is reopened on each poll until the flow's new list reaches it.
        waitUntil("the list updates") { menu("Keep", "Gone") == listOf("Keep") }
        assertTrue(semanticsNodes().none { "Gone" in it.texts() && "Saved builds" in it.texts() })
    }
}
