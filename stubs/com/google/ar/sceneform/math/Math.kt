/*
 * Stand-in for Sceneform's math types (com.google.ar.sceneform.math); Sceneform is a renderer that
 * no registry here serves. They only hold their values.
 */
package com.google.ar.sceneform.math

import kotlin.math.cos
import kotlin.math.sin

/**
 * These fields are read-only, where Sceneform's Vector3 has mutable public x, y and z.
 */
data class Vector3(val x: Float, val y: Float, val z: Float) {
    internal operator fun plus(o: Vector3) = Vector3(x + o.x, y + o.y, z + o.z)

    companion object {
        @JvmStatic
        fun zero() = Vector3(0f, 0f, 0f)
    }
}

data class Quaternion(val x: Float = 0f, val y: Float = 0f, val z: Float = 0f, val w: Float = 1f) {
    private operator fun times(o: Quaternion) = Quaternion(
        w * o.x + x * o.w + y * o.z - z * o.y,
        w * o.y - x * o.z + y * o.w + z * o.x,
        w * o.z + x * o.y - y * o.x + z * o.w,
        w * o.w - x * o.x - y * o.y - z * o.z
    )

    companion object {
        private fun axis(ax: Float, ay: Float, az: Float, degrees: Float): Quaternion {
            val half = Math.toRadians(degrees / 2.0)
            val s = sin(half).toFloat()
            return Quaternion(ax * s, ay * s, az * s, cos(half).toFloat())
        }

        /** Angles in degrees, applied about Z, then Y, then X. */
        @JvmStatic
        fun eulerAngles(eulerAngles: Vector3) =
            axis(1f, 0f, 0f, eulerAngles.x) * axis(0f, 1f, 0f, eulerAngles.y) * axis(0f, 0f, 1f, eulerAngles.z)
    }
}
