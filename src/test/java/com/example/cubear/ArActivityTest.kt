/*
 * Drives ArActivity under Robolectric through the helpers in TestSupport. Taps are sent as touches
 * over world points, and choices are picked in the colour and shape dialogs. Each test then checks
 * placedCubes, their anchor nodes and the latest toast. The plane's centre and type are set
 * through system properties before the taps, and AppTest clears them after every test.
 */
package com.example.cubear

import android.Manifest
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.View
import android.widget.GridLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.google.ar.core.Config
import com.google.ar.core.TrackingState
import com.google.ar.sceneform.rendering.ModelRenderable
import com.google.ar.sceneform.rendering.Texture
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class ArActivityTest : AppTest() {

    /**
     * Positions come from float sums of plane centre, grid offsets and CUBE_SIZE multiples, so
     * they are compared within 1e-4 rather than exactly.
     */
    private fun assertAt(cube: ArActivity.PlacedCube, x: Float, y: Float, z: Float) {
        assertEquals(x, cube.posX, 1e-4f)
        assertEquals(y, cube.posY, 1e-4f)
        assertEquals(z, cube.posZ, 1e-4f)
    }

    @Test
    fun startUpAsksForTheCameraAndConfiguresTheSession() {
        // Without a grant, the activity asks only for CAMERA. Denying it with request code 100
        // shows a toast and finishes the activity.
        val denied = Robolectric.buildActivity(ArActivity::class.java).setup().get()
        assertEquals(Manifest.permission.CAMERA, shadowOf(denied).lastRequestedPermission.requestedPermissions.single())
        denied.onRequestPermissionsResult(100, arrayOf(Manifest.permission.CAMERA), intArrayOf(PackageManager.PERMISSION_DENIED))
        assertEquals("Camera permission is required for AR to work.", latestToast())
        assertTrue(denied.isFinishing)

        // startEditor grants the camera first, so this activity reaches a session. The session
        // finds horizontal planes only, light estimation is off, and the plane renderer's material
        // carries a texture.
        val editor = startEditor()
        val config = editor.sceneView.session!!.config!!
        assertEquals(Config.PlaneFindingMode.HORIZONTAL, config.planeFindingMode)
        assertEquals(Config.LightEstimationMode.DISABLED, config.lightEstimationMode)
        val grid = editor.sceneView.planeRenderer.material.get().parameters
        assertTrue(grid["texture"] is Texture)
        assertTrue(editor.sceneView.planeRenderer.isEnabled)
    }

    @Test
    fun aPlaneTapSnapsToTheGridStacksInAFootprintAndAssistsBesideAGroundBlock() {
        // Worked example: with the plane centred at x 1, z 2, the tap at (1.01, 2.03) lies 0.01
        // and 0.03 past the centre. That is inside the cell whose centre is 0.025 past it on both
        // axes, so the block stands at (1.025, 2.025) on the plane's height.
        System.setProperty(PLANE_CENTER, "1,-0.8,2")
        val editor = startEditor()
        editor.tap(1.01f, 2.03f)
        assertAt(editor.placedCubes.single(), 1.025f, -0.8f, 2.025f)
        editor.tap(1.0495f, 2.025f) // beside the block's faces, inside its grid cell
        // A plane hit inside an occupied cell stacks on that column, one CUBE_SIZE up, instead of
        // starting a new block.
        assertAt(editor.placedCubes[1], 1.025f, -0.8f + CUBE_SIZE, 2.025f)
        // ARCore moved the growing plane's centre: the tap's cell centre (1.05, 2.035) lies 2.7 cm
        // from the block, in its assist zone, so the block goes a grid square beside it along x,
        // snapped to the moved plane's grid.
        System.setProperty(PLANE_CENTER, "1.025,-0.8,2.01")
        editor.tap(1.06f, 2.025f)
        assertAt(editor.placedCubes[2], 1.075f, -0.8f, 2.01f)
        val (assisted, anchor) = editor.placedCubes[2].let { it to it.anchorNode.anchor!!.pose }
        assertEquals(assisted.posX to assisted.posZ, anchor.tx() to anchor.tz()) // drawn where it is stored
    }

    @Test
    fun placementRefusesOtherPlaneTypesAndASixteenthBlockInAColumn() {
        val editor = startEditor()
        // A downward-facing plane is refused with a toast and nothing is placed. Clearing the
        // property returns the plane to its default type for the following taps.
        System.setProperty(PLANE_TYPE, "HORIZONTAL_DOWNWARD_FACING")
        editor.tap(0.01f, 0.01f)
        assertEquals("Tap on a flat, horizontal surface to place the object.", latestToast())
        assertTrue(editor.placedCubes.isEmpty())

        System.clearProperty(PLANE_TYPE)
        // All 16 taps hit the plane inside the first block's cell, so each one stacks there. The
        // sixteenth is refused with the footprint message, which differs from the block-tap
        // message checked further down.
        repeat(16) { editor.tap(0.0495f, 0.01f) }
        assertEquals(15, editor.placedCubes.size)
        assertEquals("Maximum stack height (15 blocks) reached at this location!", latestToast())
    }

    @Test
    fun tappingABlockStacksOnTheTappedCellOfAWideBlockAndOnTheTopOfATallOne() {
        val editor = startEditor()
        // The wide block spans two CUBE_SIZE along x at cell (0.025, 0.025). Taps on its top at x
        // 0.04 and x 0 choose the half under the finger. The cubes therefore sit at 0.025 ±
        // CUBE_SIZE/2, one CUBE_SIZE up.
        editor.pick(R.id.btn_select_shape, 2) // Rectangle Wide
        editor.tap(0.01f, 0.01f)
        editor.pick(R.id.btn_select_shape, 0) // Cube
        editor.tap(0.04f, 0.025f)
        editor.tap(0f, 0.025f)
        assertAt(editor.placedCubes[1], 0.025f + CUBE_SIZE / 2, CUBE_SIZE, 0.025f)
        assertAt(editor.placedCubes[2], 0.025f - CUBE_SIZE / 2, CUBE_SIZE, 0.025f)

        editor.pick(R.id.btn_select_shape, 1) // Rectangle Tall
        // The tall block is two CUBE_SIZE high, so a tap on it stacks at 2·CUBE_SIZE. A plane tap
        // inside the same footprint then goes onto the column's top at 3·CUBE_SIZE.
        editor.tap(-0.19f, -0.19f)
        editor.pick(R.id.btn_select_shape, 0)
        editor.tap(-0.175f, -0.175f) // on the tall block
        editor.tap(-0.1505f, -0.175f) // on the plane, inside its footprint
        assertAt(editor.placedCubes[4], -0.175f, 2 * CUBE_SIZE, -0.175f)
        assertAt(editor.placedCubes[5], -0.175f, 3 * CUBE_SIZE, -0.175f)

        // The first tap lands on the plane at cell 0.225 and height 0. The next taps hit the
        // growing column and climb it. The fifteenth of them would be the sixteenth block and is
        // refused with the block-tap message, so block i stands at i·CUBE_SIZE.
        editor.tap(0.21f, 0.21f)
        repeat(15) { editor.tap(0.22f, 0.22f) }
        val column = editor.placedCubes.drop(6)
        assertEquals(15, column.size)
        column.forEachIndexed { i, cube -> assertAt(cube, 0.225f, i * CUBE_SIZE, 0.225f) }
        assertEquals("Maximum stack height (15 blocks) reached!", latestToast())
    }

    /** Picks a choice: the dialog re-opens with the check mark on it and closes itself after 3 s. */
    private fun pickReopensMarkedAndCloses(choices: GridLayout, index: Int, toast: String) {
        choices.getChildAt(index).performClick()
        assertEquals(toast, latestToast())
        val reopened = latestDialog()
        assertEquals(listOf(index), markedChoices())
        // Three seconds of looper time run the dialog's close timer; the reopened dialog must then
        // no longer be showing.
        idle(3000)
        assertFalse(reopened.isShowing)
    }

    @Test
    fun colourAndShapeDialogsMarkThePickReopenAndCloseThemselves() {
        val editor = startEditor()
        val colours = editor.openChoices(R.id.btn_select_color)
        // Colour choices are checked by grid index; index 3 is expected to toast Cyan.
        assertEquals(15, colours.childCount)
        assertEquals(emptyList<Int>(), markedChoices()) // the default blue is not among them
        pickReopensMarkedAndCloses(colours, 3, "Selected color: Cyan")

        val shapes = editor.openChoices(R.id.btn_select_shape)
        assertEquals(10, shapes.childCount)
        // Before any pick, the shape grid marks index 0. Each entry's first child is an ImageView
        // that must have a drawable.
        assertEquals(listOf(0), markedChoices())
        (0 until 10).forEach { assertNotNull(((shapes.getChildAt(it) as LinearLayout).getChildAt(0) as ImageView).drawable) }
        pickReopensMarkedAndCloses(shapes, 9, "Selected shape: Arch")

        // The block placed after both picks stores the chosen colour as a hex string and the shape
        // as its enum-style name.
        editor.tap(0.01f, 0.01f)
        val block = editor.placedCubes.single()
        assertEquals("#27DEEB" to "ARCH", block.color to block.shape)
    }

    @Test
    fun everyShapePlacesWithItsSizeAndTheModelShapesBuildTheirCubeTrees() {
        val editor = startEditor()
        (0 until 10).forEach { i ->
            editor.pick(R.id.btn_select_shape, i)
            // Taps are 0.08 apart along x, from -0.4 to 0.32, so no tap hits an earlier block and
            // each shape stands on the plane.
            editor.tap(-0.4f + i * 0.08f, 0.2f)
        }
        assertEquals(
            listOf("CUBE", "RECTANGLE_TALL", "RECTANGLE_WIDE", "CYLINDER_SMALL", "CYLINDER_TALL", "PYRAMID", "ROOF", "RAMP", "MIRRORED_RAMP", "ARCH"),
            editor.placedCubes.map { it.shape }
        )
        // The first five shapes are a single renderable. The model shapes are node trees of cubes,
        // counted recursively: 14, 18, 18, 18 and 9 renderables.
        assertEquals(listOf(1, 1, 1, 1, 1, 14, 18, 18, 18, 9), editor.placedCubes.map { it.anchorNode.renderableCount() })
        val sizes = editor.placedCubes.take(5).map { (it.anchorNode.children.single().renderable as ModelRenderable).size }
        // Expressed in CUBE_SIZE units: the tall and tall-cylinder shapes are two high, and the
        // wide one is two wide.
        assertEquals(listOf(1f, 2f, 1f, 1f, 2f), sizes.map { it.y / CUBE_SIZE })
        assertEquals(listOf(1f, 1f, 2f, 1f, 1f), sizes.map { it.x / CUBE_SIZE })
        // For each single child, local y minus half its height is zero, so every block's bottom
        // rests on its anchor.
        val bottoms = editor.placedCubes.take(5).zip(sizes).map { (cube, size) -> cube.anchorNode.children.single().localPosition.y - size.y / 2 }
        assertEquals(List(5) { 0f }, bottoms)
    }

    @Test
    fun deleteModeRemovesATappedBlockAndPlacesNothingOnThePlane() {
        val editor = startEditor()
        editor.tap(0.01f, 0.01f)
        val block = editor.placedCubes.single()
        val toggle = editor.findViewById<View>(R.id.mode_toggle)
        val indicator = editor.findViewById<View>(R.id.toggle_indicator)
        val create = editor.findViewById<TextView>(R.id.text_create)
        val delete = editor.findViewById<TextView>(R.id.text_delete)

        toggle.performClick()
        // 300 ms lets the toggle animation finish. The indicator slides right by its own width and
        // takes the delete colour, and the two labels swap text colours.
        idle(300)
        assertEquals("Mode: Delete - Tap blocks to remove them", latestToast())
        assertEquals(indicator.width.toFloat(), indicator.translationX)
        assertEquals(0xFFC62828.toInt(), (indicator.background as GradientDrawable).color!!.defaultColor)
        assertEquals(Color.parseColor("#757575") to Color.WHITE, create.currentTextColor to delete.currentTextColor)

        // The tap at the block's cell centre hits it. The anchor is detached (tracking STOPPED)
        // and the node leaves the scene.
        editor.tap(0.025f, 0.025f)
        assertEquals("Block deleted", latestToast())
        assertTrue(editor.placedCubes.isEmpty())
        assertEquals(TrackingState.STOPPED, block.anchorNode.anchor!!.trackingState)
        assertNull(block.anchorNode.parent)
        editor.tap(0.2f, 0.2f) // the first plane tap after a delete is passed over
        assertEquals("Block deleted", latestToast())
        editor.tap(0.2f, 0.2f)
        // The second plane tap in Delete mode is refused with its own toast and still places
        // nothing.
        assertEquals("Cannot place blocks in Delete Mode", latestToast())
        assertTrue(editor.placedCubes.isEmpty())

        toggle.performClick()
        idle(300)
        assertEquals("Mode: Create - Tap to place blocks", latestToast())
        // Switching back reverses the slide, the indicator colour and the label colours.
        assertEquals(0f, indicator.translationX)
        assertEquals(0xFF2E7D32.toInt(), (indicator.background as GradientDrawable).color!!.defaultColor)
        assertEquals(Color.WHITE to Color.parseColor("#757575"), create.currentTextColor to delete.currentTextColor)
    }

    @Test
    fun clearWorkspaceRemovesEveryBlockAndBackClosesTheEditor() {
        val editor = startEditor()
        editor.tap(0.01f, 0.01f)
        editor.tap(0.11f, 0.01f)
        val anchors = editor.placedCubes.map { it.anchorNode.anchor!! }
        // clearWorkspace is called directly. 50 ms lets its posted work run, and every former
        // anchor must then be detached.
        editor.clearWorkspace()
        idle(50)
        assertTrue(editor.placedCubes.isEmpty())
        assertTrue(anchors.all { it.trackingState == TrackingState.STOPPED })
        assertEquals("Workspace cleared!", latestToast())

        // The back button finishes the editor.
        editor.findViewById<View>(R.id.btn_back).performClick()
        assertTrue(editor.isFinishing)
    }
}
