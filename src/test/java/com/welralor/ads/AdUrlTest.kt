/*
 * Unit tests for the pure URL helpers. They cover which destinations isSafeAdUrl refuses, how
 * withInstallReferrer adds an encoded referrer to Play details links, how the referrer's parts are
 * cleaned, and how promotedPackage reads a listing's id. Nothing here touches Android or the
 * network.
 */
package com.welralor.ads

import java.net.URLDecoder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The rules behind opening an ad: safe destinations, the install referrer and the promoted app. */
class AdUrlTest {

    private val details = "https://play.google.com/store/apps/details"

    @Test
    fun `isSafeAdUrl refuses refused schemes, whitespace, controls and an empty target`() {
        // Each string breaks one rule: a refused scheme in either case, whitespace or a control
        // character, a scheme with nothing after it, or no scheme at all.
        val refused = listOf(
            "javascript:alert(1)", "JavaScript:alert(1)", "intent://scan#Intent;end", "file:///sdcard/x",
            "data:text/html,x", "https://exa mple.com", "https://example.com/\u0007", "https://example.com/\u007F",
            "https:", "https://", "/relative/path", "example.com",
        )
        // Filtering for accepted strings makes a failure list every one that slipped through, not
        // just the first.
        assertEquals(emptyList<String>(), refused.filter { isSafeAdUrl(it) })
        // market: passes because only the listed schemes are refused, not every scheme other than
        // http(s).
        assertTrue(isSafeAdUrl("https://example.com/a?b=c") && isSafeAdUrl("market://details?id=com.example"))
    }

    @Test
    fun `withInstallReferrer appends an encoded referrer to Play links only, once`() {
        val first = withInstallReferrer("$details?id=com.example.app", "com.host", "ad-1", "home")
        val (link, referrer) = first.split("&referrer=")
        // Everything before the referrer stays exactly as given, so the referrer is appended last.
        assertEquals("$details?id=com.example.app", link)
        assertEquals(installReferrer("com.host", "ad-1", "home"), URLDecoder.decode(referrer, "UTF-8"))
        // The referrer's own & and = must be encoded so they cannot split the outer query into
        // extra parameters.
        assertFalse(referrer.contains('&') || referrer.contains('='))

        // With no query yet, the referrer opens one with ? instead of &.
        assertTrue(withInstallReferrer(details, "com.host", "ad-1", "home").startsWith("$details?referrer="))
        // Left unchanged: a link that already carries a referrer, a non-Play host, and a Play path
        // other than details.
        for (url in listOf("$details?id=x&referrer=", "https://example.com/?id=x", "https://play.google.com/store/apps")) {
            assertEquals(url, withInstallReferrer(url, "com.host", "ad-1", "home"))
        }
    }

    @Test
    fun `installReferrer cleans the host package, ad id and placement`() {
        // The host is lowercased. In the ad id, the space and # each become -, giving the double
        // dash. The placement is trimmed, and its trailing ! is dropped.
        val referrer = installReferrer("Com.Host.App", "Spring Sale #1", " Home Screen! ")
        assertTrue(referrer.endsWith("&utm_medium=com.host.app&utm_campaign=spring-sale--1&utm_content=home-screen"))
        assertEquals("unnamed", sanitizePlacement("%%%"))
        assertEquals("a-b", sanitizePlacement("a.b"))
        assertEquals("a.b", sanitizeUtmValue(" .a.b. "))
        assertEquals("unknown", sanitizeUtmValue("&&"))
        // Cut to 32 characters, then trimmed again.
        assertEquals("x".repeat(31), sanitizePlacement("x".repeat(31) + "-y"))
        assertEquals(64, sanitizeUtmValue("y".repeat(100)).length)
    }

    @Test
    fun `promotedPackage reads the first id of a Play listing only`() {
        // The host match ignores case, hl is skipped, and only the first id counts.
        assertEquals("com.a", promotedPackage("https://PLAY.google.com/store/apps/details?hl=en&id=com.a&id=com.b"))
        assertNull(promotedPackage("$details?id="))
        assertNull(promotedPackage("https://example.com/store/apps/details?id=com.a"))
        assertNull(promotedPackage("https://play.google.com/store/apps?id=com.a"))
    }
}
