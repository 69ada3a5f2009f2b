/*
 * Starts MainActivity under Robolectric with native graphics, draws its window into a bitmap and
 * writes that bitmap out as a PNG. The wait loop pairs a real sleep with a main-looper advance
 * because background work needs wall time to finish, and its posted results then need the looper
 * to run.
 */
package com.branoza.coincall

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.os.Looper
import java.io.File
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog

/**
 * The app's start here, where Robolectric is its host: `mvn -q test -Dtest=Launch` runs the real
 * MainActivity and saves its window, with any dialog on top, as target/coincall.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Launch {
    @Test
    fun launch() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Lets the screen settle, and the update check come back.
        repeat(40) {
            Thread.sleep(100)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        }
        val root = activity.window.decorView
        // The decor view has a size only because setup() has already laid it out.
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        root.draw(canvas)
        // A shown dialog has its own window, outside the activity's decor view, so it is drawn by
        // hand. A 0x66 alpha (about 40%) black wash goes on first, then the dialog is centred; for
        // example, a 900 px dialog on a 1080 px window is shifted 90 px right.
        ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.window?.decorView?.let {
            canvas.drawColor(Color.argb(0x66, 0, 0, 0))
            canvas.translate((root.width - it.width) / 2f, (root.height - it.height) / 2f)
            it.draw(canvas)
        }
        val file = File("target/coincall.png")
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println(file.absolutePath)
    }
}
