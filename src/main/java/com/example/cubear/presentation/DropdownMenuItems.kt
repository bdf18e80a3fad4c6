/*
 * Draws the saved-builds field and its menu inside an ExposedDropdownMenuBox scope. The caller's
 * expanded and selectedBuild states open and close the menu and hold the pick after it closes.
 */
package com.example.cubear.presentation

import androidx.compose.foundation.background
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExposedDropdownMenuBoxScope
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import com.example.cubear.data.Build

/**
 * The read-only field shows the picked build's name; picking a menu item sets it and closes the
 * menu.
 */
@Composable
internal fun ExposedDropdownMenuBoxScope.DropdownMenuItems(
    cardColor: Long,
    selectedBuild: MutableState<Build?>,
    expanded: MutableState<Boolean>,
    savedBuilds: List<Build>
) {
    // onValueChange ignores input and readOnly is set, so the text changes only through
    // selectedBuild; with no pick the field shows an empty string. menuAnchor positions the menu
    // against this field.
    OutlinedTextField(
        value = selectedBuild.value?.name ?: "",
        onValueChange = {},
        readOnly = true,
        label = { Text("Saved builds") },
        trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded = expanded.value) },
        modifier = Modifier.menuAnchor()
    )
    // Dismissing only closes the menu and keeps the current pick. cardColor is read as an ARGB
    // Long by Color(Long).
    ExposedDropdownMenu(
        expanded = expanded.value,
        onDismissRequest = { expanded.value = false },
        modifier = Modifier.background(Color(cardColor))
    ) {
        // Items follow the list's order, so the menu shows builds as the DAO emits them; the tests
        // see the newest first.
        savedBuilds.forEach { build ->
            DropdownMenuItem(
                text = { Text(build.name) },
                onClick = {
                    selectedBuild.value = build
                    expanded.value = false
                }
            )
        }
    }
}
