/*
 * Integration tests that run WelralorAds.init against a local PoolServer serving stubs/pool. They
 * check each job it drives: publishing and refreshing the pool, downloading creatives, drawing
 * slots and full-screen ads, playing video, opening ads, finding apps and logging. A test first
 * installs packages to make some ads ineligible. It then calls start to wait for a number of new
 * downloads, counted by creativeArrivals, and may call show to compose content in a fresh
 * ComponentActivity. stop tears both the activity and the server down after each test.
 */
package com.welralor.ads

import android.app.Application
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageInfo
import android.content.pm.ResolveInfo
import android.media.MediaPlayer
import android.view.SurfaceView
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertHeightIsEqualTo
import androidx.compose.ui.test.assertWidthIsEqualTo
import androidx.compose.ui.test.getUnclippedBoundsInRoot
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.unit.dp
import androidx.core.view.allViews
import com.welralor.ads.stubs.PoolServer
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLog

/** Each job through WelralorAds.init against the pool server stand-in serving stubs/pool. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class JobsTest {

    @get:Rule
    val compose = createEmptyComposeRule()

    private val app: Application = RuntimeEnvironment.getApplication()
    /**
     * JUnit makes a new instance for each test, so each test gets its own server, which stop
     * closes.
     */
    private val server = PoolServer(File("stubs/pool"))
    private val poolUrl = server.url + "pool.json"

    /**
     * Stays null unless show runs, so stop only tears down an activity that the test created.
     */
    private var activity: ActivityController<ComponentActivity>? = null

    @After
    fun stop() {
        // Walking the activity through pause, stop and destroy disposes its composition before the
        // server closes.
        activity?.pause()?.stop()?.destroy()
        server.close()
    }

    /**
     * An installed package makes the ads that promote it ineligible, which changes how many
     * creatives start must wait for.
     */
    private fun install(vararg packages: String) =
        packages.forEach { shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = it }) }

    /**
     * Asks the SDK's media store for a local file of that served path; this is false while media
     * is still null before init.
     */
    private fun onDisk(name: String) = WelralorAds.media?.fileFor(server.url + name) != null

    /** Starts the SDK and waits until its first sync has downloaded [creatives] new files. */
    private fun start(creatives: Int) {
        // Counts from the current value, because the SDK object and its counter carry over from
        // earlier tests.
        val before = WelralorAds.creativeArrivals.value
        WelralorAds.init(app, poolUrl)
        // Waits for at least, not exactly, that many downloads, and fails after 10 s.
        compose.waitUntil(10_000) { WelralorAds.creativeArrivals.value - before >= creatives }
    }

    private fun show(content: @Composable () -> Unit) {
        // setup() resumes the activity before its content is set, so composition starts at once.
        activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().also { it.get().setContent(content = content) }
    }

    @Test
    fun `init publishes the stored pool at once, fetches it in the background and syncs on each foreground`() {
        // Robolectric keeps the SDK object from test to test but gives each test a new Application.
        WelralorAds::class.java.getDeclaredField("watching").apply { isAccessible = true }.setBoolean(WelralorAds, false)
        // With nothing installed, city.png joins the two creatives that the next test downloads,
        // making three.
        start(creatives = 3)
        assertEquals(listOf("spring-sale", "city-builder", "puzzle-quest", "winter-sale"), WelralorAds.pool.value!!.ads.map { it.id })

        val spring = WelralorAds.media!!.fileFor(server.url + "spring.png")!!
        spring.delete()
        // A newly started activity brings the app to the foreground, which triggers a sync that
        // downloads the deleted file again.
        Robolectric.buildActivity(ComponentActivity::class.java).setup()
        compose.waitUntil(10_000) { spring.exists() }

        server.close()
        // With the server closed, init can only publish the stored pool, and it does so before
        // returning.
        WelralorAds.init(app, poolUrl)
        assertEquals(4, WelralorAds.pool.value?.ads?.size)
    }

    @Test
    fun `sync downloads the creatives of live ads whose app is absent, and clips once a full-screen format was drawn`() {
        install("com.example.citybuilder")
        // The city builder's ad is skipped, leaving spring.png and the puzzle poster.
        start(creatives = 2)
        assertTrue(onDisk("spring.png") && onDisk("puzzle-poster.png"))
        // The clip is held back because, so far, only the poster is needed.
        assertFalse(onDisk("city.png") || onDisk("winter.png") || onDisk("puzzle.mp4"))

        // noteFormat alone makes the clip wanted and starts its download, with no foreground
        // needed.
        WelralorAds.noteFormat(AdFormat.FULLSCREEN)
        compose.waitUntil(10_000) { onDisk("puzzle.mp4") }
        WelralorAds.init(app, poolUrl)
        // The format noted above is read back after init, so noteFormat has stored it.
        assertEquals(setOf(AdFormat.FULLSCREEN), WelralorAds.seenFormats)
    }

    @Test
    fun `a slot shows its ad as a strip or a card by size, short texts where the long ones overflow, and opens it on a tap`() {
        install("com.example.citybuilder")
        start(creatives = 2)
        show {
            Column {
                WelralorAdSlot("home", Modifier.testTag("adaptive"))
                WelralorAdSlot("home", Modifier.testTag("banner"), WelralorAdSize.Banner)
                WelralorAdSlot("home", Modifier.testTag("card"), WelralorAdSize.MediumRectangle)
            }
        }
        // 70.5 dp is 15% of a 470 dp tall screen, which is above the 50 dp floor, so the adaptive
        // strip has room for the long body.
        compose.onNodeWithTag("adaptive").assertHeightIsEqualTo(70.5.dp)
            .assert(hasText("Spring sale")).assert(hasText("40% off yearly plans")).assert(hasText("Shop now"))
        // At 320 dp the strip cannot fit the long body, so the body drops out.
        compose.onNodeWithTag("banner").assertWidthIsEqualTo(320.dp).assert(hasText("Spring sale"))
            .assert(hasText("40% off yearly plans").not())
        compose.onNodeWithTag("card").assertHeightIsEqualTo(250.dp).assert(hasText("40% off yearly plans"))
        // Uses the unmerged tree, where each text in the card has its own node and bounds.
        fun top(text: String) = compose.onNode(hasText(text) and hasAnyAncestor(hasTestTag("card")), useUnmergedTree = true)
            .getUnclippedBoundsInRoot().top
        // A larger top means lower on screen: the card puts the CTA below the body.
        assertTrue(top("Shop now") > top("40% off yearly plans"))

        compose.onNodeWithTag("card").performClick()
        // The tap starts the ad's URL unchanged, since a non-Play link gets no referrer.
        assertEquals("https://shop.example.com/spring", shadowOf(app).nextStartedActivity.dataString)
    }

    @Test
    fun `a full-screen ad shows its texts, a mute toggle for a video and a close button that dismisses it`() {
        install("com.example.citybuilder")
        start(creatives = 2)
        var dismissed = 0
        // With the city builder installed, the full-screen placement gets puzzle-quest, whose
        // creative is a video, so a mute toggle appears.
        show { WelralorFullScreenAd("level-complete", show = true) { dismissed++ } }
        compose.onNodeWithText("Puzzle Quest").assertExists()
        compose.onNodeWithText("Play free").assertExists()
        // Muting is shared SDK state that outlives a test, so the test reads it first and toggles
        // twice to end where it started.
        val muted = WelralorAds.muted.value
        compose.onNodeWithText(if (muted) "🔇" else "🔊").performClick()
        compose.onNodeWithText(if (muted) "🔊" else "🔇").performClick()
        compose.onNodeWithText("✕").performClick()
        // Counting the calls checks that the close button dismisses exactly once.
        assertEquals(1, dismissed)
    }

    @Test
    fun `a full-screen ad with no eligible ad dismisses itself at once`() {
        install("com.example.citybuilder", "com.example.puzzle")
        // With both apps installed, no full-screen ad is eligible, and only one creative
        // downloads.
        start(creatives = 1)
        var dismissed = false
        show { WelralorFullScreenAd("level-complete", show = true) { dismissed = true } }
        compose.waitForIdle()
        assertTrue(dismissed)
        // No dialog is ever composed when there is no ad to show.
        compose.onAllNodes(isDialog()).assertCountEquals(0)
    }

    @Test
    fun `a creative draws from its local copy, a video's poster standing in while the clip is missing, and a video's view follows its file`() {
        // Nothing is installed, so both puzzle-quest's poster and spring-sale's image are on disk.
        start(creatives = 3)
        val ads = WelralorAds.pool.value!!.ads.associateBy { it.id }
        val drawn = mutableMapOf<String, Boolean>()
        // Holding the file in state makes VideoCreative recompose when it changes.
        var clip by mutableStateOf(File("stubs/pool/puzzle.mp4"))
        show {
            for (id in listOf("spring-sale", "puzzle-quest", "winter-sale")) {
                // CreativeContent reports whether it drew anything; winter-sale's creative was
                // never downloaded, so it draws nothing.
                drawn[id] = CreativeContent(ads.getValue(id), Modifier.size(40.dp), ContentScale.Fit)
            }
            VideoCreative(clip, muted = true, Modifier.size(40.dp))
        }
        compose.waitForIdle()
        // puzzle-quest draws from its poster, because its clip was never fetched.
        assertEquals(mapOf("spring-sale" to true, "puzzle-quest" to true, "winter-sale" to false), drawn)

        fun surface() = activity!!.get().window.decorView.allViews.filterIsInstance<SurfaceView>().single()
        val first = surface()
        // After the file changes, the old SurfaceView's tag is cleared and a new view holds a
        // MediaPlayer, so the player follows the file.
        clip = File("stubs/pool/spring.png")
        compose.waitForIdle()
        assertNull(first.tag)
        assertTrue(surface().tag is MediaPlayer)
    }

    @Test
    fun `openAd opens a Play link with the install referrer in a new task, and refuses an unsafe link`() {
        val url = "https://play.google.com/store/apps/details?id=com.example.puzzle"
        // Only the id, the URL and the placement feed into the referrer; the creative and the
        // texts play no part in opening.
        val ad = Ad("puzzle-quest", setOf(AdFormat.SLOT), "c.png", headline = "h", body = null, cta = "Play", url = url)
        // The placement "Level Complete!" is cleaned to level-complete, and the host package is
        // this test app's own package.
        WelralorAds.openAd(app, ad, "Level Complete!")
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        // NEW_TASK is needed because openAd starts an activity from an Application context.
        assertTrue(intent.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
        assertTrue(
            intent.data!!.getQueryParameter("referrer")!!
                .endsWith("&utm_medium=com.welralor.ads&utm_campaign=puzzle-quest&utm_content=level-complete"),
        )

        WelralorAds.openAd(app, ad.copy(url = "javascript:alert(1)"), "home")
        // A refused scheme starts no activity at all.
        assertNull(shadowOf(app).nextStartedActivity)
    }

    @Test
    fun `the manifest declares Beacon for the discovery intent, and installedAmong finds apps by package or by it`() {
        val pm = app.packageManager
        // DISCOVER_ACTION finds the activities of apps carrying the SDK; here only this app's
        // Beacon answers it.
        val found = pm.queryIntentActivities(Intent(DISCOVER_ACTION), 0).map { it.activityInfo.name }
        assertEquals(listOf(Beacon::class.java.name), found)
        // Beacon finishes in onCreate, so answering discovery shows no screen.
        assertTrue(Robolectric.buildActivity(Beacon::class.java).create().get().isFinishing)

        install("com.example.citybuilder")
        // An app carrying the SDK that the package manager does not show by its package.
        val carrier = ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "com.example.carrier" } }
        @Suppress("DEPRECATION") // Its successor, addActivityIfNotPresent, shows the package too.
        shadowOf(pm).addResolveInfoForIntent(Intent(DISCOVER_ACTION), carrier)
        // The city builder is found by its package and the carrier by the discovery intent, while
        // the absent app matches neither.
        assertEquals(
            setOf("com.example.citybuilder", "com.example.carrier"),
            installedAmong(app, setOf("com.example.citybuilder", "com.example.carrier", "com.example.absent")),
        )
    }

    @Test
    fun `debug logging traces init and sync under WelralorAds, and is off by default`() {
        // debug = true turns on the shared debugLogging flag that every log call checks.
        WelralorAds.init(app, poolUrl, debug = true)
        fun logged(start: String) = ShadowLog.getLogsForTag(LOG_TAG).any { it.msg.startsWith(start) }
        // The creatives line comes from the sync, so waiting for it ensures the earlier lines were
        // logged too.
        compose.waitUntil(10_000) { logged("creatives:") }
        assertTrue(logged("init:") && logged("pool refreshed"))

        // init without debug turns the shared flag back off for the rest of the run.
        WelralorAds.init(app, poolUrl)
        ShadowLog.clear()
        WelralorAds.openAd(app, Ad("a", emptySet(), "c.png", headline = "h", body = null, cta = "c", url = "file:///x"), "home")
        WelralorAds.noteFormat(AdFormat.SLOT)
        // Neither a refused open nor noteFormat logs anything while debug is off.
        assertEquals(emptyList<Any>(), ShadowLog.getLogsForTag(LOG_TAG))
    }
}
