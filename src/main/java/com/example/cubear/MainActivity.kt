/*
 * Shows the saved builds from a Room flow in a Compose screen and opens ArActivity through intent
 * extras. The dropdown writes the picked build into shared state. The delete row and the Open
 * Build button read that state. Deleting runs in the activity's lifecycle scope: it removes the
 * build's cubes, then the build row, then clears the pick so both controls disable again.
 */
package com.example.cubear

import android.content.Intent
import android.os.Bundle

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.lifecycleScope

import com.example.cubear.data.Build
import com.example.cubear.data.CubeDB
import com.example.cubear.presentation.DeleteIconContent
import com.example.cubear.presentation.DropdownMenuContent

import kotlinx.coroutines.launch

/**
 * Home screen: lists the saved builds, deletes the picked one, and opens ArActivity on a new build
 * or on the picked one.
 */
class MainActivity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The DAO and its flow are created once, outside setContent, so recomposition reuses the
        // same flow instead of calling getAllBuilds again.
        val buildDao = CubeDB.getDatabase(this).buildDao()
        val builds = buildDao.getAllBuilds()

        setContent {
            // The list is empty until Room first emits. Each later emission, such as after a
            // delete, recomposes the menu with the new list.
            val savedBuilds by builds.collectAsState(initial = emptyList())
            // remember keeps these states across recompositions. They are passed on as
            // MutableState so DropdownMenuContent and DeleteIconContent read and write the same
            // values as this screen.
            val expanded = remember { mutableStateOf(false) }
            val selectedBuild = remember { mutableStateOf<Build?>(null) }

            MaterialTheme(colorScheme = darkColorScheme()) {
                Surface(Modifier.fillMaxSize()) {
                    Column(Modifier.padding(16.dp)) {
                        // The trailing () calls what DropdownMenuContent returns, passing the
                        // menu's open flag, its card colour as a packed Long, the pick and the
                        // list.
                        DropdownMenuContent(expanded, 0xFF37474F, selectedBuild, savedBuilds)()
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            // The row only reacts while a build is picked. The early return covers
                            // the pick having become null between composition and the click.
                            Row(Modifier.padding(8.dp).clickable(enabled = selectedBuild.value != null) {
                                val build = selectedBuild.value ?: return@clickable
                                lifecycleScope.launch {
                                    // Cubes are removed before the build row. Clearing the pick
                                    // afterwards disables Delete and Open Build and empties the
                                    // field; the test checks that the other build's cubes survive.
                                    buildDao.deleteBuildWithCubes(build.id)
                                    buildDao.delete(build)
                                    selectedBuild.value = null
                                }
                            }) {
                                // This calls invoke on what DeleteIconContent returns. The tests
                                // see the icon drawn dim without a pick and bright with one.
                                with(DeleteIconContent(selectedBuild)) { invoke() }
                            }
                            // No build_id extra is put, so a reader using getIntExtra gets its own
                            // default; the test sees -1.
                            Button(onClick = {
                                startActivity(Intent(this@MainActivity, ArActivity::class.java).putExtra("is_new_build", true))
                            }) { Text("New Build") }
                            // The picked build's id goes with is_new_build=false. The button is
                            // disabled and guarded on a missing pick, like the delete row.
                            Button(enabled = selectedBuild.value != null, onClick = {
                                val build = selectedBuild.value ?: return@Button
                                startActivity(
                                    Intent(this@MainActivity, ArActivity::class.java)
                                        .putExtra("build_id", build.id)
                                        .putExtra("is_new_build", false)
                                )
                            }) { Text("Open Build") }
                        }
                    }
                }
            }
        }
    }
}
