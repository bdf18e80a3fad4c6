/*
 * Waits 350 milliseconds, then dismisses the dialog only if it is still showing.
 */
package com.example.cubear

import androidx.appcompat.app.AlertDialog

import kotlinx.coroutines.delay

internal suspend fun dismissColorSelectionDialog(dialog: AlertDialog) {
    delay(350L)
    if (dialog.isShowing) dialog.dismiss()
}
