/*
 * Room entity for a named build, with id assigned by the database on insert.
 */
package com.example.cubear.data

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity
data class Build(
    @PrimaryKey(autoGenerate = true)
    val id: Int = 0,
    val name: String,
)
