/*
 * Shows or hides a donation panel by a horizontal swipe while the session is idle. Each gesture
 * starts its drag total at zero, adds every horizontal movement, and compares the net total with
 * the threshold on release.
 */
package com.branoza.coincall

import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

class DonationDragHandler(
    private val state: State<CallState>,
    private val swipeThreshold: Float,
    private val donationVisible: MutableState<Boolean>
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        if (state.value.phase != Phase.IDLE) return
        var drag = 0f
        detectHorizontalDragGestures(
            onDragStart = { drag = 0f },
            onDragEnd = {
                when {
                    // Example: with a threshold of 100, a net drag of 150 shows the panel, -150
                    // hides it, and 50 leaves it as it is.
                    drag > swipeThreshold -> donationVisible.value = true
                    drag < -swipeThreshold -> donationVisible.value = false
                }
            },
            onDragCancel = { drag = 0f },
            onHorizontalDrag = { change, amount ->
                change.consume()
                drag += amount
            }
        )
    }
}
