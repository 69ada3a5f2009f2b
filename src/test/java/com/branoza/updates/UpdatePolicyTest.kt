/*
 * Checks UpdatePolicy's two rules. shouldCheck is true with no record and false after one hour,
 * but true again after six hours or when the stored time lies in the future. validateUrl resolves
 * a release url against the base and refuses any result outside that folder.
 */
package com.branoza.updates

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class UpdatePolicyTest {
    private val hour = 60 * 60 * 1000L
    private val now = 1_000 * hour

    @Test
    fun shouldCheckWithoutRecordAfterIntervalOrWhenClockWentBack() {
        assertTrue(UpdatePolicy.shouldCheck(now, 0))
        assertFalse(UpdatePolicy.shouldCheck(now, now - hour))
        assertTrue(UpdatePolicy.shouldCheck(now, now - 6 * hour))
        // A stored time one hour ahead of now, as after the clock is set back, must not block
        // checks.
        assertTrue(UpdatePolicy.shouldCheck(now, now + hour))
    }

    @Test
    fun validateUrlKeepsToTheBase() {
        val base = "https://studio.example/updates/bilian/"
        assertEquals("https://studio.example/updates/bilian/a.apk", UpdatePolicy.validateUrl(base, "a.apk", false))
        assertEquals(
            "http://127.0.0.1:8099/updates/bilian/a.apk",
            UpdatePolicy.validateUrl("http://127.0.0.1:8099/updates/bilian/", "a.apk", true),
        )
        listOf(
            base to "https://other.example/updates/bilian/a.apk",
            "http://127.0.0.1:8099/updates/bilian/" to "a.apk",
            base to "/updates/bilian2/a.apk",
            base to "%2e%2e/kaikou/a.apk",
        ).forEach { (from, url) ->
            assertThrows(url, IllegalArgumentException::class.java) { UpdatePolicy.validateUrl(from, url, false) }
        }
    }
}
