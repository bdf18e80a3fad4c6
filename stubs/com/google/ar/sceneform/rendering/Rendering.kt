/*
 * Stand-in for Sceneform's rendering types (com.google.ar.sceneform.rendering); Sceneform is a
 * renderer that no registry here serves. Nothing is drawn: renderables keep their box and material,
 * materials keep their colour and parameters, textures the bytes of their drawable.
 */
package com.google.ar.sceneform.rendering

import android.content.Context
import com.google.ar.sceneform.math.Vector3
import java.util.concurrent.CompletableFuture

class Color(val r: Float, val g: Float, val b: Float, val a: Float) {
    constructor(argb: Int) : this(
        (argb shr 16 and 0xFF) / 255f, (argb shr 8 and 0xFF) / 255f, (argb and 0xFF) / 255f, (argb ushr 24) / 255f
    )
}

class Material internal constructor(val color: Color?) {
    val parameters = mutableMapOf<String, Any>()

    fun setTexture(name: String, texture: Texture) {
        parameters[name] = texture
    }

    fun setFloat4(name: String, color: Color) {
        parameters[name] = color
    }

    fun setFloat2(name: String, x: Float, y: Float) {
        parameters[name] = floatArrayOf(x, y)
    }
}

object MaterialFactory {
    /**
     * Completes at once, where Sceneform loads the material and completes the future later.
     */
    fun makeOpaqueWithColor(context: Context, color: Color): CompletableFuture<Material> =
        CompletableFuture.completedFuture(Material(color))
}

open class Renderable internal constructor()

/** A box of this size around center, in the node's own space. */
class ModelRenderable internal constructor(val size: Vector3, val center: Vector3, val material: Material) : Renderable()

object ShapeFactory {
    fun makeCube(size: Vector3, center: Vector3, material: Material) = ModelRenderable(size, center, material)

    /**
     * The cylinder is kept as its square bounding box, so touches on the box's corners still hit
     * it.
     */
    fun makeCylinder(radius: Float, height: Float, center: Vector3, material: Material) =
        ModelRenderable(Vector3(radius * 2, height, radius * 2), center, material)
}

class Texture private constructor(val data: ByteArray, val sampler: Sampler?) {
    class Sampler private constructor(val wrapMode: WrapMode?) {
        enum class WrapMode { CLAMP_TO_EDGE, REPEAT }

        class Builder internal constructor() {
            private var wrapMode: WrapMode? = null
            fun setWrapMode(wrapMode: WrapMode) = apply { this.wrapMode = wrapMode }
            fun build() = Sampler(wrapMode)
        }

        companion object {
            @JvmStatic
            fun builder() = Builder()
        }
    }

    class Builder internal constructor() {
        private var source: (() -> ByteArray)? = null
        private var sampler: Sampler? = null

        fun setSource(context: Context, resourceId: Int) = apply {
            source = { context.resources.openRawResource(resourceId).use { it.readBytes() } }
        }

        fun setSampler(sampler: Sampler) = apply { this.sampler = sampler }

        fun build(): CompletableFuture<Texture> = try {
            // The drawable is read on the calling thread before returning, where Sceneform loads
            // textures asynchronously.
            CompletableFuture.completedFuture(Texture(source!!(), sampler))
        } catch (e: Exception) {
            CompletableFuture.failedFuture(e)
        }
    }

    companion object {
        @JvmStatic
        fun builder() = Builder()
    }
}

class PlaneRenderer internal constructor() {
    var isEnabled = false
    var isVisible = false
    var isShadowReceiver = false
        private set
    val material: CompletableFuture<Material> = CompletableFuture.completedFuture(Material(null))

    fun setShadowReceiver(shadowReceiver: Boolean) {
        isShadowReceiver = shadowReceiver
    }
}
