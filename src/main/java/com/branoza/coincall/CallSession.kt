/*
 * Runs one coin-flip call as a state machine published through a read-only StateFlow: start draws
 * a face and enters TOSSING, finishToss picks COUNTDOWN or MISMATCH and sets a deadline five
 * seconds on, and takeDueCall releases the number once that deadline passes. Each transition is
 * synchronized on the session.
 */
package com.branoza.coincall

import java.security.SecureRandom
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class CallSession(
    private val draw: () -> Face = { if (SecureRandom().nextBoolean()) Face.HEADS else Face.TAILS }
) {
    private val mutable = MutableStateFlow(CallState())
    val state: StateFlow<CallState> = mutable.asStateFlow()

    @Synchronized
    fun start(raw: String, chosen: Face): Boolean {
        // A toss or countdown that is still running blocks a new start.
        if (mutable.value.phase == Phase.TOSSING || mutable.value.phase == Phase.COUNTDOWN) return false
        val number = normalizeNumber(raw) ?: return false
        mutable.value = CallState(phase = Phase.TOSSING, number = number, chosen = chosen, result = draw())
        return true
    }

    @Synchronized
    fun finishToss(now: Long) {
        val value = mutable.value
        if (value.phase != Phase.TOSSING) return
        // Example: finishToss(10_000) with matching faces gives COUNTDOWN and a deadline of
        // 15_000.
        mutable.value = value.copy(
            phase = if (value.result == value.chosen) Phase.COUNTDOWN else Phase.MISMATCH,
            deadline = now + 5_000
        )
    }

    @Synchronized
    fun takeDueCall(now: Long): String? {
        val value = mutable.value
        if (value.phase != Phase.COUNTDOWN || now < value.deadline) return null
        // Switching to CALLING before returning means the number is handed out only once.
        mutable.value = value.copy(phase = Phase.CALLING)
        return value.number
    }

    @Synchronized
    fun cancelPending() {
        if (mutable.value.phase in setOf(Phase.TOSSING, Phase.COUNTDOWN)) {
            mutable.value = mutable.value.copy(phase = Phase.CANCELLED, message = "已取消，没有拨出电话")
        }
    }

    @Synchronized
    fun reset() { mutable.value = CallState() }

    @Synchronized
    fun fail(message: String) { mutable.value = mutable.value.copy(phase = Phase.ERROR, message = message) }
}

fun normalizeNumber(raw: String): String? {
    // Example: " (010) 1234-5678" becomes 01012345678, which has eleven digits and passes.
    val number = raw.trim().replace(Regex("[\\s()（）-]"), "")
    return number.takeIf { it.matches(Regex("\\+?[0-9]{7,15}")) }
}
