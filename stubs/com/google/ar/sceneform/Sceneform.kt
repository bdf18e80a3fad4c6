/*
 * Stand-in for Sceneform (com.google.ar.sceneform), a renderer that no registry here serves. It is
 * not Sceneform and draws nothing: it keeps the node tree, runs a frame loop that hands the scene
 * the current ARCore stand-in frame, and routes touches to placed nodes or, failing that, to the
 * plane under them.
 */
package com.google.ar.sceneform

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import com.google.ar.core.Anchor
import com.google.ar.core.Frame
import com.google.ar.core.HitResult
import com.google.ar.core.Plane
import com.google.ar.core.Session
import com.google.ar.core.TrackingState
import com.google.ar.sceneform.math.Quaternion
import com.google.ar.sceneform.math.Vector3
import com.google.ar.sceneform.rendering.ModelRenderable
import com.google.ar.sceneform.rendering.PlaneRenderer
import com.google.ar.sceneform.rendering.Renderable

open class NodeParent {
    internal val children = mutableListOf<Node>()
}

open class Node : NodeParent() {
    private var parentRef: NodeParent? = null
    val parent: NodeParent? get() = parentRef
    var renderable: Renderable? = null
    var localPosition: Vector3 = Vector3.zero()
    var localRotation: Quaternion = Quaternion()

    fun setParent(parent: NodeParent?) {
        parentRef?.children?.remove(this)
        parentRef = parent
        parent?.children?.add(this)
    }

    /** Rotations are left out: the app turns no node that holds children. */
    internal open fun worldPosition(): Vector3 =
        ((parentRef as? Node)?.worldPosition() ?: Vector3.zero()) + localPosition
}

class AnchorNode(val anchor: Anchor?) : Node() {
    override fun worldPosition(): Vector3 {
        // Only the anchor's translation is used, where Sceneform applies the anchor's full pose,
        // including rotation.
        val t = anchor?.pose?.translation ?: floatArrayOf(0f, 0f, 0f)
        return Vector3(t[0], t[1], t[2]) + localPosition
    }
}

class HitTestResult internal constructor(val node: Node?)

/**
 * Carries no timing, unlike Sceneform's FrameTime, which reports delta and start seconds.
 */
class FrameTime internal constructor()

class Scene internal constructor() : NodeParent() {
    fun interface OnUpdateListener {
        fun onUpdate(frameTime: FrameTime)
    }

    fun interface OnTouchListener {
        fun onSceneTouched(hitTestResult: HitTestResult, motionEvent: MotionEvent): Boolean
    }

    private val updateListeners = mutableListOf<OnUpdateListener>()
    private var touchListener: OnTouchListener? = null

    fun addOnUpdateListener(onUpdateListener: OnUpdateListener) {
        updateListeners += onUpdateListener
    }

    fun setOnTouchListener(onTouchListener: OnTouchListener?) {
        touchListener = onTouchListener
    }

    internal fun update() = updateListeners.toList().forEach { it.onUpdate(FrameTime()) }

    /** Returns whether a node was hit or the listener took the touch. */
    internal fun touch(x: Float, z: Float, motionEvent: MotionEvent): Boolean {
        val node = topmostNodeAt(x, z)
        val taken = touchListener?.onSceneTouched(HitTestResult(node), motionEvent) ?: false
        return node != null || taken
    }

    /** The highest renderable whose box covers (x, z), seen from the camera above. */
    private fun topmostNodeAt(x: Float, z: Float): Node? {
        var best: Node? = null
        var bestTop = Float.NEGATIVE_INFINITY
        fun visit(node: Node) {
            if (node is AnchorNode && node.anchor?.trackingState != TrackingState.TRACKING) return // not shown
            (node.renderable as? ModelRenderable)?.let { r ->
                val c = node.worldPosition() + r.center
                val top = c.y + r.size.y / 2
                if (Math.abs(x - c.x) <= r.size.x / 2 && Math.abs(z - c.z) <= r.size.z / 2 && top > bestTop) {
                    best = node
                    bestTop = top
                }
            }
            node.children.forEach(::visit)
        }
        children.forEach(::visit)
        return best
    }
}

class ArSceneView(context: Context) : View(context) {
    val scene = Scene()
    val planeRenderer = PlaneRenderer()
    var session: Session? = null
    var arFrame: Frame? = null
        private set
    internal var onPlaneTap: ((HitResult, Plane, MotionEvent) -> Unit)? = null
    private var gestureTaken = false
    private val frameHandler = Handler(Looper.getMainLooper())
    /**
     * Runs on a fixed 16 ms Handler delay and needs no resumed session, where Sceneform follows
     * Choreographer frames.
     */
    private val frameLoop = object : Runnable {
        override fun run() {
            val s = session
            arFrame = if (s?.config != null) Frame(s, this@ArSceneView) else null
            scene.update()
            frameHandler.postDelayed(this, FRAME_MILLIS)
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        frameHandler.post(frameLoop)
    }

    override fun onDetachedFromWindow() {
        frameHandler.removeCallbacks(frameLoop)
        super.onDetachedFromWindow()
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        val (x, z) = Frame.worldPointAt(this, event.x, event.y)
        val taken = scene.touch(x, z, event)
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> gestureTaken = taken
            MotionEvent.ACTION_UP -> if (!gestureTaken) {
                arFrame?.hitTest(event)?.firstOrNull()?.let { hit -> onPlaneTap?.invoke(hit, hit.trackable as Plane, event) }
            }
        }
        return true
    }

    private companion object {
        const val FRAME_MILLIS = 16L
    }
}
