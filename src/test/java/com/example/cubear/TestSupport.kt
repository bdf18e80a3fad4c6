/*
 * Shared Robolectric scaffolding for the tests. AppTest gives each test the application and the
 * singleton database, and resets both plus the plane properties afterwards. Extension functions
 * drive ArActivity through touch events and dialog clicks. Top-level helpers advance the main
 * looper, walk window view trees and read Compose semantics nodes. Almost every action ends by
 * idling the looper, so posted work and animations run before the next assertion.
 */
package com.example.cubear

import android.Manifest
import android.app.Application
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManagerGlobal
import android.widget.EditText
import android.widget.GridLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import com.example.cubear.data.CubeDB
import com.google.ar.core.Plane
import com.google.ar.sceneform.Node
import com.google.ar.sceneform.ux.ArFragment
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.fail
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.time.Duration

const val CUBE_SIZE = 0.04854369f
/**
 * System property keys that tests set to move the plane. PLANE_CENTER takes "x,y,z" and PLANE_TYPE
 * takes a Plane type name, such as HORIZONTAL_DOWNWARD_FACING.
 */
const val PLANE_CENTER = "cubear.plane.center"
const val PLANE_TYPE = "cubear.plane.type"

/** Each test starts with an empty database and the stand-in plane at its defaults. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    /**
     * These are getters, not stored values, so after clearInstance the next access returns a
     * freshly built database.
     */
    val app: Application get() = RuntimeEnvironment.getApplication()
    val db: CubeDB get() = CubeDB.getDatabase(app)

    @After
    fun resetAppState() {
        // The database is closed before the cached instance is dropped, so the next test opens its
        // own. The properties are cleared so the plane's defaults return.
        db.close()
        CubeDB.clearInstance()
        System.clearProperty(PLANE_CENTER)
        System.clearProperty(PLANE_TYPE)
    }

    fun buildCount() = runBlocking { db.buildDao().getBuildCount() }

    /** Starts the editor with the camera allowed and waits until it reports a surface. */
    fun startEditor(intent: Intent = Intent()): ArActivity {
        // The grant comes before building so the activity finds the camera allowed. The wait keys
        // on the tracking status text.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        val editor = Robolectric.buildActivity(ArActivity::class.java, intent).setup().get()
        val status = editor.findViewById<TextView>(R.id.tracking_status_text)
        waitUntil("a surface is detected") { status.text.startsWith("Surface detected!") }
        return editor
    }
}

fun latestToast(): String? = ShadowToast.getTextOfLatestToast()

fun latestDialog() = ShadowDialog.getLatestDialog() as AlertDialog

val ArActivity.sceneView get() = (supportFragmentManager.findFragmentById(R.id.ar_fragment) as ArFragment).arSceneView

/** Taps the AR view over world point (x, z), the camera looking straight down on the plane. */
fun ArActivity.tap(x: Float, z: Float) {
    // Worked example: one pixel is 1 mm from the view centre, which sits over the plane centre.
    // With the plane at x 1, z 2, a tap at (1.01, 2.03) goes to (width/2 + 10, height/2 + 30). A
    // down and an up at one point, 50 ms apart, make the tap.
    val center = Plane.center()
    val px = sceneView.width / 2f + (x - center[0]) / 0.001f
    val py = sceneView.height / 2f + (z - center[2]) / 0.001f
    val time = SystemClock.uptimeMillis()
    sceneView.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, px, py, 0))
    sceneView.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, px, py, 0))
    idle(50)
}

/** Opens the colour or shape dialog and returns its grid of choices. */
fun ArActivity.openChoices(button: Int): GridLayout {
    findViewById<View>(button).performClick()
    idle(50)
    // single() throws if the dialog holds no grid or several.
    return latestDialog().window!!.decorView.descendants().filterIsInstance<GridLayout>().single()
}

/** The choices of the dialog showing now that carry a check mark beside their swatch or image. */
fun markedChoices(): List<Int> {
    // check fails when the latest dialog is closed. A marked choice has two children, its swatch
    // or image plus the check mark.
    val grid = latestDialog().also { check(it.isShowing) }.window!!.decorView.descendants().filterIsInstance<GridLayout>().single()
    return (0 until grid.childCount).filter { (grid.getChildAt(it) as ViewGroup).childCount == 2 }
}

fun ArActivity.pick(button: Int, index: Int) {
    openChoices(button).getChildAt(index).performClick()
    idle(50)
}

/** Presses Save; with a name, types it into the name dialog and confirms. */
fun ArActivity.save(name: String? = null) {
    // Pressing Save opens the name dialog only when the build has no name yet. With a null name
    // the helper stops, so the caller can check or cancel the dialog itself.
    findViewById<View>(R.id.btn_save_build).performClick()
    idle(50)
    if (name == null) return
    val dialog = latestDialog()
    dialog.window!!.decorView.descendants().filterIsInstance<EditText>().single().setText(name)
    dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
    idle(50)
}

/**
 * Counts this node and all its descendants that have a renderable, depth first.
 */
fun Node.renderableCount(): Int = (if (renderable != null) 1 else 0) + children.sumOf { it.renderableCount() }

/** Runs the main looper on in 20 ms steps, giving Room's threads time between them, until [done]. */
fun waitUntil(what: String, done: () -> Boolean) {
    // At most 500 rounds of 20 ms looper time, which is 10 s, with a short real sleep between them
    // so Room's threads can finish; after that the test fails.
    repeat(500) {
        idle(20)
        if (done()) return
        Thread.sleep(5)
    }
    fail("Timed out waiting until $what")
}

/**
 * idleFor advances the paused main looper's clock and runs every task that falls due.
 */
fun idle(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

/**
 * Depth first, each view before its children; a view that is not a ViewGroup gives just itself.
 */
fun View.descendants(): List<View> =
    listOf(this) + ((this as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { group.getChildAt(it).descendants() } } ?: emptyList())

/** Every view of every window, popups and dialogs included. */
fun windowViews(): List<View> = WindowManagerGlobal.getInstance().windowViews.flatMap { it.descendants() }

/**
 * Only Compose roots implement ViewRootForTest. Merging folds descendants' texts into their
 * clickable parent, which is why a field's node holds both its label and its value.
 */
fun semanticsNodes(): List<SemanticsNode> =
    windowViews().filterIsInstance<ViewRootForTest>().flatMap { it.semanticsOwner.getAllSemanticsNodes(mergingEnabled = true) }

/**
 * Content descriptions are included so icons such as "Delete Build" can be found by text.
 */
fun SemanticsNode.texts(): List<String> =
    config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
        listOfNotNull(config.getOrNull(SemanticsProperties.EditableText)?.text) +
        config.getOrNull(SemanticsProperties.ContentDescription).orEmpty()

/**
 * Takes the first match and throws NoSuchElementException when none matches.
 */
fun node(text: String) = semanticsNodes().first { text in it.texts() }

fun SemanticsNode.click() {
    // Calls the node's click action directly, with no touch event; a node without OnClick throws.
    config[SemanticsActions.OnClick].action!!.invoke()
    idle(100)
}
