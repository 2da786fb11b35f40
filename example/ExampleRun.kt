/*
 * Drives ExampleHostActivity end to end under Robolectric and saves what it draws. The order of
 * steps matters. The log is routed to stdout first, and the server is started and the pool URL set
 * before the activity exists, because onCreate reads that URL. The run waits for the slots to
 * become clickable before reading their texts. Only after the button press does it look for the
 * dialog, whose window is separate from the activity's and is saved on its own.
 */
package com.welralor.ads.example

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.welralor.ads.stubs.PoolServer
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog

/**
 * Runs the example host under Robolectric against the pool server stand-in serving stubs/pool
 * (unless -Dwelralor.poolUrl names another pool), prints the ad texts that its screen and its
 * full-screen ad show, with the library's debug trace, and writes target/example-screen.png and
 * target/example-dialog.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h780dp")
class ExampleRun {

    /**
     * An empty rule does not launch an activity itself; it attaches to the one the test builds
     * with Robolectric.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun run() {
        ShadowLog.stream = System.out
        // use closes the server when the block ends, even when a wait times out and throws.
        PoolServer(File("stubs/pool")).use { server ->
            if (System.getProperty(POOL_URL_PROPERTY) == null) {
                // A value given on the command line wins; otherwise the host is pointed at this
                // server's pool.json.
                System.setProperty(POOL_URL_PROPERTY, server.url + "pool.json")
            }
            // setup() runs create, start and resume, so init and setContent have both happened
            // when it returns.
            val activity = Robolectric.buildActivity(ExampleHostActivity::class.java).setup().get()
            // Both slots render (and so become clickable beside the button) once their creatives
            // are on disk.
            compose.waitUntil(30_000) { compose.onAllNodes(hasClickAction()).fetchSemanticsNodes().size >= 3 }
            // The unmerged tree keeps each Text as its own child node, which texts() then walks.
            for (slot in listOf("home-banner", "home-card")) {
                println("$slot: " + compose.onNodeWithTag(slot, useUnmergedTree = true).fetchSemanticsNode().texts())
            }
            save(activity.window.decorView, "example-screen.png")

            compose.onNodeWithText("Finish the level").performClick()
            // The full-screen ad is a dialog, so the test waits for a dialog node rather than for
            // a tag.
            compose.waitUntil(30_000) { compose.onAllNodes(isDialog()).fetchSemanticsNodes().isNotEmpty() }
            println("level-complete: " + compose.onNode(isDialog(), useUnmergedTree = true).fetchSemanticsNode().texts())
            // The dialog has its own window, which the decorView snapshot of the activity does not
            // contain.
            save(ShadowDialog.getLatestDialog().window!!.decorView, "example-dialog.png")
        }
    }

    /**
     * Takes this node's own Text values, then recurses depth first, so a slot with a headline
     * child and a CTA child yields [headline, cta] in tree order.
     */
    private fun SemanticsNode.texts(): List<String> =
        config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } + children.flatMap { it.texts() }

    private fun save(view: View, name: String) {
        // The view must already be laid out, since a zero width or height makes createBitmap
        // throw.
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        // FileOutputStream does not create directories, so target/ must exist; PNG is lossless, so
        // the quality of 100 has no effect.
        File("target", name).outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("wrote target/$name")
    }
}
