/*
 * Exposes an update-check state to Compose and draws a dialog from it. rememberUpdateState keeps
 * one UpdateState per composition, built from the application context and the composition's
 * coroutine scope, and calls check whenever the lifecycle owner resumes while enabled is true.
 * UpdateDialog only reads that state's fields to choose texts, progress bars and buttons. Every
 * button hands control back to a method on the same state: check, download, install or dismiss.
 */
package com.branoza.updates

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver

@Composable
fun rememberUpdateState(enabled: Boolean): UpdateState {
    // The application context is used because the remembered state can outlive the current
    // Activity.
    val context = LocalContext.current.applicationContext
    val scope = rememberCoroutineScope()
    // With no keys, remember keeps one instance across recompositions, so the context and scope
    // are captured only once.
    val state = remember { UpdateState(context, scope) }
    val lifecycleOwner = LocalLifecycleOwner.current

    // Changing the owner or enabled disposes the old observer before a new one is added, so the
    // observer never acts on a stale enabled value.
    DisposableEffect(lifecycleOwner, enabled) {
        val observer = LifecycleEventObserver { _, event ->
            // Check again every time the owner resumes.
            if (enabled && event == Lifecycle.Event.ON_RESUME) state.check()
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        if (enabled && lifecycleOwner.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
            state.check()
        }
        // Without removal, a replaced observer would keep calling check on every resume.
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }
    return state
}

@Composable
fun UpdateDialog(state: UpdateState) {
    // Returning early emits no dialog at all while the state is not visible.
    if (!state.visible) return
    val release = state.release
    AlertDialog(
        onDismissRequest = state::dismiss,
        title = { Text(if (release != null) "发现新版本 ${release.versionName}" else "检查更新") },
        text = {
            Column(
                modifier = Modifier.verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(12.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                Text("当前版本 ${state.versionName}")
                if (release != null) {
                    // Blank release notes fall back to a default line of text.
                    Text(release.notes.takeIf { it.isNotBlank() } ?: "修复问题并改善使用体验。")
                    // size is treated as bytes and divided by 1024 twice, so 5,242,880 shows as
                    // 5.0 MB.
                    Text("安装包 ${"%.1f".format(release.size / 1024.0 / 1024.0)} MB · 下载会使用网络流量")
                }
                // Checking and installing have no measurable progress, so the bar is
                // indeterminate.
                if (state.checking || state.installing) {
                    LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
                }
                if (state.downloading) {
                    LinearProgressIndicator(
                        progress = { state.progress / 100f },
                        modifier = Modifier.fillMaxWidth(),
                    )
                    Text("下载中 ${state.progress}%")
                }
                if (state.message.isNotBlank()) {
                    Text(
                        state.message,
                        color = if (state.error) {
                            MaterialTheme.colorScheme.error
                        } else {
                            MaterialTheme.colorScheme.onSurfaceVariant
                        },
                    )
                }
            }
        },
        confirmButton = {
            when {
                // While any operation runs, no confirm button is shown.
                state.checking || state.downloading || state.installing -> Unit
                // A ready download takes precedence over offering a download. Without a release,
                // only a retry of check remains.
                state.ready != null -> TextButton(onClick = state::install) { Text("安装") }
                release != null -> TextButton(onClick = state::download) {
                    Text(if (state.error) "重新下载" else "下载更新")
                }
                else -> TextButton(onClick = state::check) { Text("重试") }
            }
        },
        dismissButton = {
            if (release != null || state.checking || state.error) {
                // Both labels call dismiss, and only the text changes while a download runs.
                TextButton(onClick = state::dismiss) {
                    Text(if (state.downloading) "取消下载" else "稍后再说")
                }
            }
        },
    )
}
