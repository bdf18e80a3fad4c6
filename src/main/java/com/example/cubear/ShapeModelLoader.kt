/*
 * Builds stacked-cube shapes for a Sceneform scene. Each method returns a new parent Node, and
 * each child Node under it holds its own cube renderable from ShapeFactory.makeCube in the given
 * material. Each cube is centred on its child's local origin, so a child's localPosition is the
 * cube's centre relative to the parent, and the parent moves, rotates and scales as one unit. The
 * methods share no state and can be called in any order.
 */
package com.example.cubear

import com.google.ar.sceneform.Node
import com.google.ar.sceneform.math.Vector3
import com.google.ar.sceneform.rendering.Material
import com.google.ar.sceneform.rendering.ShapeFactory

object ShapeModelLoader {
    fun makePyramid(size: Float, center: Vector3, material: Material): Node {
        val containerNode = Node()
        // One grid step, a third of size, so three cubes across fill exactly size. With size 0.3
        // the step is 0.1, and cubes centred at -0.1, 0 and 0.1 span -0.15 to 0.15.
        val cubeSize = size / 3f

        // Bottom layer is a 3x3 grid of 9 cubes at y = 0, so the base reaches from -cubeSize/2 to
        // cubeSize/2 in height.
        for (x in -1..1) {
            for (z in -1..1) {
                val cube = ShapeFactory.makeCube(Vector3(cubeSize, cubeSize, cubeSize), Vector3.zero(), material)
                Node().apply {
                    renderable = cube
                    localPosition = Vector3(x * cubeSize, 0f, z * cubeSize)
                    setParent(containerNode)
                }
            }
        }

        // Half-step offsets put each of these 4 cubes over a seam between base cubes, which gives
        // the stepped pyramid profile. With cubeSize 0.1 they sit at x and z = ±0.05.
        val positions2x2 = listOf(
            Pair(-0.5f, -0.5f), Pair(0.5f, -0.5f),
            Pair(-0.5f, 0.5f), Pair(0.5f, 0.5f)
        )

        for ((x, z) in positions2x2) {
            val cube = ShapeFactory.makeCube(Vector3(cubeSize, cubeSize, cubeSize), Vector3.zero(), material)
            Node().apply {
                renderable = cube
                localPosition = Vector3(x * cubeSize, cubeSize, z * cubeSize)
                setParent(containerNode)
            }
        }

        // A single capstone at the centre, two steps up, makes 14 cubes in total.
        val cube = ShapeFactory.makeCube(Vector3(cubeSize, cubeSize, cubeSize), Vector3.zero(), material)
        Node().apply {
            renderable = cube
            localPosition = Vector3(0f, cubeSize * 2, 0f)
            setParent(containerNode)
        }

        return containerNode
    }

    /**
     * Builds a ridge from 18 cubes: the same 9-cube base, then two half-offset rows of 3, then a
     * 3-cube ridge along z. The result is a stepped triangle in x that runs the full depth in z.
     */
    fun makeRoof(size: Float, center: Vector3, material: Material): Node {
        val containerNode = Node()
        val cubeSize = size / 3f

        for (x in -1..1) {
            for (z in -1..1) {
                val cube = ShapeFactory.makeCube(Vector3(cubeSize, cubeSize, cubeSize), Vector3.zero(), material)
                Node().apply {
                    renderable = cube
                    localPosition = Vector3(x * cubeSize, 0f, z * cubeSize)
                    setParent(containerNode)
                }
            }
        }

        // Only x is half-offset here; z keeps whole steps, so each row spans the base's full
        // depth.
        for (x in listOf(-0.5f, 0.5f)) {
            for (z in -1..1) {
                val cube = ShapeFactory.makeCube(Vector3(cubeSize, cubeSize, cubeSize), Vector3.zero(), material)
                Node().apply {
                    renderable = cube
                    localPosition = Vector3(x * cubeSize, cubeSize, z * cubeSize)
                    setParent(containerNode)
                }
            }
        }

        for (z in -1..1) {
            val cube = ShapeFactory.makeCube(Vector3(cubeSize, cubeSize, cubeSize), Vector3.zero(), material)
            Node().apply {
                renderable = cube
                localPosition = Vector3(0f, cubeSize * 2, z * cubeSize)
                setParent(containerNode)
            }
        }

        return containerNode
    }

