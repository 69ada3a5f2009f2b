/*
 * Defines seven fixed states that a Phase value can take.
 */
package com.branoza.coincall

/**
 * Reordering entries changes their ordinals and compareTo results.
 */
enum class Phase { IDLE, TOSSING, COUNTDOWN, MISMATCH, CANCELLED, CALLING, ERROR }
