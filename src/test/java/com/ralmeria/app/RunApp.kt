/*
 * Starts the app as a user would and records its first screen, printing and drawing it without
 * asserting anything.
 */
package com.ralmeria.app

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import java.io.File
import org.junit.Test
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The app's start under Robolectric (`mvn -B test -Dtest=RunApp`): both stand-ins on loopback, the
 * real MainActivity, the texts on screen printed and the screen drawn to target/run/screen.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class RunApp : AppTest() {
    @Test
    fun start() {
        waitForText("Continue as guest")
        rule.waitForIdle()
        // Text holds a list of strings for each node, so the nodes are flattened into one list.
        val texts = rule.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text)).fetchSemanticsNodes()
            .flatMap { it.config[SemanticsProperties.Text] }.map { it.text }
        println("Screen texts: " + texts.joinToString(" | "))
        val view = rule.activity.window.decorView
        // In native graphics mode the view really draws, so a bitmap at the decor view's size
        // captures what the screen shows.
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        rule.runOnUiThread { view.draw(Canvas(bitmap)) }
        val out = File("target/run/screen.png").apply { parentFile!!.mkdirs() }
        // PNG is lossless, so the quality of 100 has no effect.
        out.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screen drawn to ${out.absolutePath}")
    }
}