    /**
     * Builds a staircase of 18 cubes with columns three, two and one cubes high at x = -cubeSize,
     * 0 and cubeSize. Each column is three cubes deep along z, so the stairs fall toward +x.
     */
    fun makeRamp(size: Float, center: Vector3, material: Material): Node {
        val containerNode = Node()
        val cubeSize = size / 3f

        for (y in 0..2) {
            for (z in -1..1) {
                val cube = ShapeFactory.makeCube(Vector3(cubeSize, cubeSize, cubeSize), Vector3.zero(), material)
                Node().apply {
                    renderable = cube
                    localPosition = Vector3(-cubeSize, y * cubeSize, z * cubeSize)
                    setParent(containerNode)
                }
            }
        }

        for (y in 0..1) {
            for (z in -1..1) {
                val cube = ShapeFactory.makeCube(Vector3(cubeSize, cubeSize, cubeSize), Vector3.zero(), material)
                Node().apply {
                    renderable = cube
                    localPosition = Vector3(0f, y * cubeSize, z * cubeSize)
                    setParent(containerNode)
                }
            }
        }

        for (z in -1..1) {
            val cube = ShapeFactory.makeCube(Vector3(cubeSize, cubeSize, cubeSize), Vector3.zero(), material)
            Node().apply {
                renderable = cube
                localPosition = Vector3(cubeSize, 0f, z * cubeSize)
                setParent(containerNode)
            }
        }

        return containerNode
    }

    /**
     * Uses the same 18 cubes as makeRamp with x negated, so the three-high column sits at
     * +cubeSize and the stairs fall toward -x.
     */
    fun makeMirroredRamp(size: Float, center: Vector3, material: Material): Node {
        val containerNode = Node()
        val cubeSize = size / 3f


        for (y in 0..2) {
            for (z in -1..1) {
                val cube = ShapeFactory.makeCube(Vector3(cubeSize, cubeSize, cubeSize), Vector3.zero(), material)
                Node().apply {
                    renderable = cube
                    localPosition = Vector3(cubeSize, y * cubeSize, z * cubeSize)
                    setParent(containerNode)
                }
            }
        }


        for (y in 0..1) {
            for (z in -1..1) {
                val cube = ShapeFactory.makeCube(Vector3(cubeSize, cubeSize, cubeSize), Vector3.zero(), material)
                Node().apply {
                    renderable = cube
                    localPosition = Vector3(0f, y * cubeSize, z * cubeSize)
                    setParent(containerNode)
                }
            }
        }


        for (z in -1..1) {
            val cube = ShapeFactory.makeCube(Vector3(cubeSize, cubeSize, cubeSize), Vector3.zero(), material)
            Node().apply {
                renderable = cube
                localPosition = Vector3(-cubeSize, 0f, z * cubeSize)
                setParent(containerNode)
            }
        }

        return containerNode
    }

    /**
     * Here size is not divided by three. The side cubes at x = ±size reach from 0.5·size to
     * 1.5·size on each side, so the arch is 3·size wide.
     */
    fun makeArch(size: Float, center: Vector3, material: Material): Node {
        val containerNode = Node()
        val cubeSize = size
        // Beam dimensions are fractions of size. With size 0.1 each beam is 0.012 wide, 0.021 tall
        // and 0.1 deep, as deep as the side blocks.
        val arcWidth = cubeSize * 0.12f
        val arcDepth = cubeSize
        val arcHeight = cubeSize * 0.21f

        // Side blocks
        val leftCube = ShapeFactory.makeCube(Vector3(cubeSize, cubeSize, cubeSize), Vector3.zero(), material)
        Node().apply {
            renderable = leftCube
            localPosition = Vector3(-cubeSize, 0f, 0f)
            setParent(containerNode)
        }

        val rightCube = ShapeFactory.makeCube(Vector3(cubeSize, cubeSize, cubeSize), Vector3.zero(), material)
        Node().apply {
            renderable = rightCube
            localPosition = Vector3(cubeSize, 0f, 0f)
            setParent(containerNode)
        }

        // Small blocks stepping up along the curve of the arch
        val sideArcPositions = listOf(
            Pair(-cubeSize * 0.48f, cubeSize * 0.05f),
            Pair(-cubeSize * 0.35f, cubeSize * 0.2f),
            Pair(-cubeSize * 0.2f, cubeSize * 0.45f),
            Pair(cubeSize * 0.2f, cubeSize * 0.45f),
            Pair(cubeSize * 0.35f, cubeSize * 0.2f),
            Pair(cubeSize * 0.48f, cubeSize * 0.05f)
        )

        // Positions come in mirror pairs in x. The outer beams at ±0.48·size span 0.42 to
        // 0.54·size, so they overlap the side cubes' inner faces at 0.5·size.
        for ((x, y) in sideArcPositions) {
            val beam = ShapeFactory.makeCube(Vector3(arcWidth, arcHeight, arcDepth), Vector3.zero(), material)
            Node().apply {
                renderable = beam
                localPosition = Vector3(x, y, 0f)
                setParent(containerNode)
            }
        }

        // The slab is size wide, so its ends meet the side cubes' inner faces. Centred at
        // 0.4·size, it spans 0.295 to 0.505·size in height, just above the side cubes' tops.
        val topCube = ShapeFactory.makeCube(Vector3(cubeSize, arcHeight, arcDepth), Vector3.zero(), material)
        Node().apply {
            renderable = topCube
            localPosition = Vector3(0f, cubeSize * 0.4f, 0f)
            setParent(containerNode)
        }

        return containerNode
    }
}
