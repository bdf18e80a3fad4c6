/*
 * Stand-in for ARCore (com.google.ar.core), a device service that no registry here serves. It is
 * not ARCore: it holds only the members the app calls. Once a Session is configured to find
 * horizontal planes it tracks one square plane under a camera that looks straight down on it.
 * Settings (system properties, read on each use, as ARCore moves a growing plane's centre):
 * cubear.plane.center "x,y,z" in metres (default the origin), cubear.plane.type (a Plane.Type name,
 * default HORIZONTAL_UPWARD_FACING) and cubear.pixel.scale, metres a pixel (default 0.001).
 */
package com.google.ar.core

import android.app.Activity
import android.content.Context
import android.view.MotionEvent
import android.view.View
import kotlin.math.abs

class Pose(translation: FloatArray, rotation: FloatArray) {
    private val t = translation.copyOf(3)
    private val q = rotation.copyOf(4)
    val translation: FloatArray get() = t.copyOf()
    val rotationQuaternion: FloatArray get() = q.copyOf()
    fun tx() = t[0]
    fun ty() = t[1]
    fun tz() = t[2]
}

enum class TrackingState { TRACKING, PAUSED, STOPPED }

interface Trackable {
    val trackingState: TrackingState
}

class Plane internal constructor() : Trackable {
    enum class Type { HORIZONTAL_UPWARD_FACING, HORIZONTAL_DOWNWARD_FACING }

    val type: Type get() = Type.valueOf(System.getProperty("cubear.plane.type", Type.HORIZONTAL_UPWARD_FACING.name))
    /**
     * A plane here always reports TRACKING, where an ARCore plane can move to PAUSED or STOPPED.
     */
    override val trackingState = TrackingState.TRACKING
    val centerPose: Pose get() = Pose(center(), floatArrayOf(0f, 0f, 0f, 1f))

    /**
     * Tests a fixed 1 m square around the centre and ignores height, where ARCore tests the pose
     * against the plane's detected boundary polygon.
     */
    fun isPoseInPolygon(pose: Pose): Boolean {
        val c = center()
        return abs(pose.tx() - c[0]) <= SIZE / 2 && abs(pose.tz() - c[2]) <= SIZE / 2
    }

    internal companion object {
        const val SIZE = 1f // a side, in metres

        fun center(): FloatArray =
            System.getProperty("cubear.plane.center", "0,0,0").split(",").map { it.trim().toFloat() }.toFloatArray()
    }
}

class Anchor internal constructor(val pose: Pose) {
    var trackingState = TrackingState.TRACKING
        private set

    fun detach() {
        trackingState = TrackingState.STOPPED
    }
}

class Config(session: Session?) {
    enum class PlaneFindingMode { DISABLED, HORIZONTAL }
    enum class LightEstimationMode { DISABLED, AMBIENT_INTENSITY }

    /**
     * Starts as DISABLED, where ARCore's Config starts with horizontal plane finding.
     */
    var planeFindingMode = PlaneFindingMode.DISABLED
    var lightEstimationMode = LightEstimationMode.AMBIENT_INTENSITY
}

/**
 * The context is ignored and nothing is checked, unlike ARCore, whose constructor throws when
 * ARCore is missing, too old or unsupported.
 */
class Session(context: Context) {
    internal var config: Config? = null
        private set
    private var plane: Plane? = null

    fun configure(config: Config) {
        this.config = config
        plane = if (config.planeFindingMode == Config.PlaneFindingMode.HORIZONTAL) Plane() else null
    }

    fun <T : Trackable> getAllTrackables(type: Class<T>): Collection<T> = listOfNotNull(plane).filterIsInstance(type)

    fun createAnchor(pose: Pose) = Anchor(pose)
}

class Camera internal constructor(val trackingState: TrackingState)

class HitResult internal constructor(val hitPose: Pose, val trackable: Trackable)

/** One camera frame of a configured session; the view maps its pixels onto the plane's height. */
class Frame internal constructor(private val session: Session, private val view: View) {
    val camera = Camera(TrackingState.TRACKING)

    fun hitTest(motionEvent: MotionEvent): List<HitResult> {
        val plane = session.getAllTrackables(Plane::class.java).firstOrNull() ?: return emptyList()
        val (x, z) = worldPointAt(view, motionEvent.x, motionEvent.y)
        val pose = Pose(floatArrayOf(x, plane.centerPose.ty(), z), floatArrayOf(0f, 0f, 0f, 1f))
        return if (plane.isPoseInPolygon(pose)) listOf(HitResult(pose, plane)) else emptyList()
    }

    internal companion object {
        /** The world (x, z) under pixel (px, py) of the view, for a camera looking straight down. */
        fun worldPointAt(view: View, px: Float, py: Float): Pair<Float, Float> {
            val scale = System.getProperty("cubear.pixel.scale", "0.001").toFloat()
            val c = Plane.center()
            return Pair(c[0] + (px - view.width / 2f) * scale, c[2] + (py - view.height / 2f) * scale)
        }
    }
}

/** The stand-in device has AR services installed. */
class ArCoreApk private constructor() {
    enum class InstallStatus { INSTALLED, INSTALL_REQUESTED }

    /**
     * Always returns INSTALLED without prompting, where ARCore may return INSTALL_REQUESTED or
     * throw.
     */
    fun requestInstall(activity: Activity, userRequestedInstall: Boolean) = InstallStatus.INSTALLED

    companion object {
        private val instance = ArCoreApk()

        @JvmStatic
        fun getInstance() = instance
    }
}
