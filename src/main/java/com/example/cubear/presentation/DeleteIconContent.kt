/*
 * Draws a 24 dp delete icon inside a RowScope, reflecting a build selection held in a MutableState
 * that the caller owns and shares.
 */
package com.example.cubear.presentation

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.example.cubear.data.Build

internal class DeleteIconContent ( private val selectedBuild: MutableState<Build?>)
{
    @Composable
    operator fun RowScope.invoke() {
        // Reading selectedBuild.value here subscribes the icon to that state, so it recomposes
        // whenever the selection changes: full-opacity tint when a build is selected, 30% alpha
        // when it is null.
        Icon(
            imageVector = Icons.Default.Delete,
            contentDescription = "Delete Build",
            modifier = Modifier.size(24.dp),
            tint = if (selectedBuild.value != null) Color(0xFFFFFDEA) else Color(0xFFFFFDEA).copy(alpha = 0.3f)
        )
    }
}
