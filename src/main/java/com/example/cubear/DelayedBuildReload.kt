/*
 * Suspends for one second, then reloads the current buildId through loadBuild.
 */
package com.example.cubear

import kotlinx.coroutines.delay

internal suspend fun ArActivity.reloadBuildAfterDelay() {
    delay(1000)
    loadBuild(buildId)
}
