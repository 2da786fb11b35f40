/*
 * Tests the pure pool rules. parsePool reads a pool document, resolving URLs, filtering ads and
 * clamping values. runsOn and endedBefore decide an ad's dates, and localDate gives today's day in
 * a zone. pickAd, chooseWeighted and planRewarded choose what to show. Dates and randomness are
 * passed in, so seeded Random values make each choice repeatable.
 */
package com.welralor.ads

import java.util.TimeZone
import kotlin.random.Random
import kotlinx.serialization.SerializationException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** Reading a pool document, and choosing an ad from it. */
class PoolRulesTest {

    /**
     * Relative creative and poster paths resolve against this URL, so ./img/a.png lands under v2/.
     */
    private val poolUrl = "https://ads.example.com/v2/pool.json"

    private fun ad(id: String, vararg formats: AdFormat, weight: Int = 1, url: String = "https://example.com/$id") =
        Ad(id, formats.toSet(), "$id.png", headline = id, body = null, cta = "Go", url = url, weight = weight)

    private fun play(pkg: String) = "https://play.google.com/store/apps/details?id=$pkg"

    @Test
    fun `parsePool resolves URLs, drops unusable ads, defaults and clamps reward and weight, and drops blank variants`() {
        // The unknown version and extra keys are ignored. Of the five ads, no-format keeps only
        // the unknown banner format and is dropped, and bad-date is dropped because its date is
        // not zero-padded.
        val pool = parsePool(
            """
            {"version": 3, "extra": true, "ads": [
              {"id": "a", "formats": ["slot", "banner", "slot"], "creative": "./img/a.png", "poster": " ",
               "headline": "A", "shortHeadline": "", "shortBody": "  ", "cta": "Go", "url": "https://a.example"},
              {"id": "b", "formats": ["rewarded"], "creative": "https://cdn.example.com/b.mp4", "poster": "b.png",
               "headline": "B", "shortHeadline": "Bee", "cta": "Go", "url": "u", "rewardSeconds": 0, "weight": 250,
               "startsOn": "2026-03-01", "endsOn": "2026-03-31"},
              {"id": "c", "formats": ["fullscreen"], "creative": "c.png", "headline": "C", "cta": "Go", "url": "u",
               "rewardSeconds": 12, "weight": 0},
              {"id": "no-format", "formats": ["banner"], "creative": "x.png", "headline": "X", "cta": "Go", "url": "u"},
              {"id": "bad-date", "formats": ["slot"], "creative": "x.png", "headline": "X", "cta": "Go", "url": "u",
               "endsOn": "2026-3-31"}
            ]}
            """,
            poolUrl,
        )
        // Only three ads survive, so destructuring takes all of them.
        val (a, b, c) = pool.ads
        assertEquals(listOf("a", "b", "c"), pool.ads.map { it.id })
        // banner is dropped and the repeated slot is merged.
        assertEquals(setOf(AdFormat.SLOT), a.formats)
        assertEquals("https://ads.example.com/v2/img/a.png", a.creativeUrl)
        assertEquals("https://cdn.example.com/b.mp4", b.creativeUrl)
        assertEquals("https://ads.example.com/v2/b.png", b.posterUrl)
        // A blank or empty poster, short headline or short body becomes null.
        assertEquals(listOf(null, null, null), listOf(a.posterUrl, a.shortHeadline, a.shortBody))
        assertEquals("Bee", b.shortHeadline)
        // rewardSeconds: a has none and defaults to 5, b's 0 is raised to 1, and c's 12 is kept.
        assertEquals(listOf(5, 1, 12), pool.ads.map { it.rewardSeconds })
        // weight: a defaults to 1, b's 250 is cut to 100, and c's 0 is raised to 1.
        assertEquals(listOf(1, 100, 1), pool.ads.map { it.weight })
        assertEquals("2026-03-31", b.endsOn)
        assertNull(c.startsOn)
    }

    @Test(expected = SerializationException::class)
    fun `parsePool throws on a body that is not JSON`() {
        // A gateway error page must throw, so a caller can keep the pool it already has.
        parsePool("<html>502 Bad Gateway</html>", poolUrl)
    }

