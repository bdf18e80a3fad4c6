/*
 * Room entity for one placed shape, linked to a Build only by buildId, with colour, shape, size,
 * position and rotation.
 */
package com.example.cubear.data

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity
data class Cube(
    @PrimaryKey(autoGenerate = true)
    val id: Int = 0,
    val buildId: Int,
    val color: String,
    val shape: String,
    val sizePercentage: Float,
    val posX: Float,
    val posY: Float,
    val posZ: Float,
    val rotationX: Float = 0f,
    val rotationY: Float = 0f,
    val rotationZ: Float = 0f
)
