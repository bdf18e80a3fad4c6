package com.example.cubear

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.WindowManagerGlobal
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import org.junit.Assert.fail
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** Runs the main looper on in 20 ms steps, giving Room's threads time between them, until [done]. */
fun waitUntil(what: String, done: () -> Boolean) {
    repeat(500) {
        idle(20)
        if (done()) return
        Thread.sleep(5)
    }
    fail("Timed out waiting until $what")
}

fun idle(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

fun View.descendants(): List<View> =
    listOf(this) + ((this as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { group.getChildAt(it).descendants() } } ?: emptyList())

/** Every view of every window, popups and dialogs included. */
fun windowViews(): List<View> = WindowManagerGlobal.getInstance().windowViews.flatMap { it.descendants() }

fun semanticsNodes(): List<SemanticsNode> =
    windowViews().filterIsInstance<ViewRootForTest>().flatMap { it.semanticsOwner.getAllSemanticsNodes(mergingEnabled = true) }

fun SemanticsNode.texts(): List<String> =
    config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
        listOfNotNull(config.getOrNull(SemanticsProperties.EditableText)?.text) +
        config.getOrNull(SemanticsProperties.ContentDescription).orEmpty()

fun node(text: String) = semanticsNodes().first { text in it.texts() }

fun SemanticsNode.click() {
    config[SemanticsActions.OnClick].action!!.invoke()
    idle(100)
}
