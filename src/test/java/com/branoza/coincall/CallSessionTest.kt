/*
 * Checks CallSession with a fixed coin. A match moves to COUNTDOWN with a deadline 5000 ms after
 * the toss ends and hands out the normalized number exactly once. A mismatch never hands one out.
 * normalizeNumber strips separators and a leading plus sign's spaces, but refuses input that is
 * too short or contains letters.
 */
package com.branoza.coincall

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class CallSessionTest {
    @Test
    fun matchCountsDownAndHandsTheNumberOutOnceAtTheDeadline() {
        val session = CallSession { Face.HEADS }
        assertTrue(session.start("(010) 1234-5678", Face.HEADS))
        // A second start is refused while a toss is pending, and again during the countdown.
        assertFalse(session.start("13800138000", Face.TAILS))
        session.finishToss(1_000)
        assertEquals(Phase.COUNTDOWN, session.state.value.phase)
        assertEquals(6_000, session.state.value.deadline)
        assertFalse(session.start("13800138000", Face.TAILS))
        // One millisecond before the deadline still gives nothing.
        assertNull(session.takeDueCall(5_999))
        assertEquals("01012345678", session.takeDueCall(6_000))
        assertNull(session.takeDueCall(7_000))
        assertEquals(Phase.CALLING, session.state.value.phase)
    }

    @Test
    fun mismatchEndsWithoutACall() {
        val session = CallSession { Face.TAILS }
        session.start("13800138000", Face.HEADS)
        session.finishToss(1_000)
        assertEquals(Phase.MISMATCH, session.state.value.phase)
        assertNull(session.takeDueCall(10_000))
    }

    @Test
    fun normalizeNumberAcceptsSeparatorsAndRefusesShortOrLetters() {
        assertEquals("01012345678", normalizeNumber("(010) 1234-5678"))
        assertEquals("+8613800138000", normalizeNumber(" +86 138 0013 8000 "))
        // Six digits is refused; the screen's notice asks for 7 to 15.
        assertNull(normalizeNumber("123456"))
        assertNull(normalizeNumber("1380013800a"))
    }
}
