/*
 * Immutable snapshot of a session; the defaults are the idle state that reset restores.
 */
package com.branoza.coincall

data class CallState(
    val phase: Phase = Phase.IDLE,
    val number: String = "",
    val chosen: Face = Face.HEADS,
    val result: Face? = null,
    val deadline: Long = 0,
    val message: String = ""
)
