/*
 * Wraps the saved-build list in an exposed dropdown box whose open flag and selected build are
 * MutableState objects owned by the caller and passed down to the items, so the box and its items
 * read and write the same values.
 */
package com.example.cubear.presentation

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.example.cubear.data.Build

internal class DropdownMenuContent (private  val expanded: MutableState<Boolean>,
                      private val cardColor: Long,
                      private val selectedBuild: MutableState<Build?>,
                      private val savedBuilds: List<Build>
                      )
{
    @Composable
    operator fun invoke() {
        // Each expand request flips the shared flag instead of using the value the box proposes,
        // so a tap on an open menu closes it.
        ExposedDropdownMenuBox(
            expanded = expanded.value,
            onExpandedChange = { expanded.value = !expanded.value },
            modifier = Modifier.padding(5.dp)
        ) {
            DropdownMenuItems(cardColor, selectedBuild, expanded, savedBuilds)
        }
    }
}
