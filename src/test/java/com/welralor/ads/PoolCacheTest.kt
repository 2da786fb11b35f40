/*
 * Tests PoolCache against a PoolServer serving a temporary folder, whose pool.json each test
 * writes through publish. A fresh PoolCache over the same cache directory acts as an app restart.
 * It must find the stored pool, yet still be due for a check, which it then makes with the stored
 * ETag. A failed check must leave both the stored pool and the due state alone.
 */
package com.welralor.ads

import com.welralor.ads.stubs.PoolServer
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

/** Storing and revalidating the pool against the pool server stand-in. */
class PoolCacheTest {

    @get:Rule
    val temp = TemporaryFolder()

    /**
     * lazy delays these until the TemporaryFolder rule has created its root, which happens after
     * field initialisation.
     */
    private val served by lazy { temp.newFolder("served") }
    private val server by lazy { PoolServer(served) }
    private val cacheDir by lazy { File(temp.root, "cache") }

    @After
    fun stop() = server.close()

    /**
     * Writes a minimal pool with one slot ad per id; the creative paths are relative, so they
     * resolve against the server URL.
     */
    private fun publish(vararg ids: String) = File(served, "pool.json").writeText(
        ids.joinToString(",", """{"ads":[""", "]}") {
            """{"id":"$it","formats":["slot"],"creative":"$it.png","headline":"H","cta":"Go","url":"https://example.com"}"""
        },
    )

    private fun cache() = PoolCache(cacheDir, server.url + "pool.json")

    @Test
    fun `refresh stores the pool, then revalidates it by its ETag and keeps it on 304`() {
        publish("a")
        val cache = cache()
        assertNull(cache.cached())
        // A new cache with nothing stored is due at once.
        assertTrue(cache.dueForCheck())
        assertEquals(listOf("a"), cache.refresh()?.ads?.map { it.id })
        assertFalse(cache.dueForCheck())
        // The relative a.png resolves against the pool URL.
        assertEquals(server.url + "a.png", cache.cached()?.ads?.single()?.creativeUrl)

        val restarted = cache()
        // The check time is not stored with the pool, so a restarted cache is due again.
        assertTrue(restarted.dueForCheck())
        // Null means nothing changed: the server matched the stored ETag.
        assertNull(restarted.refresh())
        assertFalse(restarted.dueForCheck())
        assertEquals(listOf("a"), restarted.cached()?.ads?.map { it.id })

        publish("a", "b")
        // The changed file is no longer matched, so refresh returns the new pool and stores it for
        // the next instance.
        assertEquals(listOf("a", "b"), cache().refresh()?.ads?.map { it.id })
        assertEquals(listOf("a", "b"), cache().cached()?.ads?.map { it.id })
    }

    @Test
    fun `a failed check throws and leaves the stored pool and the check time alone`() {
        publish("a")
        cache().refresh()
        // A body that is not JSON must fail the parse without overwriting the stored pool.
        File(served, "pool.json").writeText("<html>oops</html>")
        val broken = cache()
        assertTrue(runCatching { broken.refresh() }.isFailure)
        File(served, "pool.json").delete()
        // With the file gone, the fetch fails as well.
        assertTrue(runCatching { broken.refresh() }.isFailure)
        // Failed checks leave the cache due, so the next call tries again.
        assertTrue(broken.dueForCheck())
        assertEquals(listOf("a"), broken.cached()?.ads?.map { it.id })
    }
}
