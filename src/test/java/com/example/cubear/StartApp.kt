/*
 * Reads the launcher intent from the package manager, builds that activity with Robolectric and
 * lets it settle. It then prints the texts of classic views and of Compose semantics nodes, so
 * either kind of screen is covered. Finally it draws the window's decor view into a bitmap and
 * saves it as a PNG.
 */
package com.example.cubear

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * Starts the app as Android does, from the manifest's MAIN/LAUNCHER activity, under Robolectric;
 * prints the texts its screen shows and writes a picture of it to target/screen.png. Run by the
 * README's start command, not by the test run.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        // The !! fails the run if the manifest declares no launcher activity.
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val activityClass = Class.forName(launch.component!!.className) as Class<out Activity>
        val activity = Robolectric.buildActivity(activityClass, launch).setup().get()
        // One second of looper time lets Compose and any flows reach their first frame before the
        // screen is read.
        idle(1000)
        println("Started ${activityClass.simpleName}; the screen shows:")
        windowViews().filterIsInstance<TextView>().forEach { println("  ${it.text}") }
        // Merged semantics nodes can repeat texts, so blanks and duplicates are dropped.
        semanticsNodes().flatMap { it.texts() }.filter { it.isNotBlank() }.distinct().forEach { println("  $it") }
        val root = activity.window.decorView
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        // The target directory must already exist; opening the output stream does not create it.
        File("target/screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Wrote target/screen.png")
    }
}
