/*
 * Runs the updater against a local HTTP server started before each test from a 300,000-byte temp
 * file, with the updates.base system property pointing the app at a folder on that server. The
 * server serves only under bilian, so pointing at none exercises the path with no release. Two
 * tests launch MainActivity and follow the dialog through download, a detour to the
 * unknown-sources settings and the installer intent; the last one calls check, download and
 * validate directly.
 */
package com.branoza.updates

import android.content.Intent
import android.provider.Settings
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import com.branoza.coincall.MainActivity
import com.sun.net.httpserver.HttpServer
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class UpdaterTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    private val context = RuntimeEnvironment.getApplication()
    /**
     * The bytes count 0 to 255 over and over, so any change in content or order changes the hash.
     */
    private val apk = File.createTempFile("coincall", ".apk").apply { writeBytes(ByteArray(300_000) { it.toByte() }) }
    private lateinit var server: HttpServer

    @Before
    fun serve() {
        // Port 0 takes a free port. versionCode 2 is what the first test expects to be offered as
        // newer.
        server = UpdateServer.start(0, apk.toPath(), 2, "2.0", "修复问题")
    }

    @After
    fun stop() {
        server.stop(0)
        // The property is global, so it is cleared to keep it from reaching later tests.
        System.clearProperty("updates.base")
    }

    /**
     * The trailing slash matters, because the release's relative file name is resolved against
     * this base.
     */
    private fun pointAt(folder: String) =
        System.setProperty("updates.base", "http://127.0.0.1:${server.address.port}/updates/$folder/")

    private fun waitFor(text: String) =
        rule.waitUntil(10_000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun newerReleaseOpensDialogThatDownloadsAndInstalls() {
        pointAt("bilian")
        ActivityScenario.launch(MainActivity::class.java)
        waitFor("发现新版本 2.0")
        rule.onNodeWithText("下载更新").performClick()
        waitFor("下载完成，可以安装了")

        val app = shadowOf(context)
        rule.onNodeWithText("安装").performClick()
        rule.waitUntil { app.peekNextStartedActivity() != null }
        val settings = app.nextStartedActivity
        // Until installs from this app are allowed, the install button opens this app's settings
        // page instead.
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.action)
        assertEquals("package:com.branoza.coincall", settings.data.toString())

        shadowOf(context.packageManager).setCanRequestPackageInstalls(true)
        rule.onNodeWithText("安装").performClick()
        rule.waitUntil { app.peekNextStartedActivity() != null }
        val installer = app.nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, installer.action)
        assertEquals("application/vnd.android.package-archive", installer.type)
        assertEquals("content://com.branoza.coincall.updates/updates/update.apk", installer.data.toString())
        // Only the read-grant bit is compared; any other flags may also be set.
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, installer.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION)
    }

    @Test
    fun noReleaseOpensNoDialog() {
        pointAt("none")
        ActivityScenario.launch(MainActivity::class.java)
        waitFor("暂未发布更新版本")
        rule.onNodeWithText("发现新版本", substring = true).assertDoesNotExist()
    }

    @Test
    fun downloadReachesHundredPercentAndWrongSizeOrHashFails() = runBlocking {
        pointAt("bilian")
        val updater = AppUpdater(context)
        val release = updater.check()!!
        val progress = mutableListOf<Int>()
        val file = updater.download(release) { progress += it }
        assertEquals(100, progress.last())
        assertArrayEquals(apk.readBytes(), file.readBytes())

        // Returns the failure's message, or null if the block succeeds.
        suspend fun failure(block: suspend () -> Unit) = runCatching { block() }.exceptionOrNull()?.message
        // One byte too many must fail on size before the hash is checked; the second check keeps
        // the size right and changes only the hash.
        assertEquals("安装包大小不符，请重新下载", failure { updater.validate(file, release.copy(size = release.size + 1)) })
        assertEquals("安装包校验失败，请重新下载", failure { updater.validate(file, release.copy(sha256 = "0".repeat(64))) })
        // download checks the size itself and fails without a separate validate.
        assertEquals("安装包大小不符，请重新下载", failure { updater.download(release.copy(size = release.size - 1)) {} })
    }
}
