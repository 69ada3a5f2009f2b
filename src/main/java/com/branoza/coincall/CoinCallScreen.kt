/*
 * Shows the coin-call screen from a CallSession's state flow. In the idle phase it shows the
 * number field, contact picker, face chips and toss button; in every other phase it shows the
 * coin, the result and the countdown instead. A LaunchedEffect keyed on the phase moves the
 * session forward: in TOSSING it spins the coin and then calls finishToss, and in COUNTDOWN it
 * polls takeDueCall and hands the returned number to onDial. A lifecycle observer cancels pending
 * work when the screen stops. The number, face, contact name and notice all come in from the
 * caller; only the session state, the drag panel flag, the dialog flag, the spin angle and the
 * clock live here.
 */
package com.branoza.coincall

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.branoza.updates.UpdateDialog
import com.branoza.updates.rememberUpdateState
import kotlinx.coroutines.delay

/**
 * CoinCall 的主界面：填号码或选联系人，猜正反面，抛硬币；猜中则倒数五秒后拨号。
 * 空闲时右滑显示支持面板，左滑收起。
 */
@Composable
fun CoinCallScreen(
    session: CallSession,
    number: String,
    contactName: String,
    face: Face,
    notice: String,
    onNumberChange: (String) -> Unit,
    onFaceChange: (Face) -> Unit,
    onPickContact: () -> Unit,
    onCall: () -> Unit,
    onDial: (String) -> Unit,
) {
    val context = LocalContext.current
    // The State object itself is kept, not only its value, so the drag handler below can be
    // remembered per state and threshold instead of being rebuilt on every recomposition.
    val state = session.state.collectAsState()
    val current = state.value
    val phase = current.phase
    // This is a MutableState object rather than a delegated var because the object is handed to
    // DonationDragHandler, while this function only reads its value to decide whether to show the
    // card.
    val donationVisible = remember { mutableStateOf(false) }
    var supportOpen by remember { mutableStateOf(false) }
    // The swipe distance is 80 dp in pixels for the current density, for example 240 px at density
    // 3.0.
    val threshold = with(LocalDensity.current) { 80.dp.toPx() }
    val dragHandler = remember(state, threshold) { DonationDragHandler(state, threshold, donationVisible) }
    // Holds the coin's Y rotation in degrees, reset to 0 at the start of each toss.
    val turn = remember { Animatable(0f) }
    // Kept as state so that each write in the countdown loop recomposes the seconds text. It is
    // written only inside the phase effect, so in other phases it keeps its last value.
    var now by remember { mutableLongStateOf(System.currentTimeMillis()) }

    val owner = LocalLifecycleOwner.current
    DisposableEffect(owner) {
        // ON_STOP is the trigger, so leaving the app during the spin or the countdown cancels it,
        // as the test's move to CREATED shows. A pause alone does not cancel it.
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_STOP) session.cancelPending()
        }
        owner.lifecycle.addObserver(observer)
        ObserverDisposable(owner, observer, session)
    }

    // A phase change cancels this coroutine and starts a new one. Cancelling during the spin
    // therefore aborts animateTo before finishToss runs, and leaving COUNTDOWN ends the poll loop
    // at its next delay.
    LaunchedEffect(phase) {
        when (phase) {
            Phase.TOSSING -> {
                // Snaps back from the 1080 left by the previous toss, otherwise animateTo would
                // have no distance to cover.
                turn.snapTo(0f)
                // 1080 degrees is three whole turns in 1200 ms, so the coin ends face-on.
                turn.animateTo(1080f, tween(1200))
                now = System.currentTimeMillis()
                // The clock is read after the spin, so finishToss gets the end time. In
                // CallSessionTest a match at 1000 gives a deadline of 6000.
                session.finishToss(now)
            }
            // Polls every 100 ms, so the call goes out up to about 100 ms after the deadline.
            Phase.COUNTDOWN -> while (true) {
                now = System.currentTimeMillis()
                val due = session.takeDueCall(now)
                // takeDueCall gives null before the deadline and the number once at it. The break
                // stops this coroutine from asking again even before the phase change to CALLING
                // cancels it.
                if (due != null) {
                    onDial(due)
                    break
                }
                delay(100)
            }
            else -> Unit
        }
    }

    // enabled is true only in IDLE, so it flips whenever a toss starts or the session returns to
    // idle.
    val updates = rememberUpdateState(enabled = phase == Phase.IDLE)

    MaterialTheme {
        Surface(modifier = Modifier.fillMaxSize()) {
            // dragHandler is the pointerInput block and phase is its key, so the gesture handling
            // restarts on every phase change.
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .pointerInput(phase, dragHandler)
                    .verticalScroll(rememberScrollState())
                    .padding(24.dp),
                verticalArrangement = Arrangement.spacedBy(16.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text("抛硬币拨号", style = MaterialTheme.typography.headlineSmall)
                if (phase == Phase.IDLE) {
                    // The flag is remembered here rather than kept in the session, so a shown card
                    // survives a toss and reappears when the screen returns to idle.
                    if (donationVisible.value) {
                        Card(modifier = Modifier.fillMaxWidth()) {
                            Column(modifier = Modifier.padding(16.dp)) {
                                Text("喜欢这个小工具？可以支持一下开发者。")
                                TextButton(onClick = { supportOpen = true }) { Text("支持开发者") }
                            }
                        }
                    }
                    // Shows number exactly as given, separators included. The tests display a
                    // picked "(010) 1234-5678" as it is, while the dialled number has digits only.
                    OutlinedTextField(
                        value = number,
                        onValueChange = onNumberChange,
                        label = { Text("电话号码") },
                        singleLine = true,
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
                        modifier = Modifier.fillMaxWidth(),
                    )
                    if (contactName.isNotBlank()) Text("联系人：$contactName")
                    OutlinedButton(onClick = onPickContact) { Text("从通讯录选择") }
                    Text("猜硬币的哪一面？")
                    Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                        // One chip per Face constant. A click only reports the face through
                        // onFaceChange; the highlighted chip moves when the caller passes the new
                        // face back in.
                        Face.entries.forEach {
                            FilterChip(selected = it == face, onClick = { onFaceChange(it) }, label = { Text(it.label) })
                        }
                    }
                    // The button checks nothing itself. An invalid number or a refused permission
                    // comes back as notice, shown just below in the error colour.
                    Button(onClick = onCall) { Text("抛硬币") }
                    if (notice.isNotBlank()) Text(notice, color = MaterialTheme.colorScheme.error)
                    // This is how a result with no release, such as the text UpdaterTest waits
                    // for, reaches the screen without a dialog.
                    if (updates.message.isNotBlank() && !updates.visible) {
                        Text(
                            updates.message,
                            style = MaterialTheme.typography.bodySmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                    }
                } else {
                    // The result is known once the toss has finished, which sets the deadline.
                    val result = current.result.takeIf { current.deadline > 0 }
                    // While result is null the plain coin spins. The graphicsLayer block reads
                    // turn.value at the layer stage, so each frame of the spin needs no
                    // recomposition.
                    if (result == null) {
                        Image(
                            painterResource(R.drawable.ic_coin),
                            contentDescription = "硬币",
                            modifier = Modifier.size(120.dp).graphicsLayer { rotationY = turn.value },
                        )
                    } else {
                        Image(
                            painterResource(if (result == Face.HEADS) R.drawable.cat_coin_heads else R.drawable.cat_coin_tails),
                            contentDescription = result.label,
                            modifier = Modifier.size(120.dp),
                        )
                        Text("结果：${result.label}（你猜${current.chosen.label}）")
                    }
                    // Phases not listed here, ERROR among them, show the session's own message;
                    // only ERROR is drawn in the error colour.
                    when (phase) {
                        Phase.TOSSING -> Text("硬币翻转中…")
                        Phase.COUNTDOWN -> {
                            // Rounds the remaining milliseconds up. With deadline 6000: now 1001
                            // gives 5998 / 1000 = 5, now 5001 gives 1, now 6000 gives 0, and now
                            // 8000 gives -1, which is clamped to 0.
                            val seconds = ((current.deadline - now + 999) / 1000).coerceAtLeast(0)
                            Text("猜中了！$seconds 秒后拨打 ${current.number}", style = MaterialTheme.typography.titleMedium)
                        }
                        Phase.MISMATCH -> Text("没猜中，没有拨出电话。")
                        Phase.CALLING -> Text("正在拨打 ${current.number}…")
                        else -> Text(
                            current.message,
                            color = if (phase == Phase.ERROR) MaterialTheme.colorScheme.error else Color.Unspecified,
                        )
                    }
                    // Cancel is offered only while something is pending. Every finished outcome
                    // offers reset instead, after which the tests start a new toss from the idle
                    // screen.
                    if (phase == Phase.TOSSING || phase == Phase.COUNTDOWN) {
                        OutlinedButton(onClick = session::cancelPending) { Text("取消") }
                    } else {
                        Button(onClick = session::reset) { Text("重新开始") }
                    }
                }
            }
        }
        UpdateDialog(updates)
        if (supportOpen) {
            // The app label and package name are read from the running context; the support test
            // expects the package name to come back as the source of the page it opens.
            SupportDialog(
                appName = context.applicationInfo.loadLabel(context.packageManager).toString(),
                source = context.packageName,
                onDismiss = { supportOpen = false },
            )
        }
    }
}
