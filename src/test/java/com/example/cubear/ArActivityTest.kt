package com.example.cubear

import android.Manifest
import android.content.Intent
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import com.google.ar.sceneform.ux.ArFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class ArActivityTest {
    @Test
    fun startsPlacesAndStacks() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)
        val activity = Robolectric.buildActivity(ArActivity::class.java, Intent().putExtra("is_new_build", true)).setup().get()
        val status = activity.findViewById<TextView>(R.id.tracking_status_text)
        waitFor { status.text.startsWith("Surface detected!") }
        val view = (activity.supportFragmentManager.findFragmentById(R.id.ar_fragment) as ArFragment).arSceneView
        println("view ${view.width}x${view.height}")
        tap(view, 0.01f, 0.01f)
        waitFor { activity.placedCubes.size == 1 }
        println(activity.placedCubes)
        tap(view, 0.026f, 0.026f)
        waitFor { activity.placedCubes.size == 2 }
        println(activity.placedCubes)
    }

    private fun tap(view: View, x: Float, z: Float) {
        val px = view.width / 2f + x / 0.001f
        val py = view.height / 2f + z / 0.001f
        val t = SystemClock.uptimeMillis()
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, px, py, 0))
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, px, py, 0))
    }

    private fun waitFor(cond: () -> Boolean) {
        repeat(300) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            if (cond()) return
            Thread.sleep(5)
        }
        fail("condition not reached")
    }
}