    @Test
    fun `an ad runs from its first through its last day, and has ended only after the last`() {
        val march = ad("m").copy(startsOn = "2026-03-01", endsOn = "2026-03-31")
        // Both the first and the last day are inclusive.
        assertEquals(
            listOf(false, true, true, false),
            listOf("2026-02-28", "2026-03-01", "2026-03-31", "2026-04-01").map { march.runsOn(it) },
        )
        assertFalse(march.endedBefore("2026-03-31"))
        assertTrue(march.endedBefore("2026-04-01"))
        // An ad with no dates runs on any day and never ends.
        assertTrue(ad("open").runsOn("1999-01-01") && !ad("open").endedBefore("2999-01-01"))
    }

    @Test
    fun `localDate gives the calendar day in the given zone across its midnight`() {
        val lateInLondon = 1_772_407_800_000L // 2026-03-01T23:30:00Z
        // London is on UTC in early March, so 23:30 there is still 1 March, while Tokyo, nine
        // hours ahead, is already on the 2nd.
        assertEquals("2026-03-01", localDate(lateInLondon, TimeZone.getTimeZone("Europe/London")))
        assertEquals("2026-03-02", localDate(lateInLondon, TimeZone.getTimeZone("Asia/Tokyo")))
    }

    @Test
    fun `pickAd keeps ads of the format, running today, whose app is not installed`() {
        // Each ad but eligible breaks one rule: the wrong format, an end before the date, or a
        // promoted app that is installed.
        val pool = AdPool(
            listOf(
                ad("other-format", AdFormat.FULLSCREEN),
                ad("ended", AdFormat.SLOT).copy(endsOn = "2026-01-31"),
                ad("installed", AdFormat.SLOT, url = play("com.example.installed")),
                ad("eligible", AdFormat.SLOT, AdFormat.FULLSCREEN, url = play("com.example.new")),
            ),
        )
        val installed = setOf("com.example.installed")
        // Twenty seeds show that eligible is the only candidate, not a lucky draw.
        repeat(20) { seed ->
            assertEquals("eligible", pickAd(pool, AdFormat.SLOT, "2026-02-01", installed, Random(seed))?.id)
        }
        // No ad has REWARDED, and a null pool also gives null.
        assertNull(pickAd(pool, AdFormat.REWARDED, "2026-02-01", installed, Random(0)))
        assertNull(pickAd(null, AdFormat.SLOT, "2026-02-01", installed, Random(0)))
    }

    @Test
    fun `chooseWeighted picks in proportion to the weights`() {
        val light = ad("light")
        val heavy = ad("heavy", weight = 3)
        val random = Random(42)
        // Weights 3 and 1 give heavy a 3/4 share, about 3000 of 4000; the range allows 150 either
        // way.
        val heavyPicks = (1..4000).count { chooseWeighted(listOf(heavy, light), random) === heavy }
        assertTrue("heavy picked $heavyPicks times of 4000", heavyPicks in 2850..3150)
        // An empty list picks nothing rather than throwing.
        assertNull(chooseWeighted(emptyList(), random))
    }

    @Test
    fun `planRewarded shows a ready, running, not installed rewarded ad with its reward, or grants without one`() {
        val ready = ad("ready", AdFormat.REWARDED).copy(rewardSeconds = 30)
        val pool = AdPool(
            listOf(
                ad("slot-only", AdFormat.SLOT),
                ad("not-ready", AdFormat.REWARDED),
                ad("installed", AdFormat.REWARDED, url = play("com.example.installed")),
                ad("not-started", AdFormat.REWARDED).copy(startsOn = "2026-06-01"),
                ready,
            ),
        )
        // The lambda says which ads are ready to show; only ready passes every filter, and its 30
        // seconds is carried into the plan.
        val plan = planRewarded(pool, { it.id != "not-ready" }, "2026-02-01", setOf("com.example.installed"), Random(7))
        assertEquals(RewardedPlan.Show(ready, 30), plan)
        assertEquals(
            RewardedPlan.GrantWithoutAd,
            planRewarded(pool, { false }, "2026-02-01", emptySet(), Random(7)),
        )
    }
}
