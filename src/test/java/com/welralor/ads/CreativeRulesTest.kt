/*
 * Tests the pure rules that choose which creative file an ad draws and when a video clip is worth
 * downloading. It also tests FormatsSeen, the file that keeps which formats have been drawn. The
 * shared ad is a video with an upper-case .MP4 path, a query and a poster, so each rule can be
 * checked against both its clip and its poster.
 */
package com.welralor.ads

import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

/** Which creative file an ad draws and which clips are fetched. */
class CreativeRulesTest {

    @get:Rule
    val temp = TemporaryFolder()

    private val video = Ad(
        "v", setOf(AdFormat.SLOT), "https://cdn.example.com/v.MP4?t=1", posterUrl = "https://cdn.example.com/v.png",
        headline = "V", body = null, cta = "Go", url = "https://example.com",
    )

    @Test
    fun `creativeKind tells a video by its mp4 path, ignoring the query and case`() {
        assertEquals(CreativeKind.VIDEO, creativeKind(video.creativeUrl))
        assertEquals(CreativeKind.IMAGE, creativeKind("https://cdn.example.com/v.mp4.png"))
        assertEquals(CreativeKind.IMAGE, creativeKind("https://cdn.example.com/v.png?f=.mp4"))
    }

    @Test
    fun `drawableSource falls back from a missing clip to the poster, and an image to nothing`() {
        // The lambda says which URLs are on disk; when the clip is there, the clip wins over the
        // poster.
        assertEquals(video.creativeUrl, drawableSource(video) { true })
        assertEquals(video.posterUrl, drawableSource(video) { it == video.posterUrl })
        // A video with neither a poster nor a clip on disk draws nothing.
        assertNull(drawableSource(video.copy(posterUrl = null)) { false })
        val image = video.copy(creativeUrl = "https://cdn.example.com/i.png")
        // An image ad never falls back to a poster, even one that is on disk.
        assertNull(drawableSource(image) { it == video.posterUrl })
    }

    @Test
    fun `a clip is wanted once a full-screen or rewarded format was drawn, or when there is no poster`() {
        // A slot alone needs only the poster, so the clip is not fetched.
        assertFalse(wantsClip(video, setOf(AdFormat.SLOT)))
        assertTrue(wantsClip(video, setOf(AdFormat.SLOT, AdFormat.REWARDED)))
        assertTrue(wantsClip(video, setOf(AdFormat.FULLSCREEN)))
        // With no poster there is nothing else to draw, so the clip is wanted before any format
        // has been drawn.
        assertTrue(wantsClip(video.copy(posterUrl = null), emptySet()))
    }

    @Test
    fun `FormatsSeen keeps the formats drawn, reading nothing from a missing file and skipping unknown lines`() {
        val file = File(temp.root, "seen/formats")
        val seen = FormatsSeen(file)
        // A file that does not exist yet reads as an empty set, not as an error.
        assertEquals(emptySet<AdFormat>(), seen.read())
        seen.write(setOf(AdFormat.SLOT, AdFormat.REWARDED))
        // A new instance reads what the first one wrote, so the set lives in the file. write also
        // creates the missing seen/ directory.
        assertEquals(setOf(AdFormat.SLOT, AdFormat.REWARDED), FormatsSeen(file).read())
        // A line naming no known format is skipped instead of failing the whole read.
        file.appendText("\ninterstitial")
        assertEquals(setOf(AdFormat.SLOT, AdFormat.REWARDED), FormatsSeen(file).read())
    }
}
