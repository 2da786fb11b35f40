package com.welralor.ads

import android.app.Application
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Log
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * The one type the host app touches.
 *
 *     // once, in Application.onCreate
 *     WelralorAds.init(this, poolUrl = BuildConfig.AD_POOL_URL, debug = BuildConfig.DEBUG)
 */
object WelralorAds {

    /**
     * SupervisorJob keeps one failed sync from cancelling the scope, so later syncs still launch.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    internal val poolState = mutableStateOf<AdPool?>(null)
    internal val pool: State<AdPool?> get() = poolState

    private var cache: PoolCache? = null
    private var watching = false
    private var app: Context? = null

    // Counts freshly downloaded creatives, so a surface can recompose when new ones arrive.
    internal val arrivals = mutableIntStateOf(0)
    internal val creativeArrivals: State<Int> get() = arrivals

    // Re-read on every [sync], so a new day is picked up when the app comes back
    // to the foreground.
    private val todayState = mutableStateOf(localDate(System.currentTimeMillis()))
    internal val today: State<String> get() = todayState

    // Recomposition cannot fire when a package lands; this is re-read whenever
    // [sync] runs instead, which it does on every foreground.
    private val installedState = mutableStateOf<Set<String>>(emptySet())
    internal val installed: State<Set<String>> get() = installedState

    // App-wide mute switch for ad playback.
    private val mutedState = mutableStateOf(false)
    internal val muted: State<Boolean> get() = mutedState

    /** Sets the app-wide mute switch. */
    internal fun setMuted(value: Boolean) { mutedState.value = value }

    internal var media: CreativeStore? = null
        private set
    private var formats: FormatsSeen? = null
    // Formats drawn on this device so far, persisted through [formats].
    internal var seenFormats: Set<AdFormat> = emptySet()
        private set

    /**
     * Records a format drawn on this device, persists the set and syncs again.
     */
    internal fun noteFormat(format: AdFormat) {
        // Known formats return before the write, so repeated draws neither rewrite the file nor
        // trigger another sync.
        if (format in seenFormats) return
        runCatching {
            // Before init there is no store; this return leaves noteFormat and the format goes
            // unrecorded.
            val store = formats ?: return
            seenFormats = seenFormats + format
            store.write(seenFormats)
            if (debugLogging) runCatching { Log.d(LOG_TAG, "format drawn: ${format.wire}; now ${seenFormats.joinToString { it.wire }}") }
            // Clip selection depends on seenFormats, so syncing again fetches clips that the new
            // format now wants.
            sync()
        }
    }

    /**
     * Call once, early -- an Application or Activity onCreate. Draws whatever is
     * cached at once and refreshes in the background, so the first ad appears
     * without a network round-trip.
     *
     * @param poolUrl the published pool URL.
     * @param debug trace pool fetches and ad rendering to logcat, tag "WelralorAds".
     */
    fun init(context: Context, poolUrl: String, debug: Boolean = false) {
        // Set outside runCatching so the flag takes effect even if the rest of init throws.
        debugLogging = debug
        runCatching {
            // The application context is kept rather than the caller's, so an Activity passed in
            // is not held after it is destroyed.
            val appCtx = context.applicationContext
            app = appCtx
            val dir = File(appCtx.cacheDir, "zaparoads")
            cache = PoolCache(dir, poolUrl)
            media = CreativeStore(File(dir, "creatives"))
            val seenCache = FormatsSeen(File(appCtx.filesDir, "zaparoads/formats"))
            seenFormats = seenCache.read()
            formats = seenCache
            // The cached pool is published before any network call; it stays null when nothing is
            // cached.
            poolState.value = cache?.cached()
            installedState.value = installedFromPool(poolState.value)
            if (debugLogging) runCatching { Log.d(LOG_TAG, "init: ${poolState.value?.ads?.size ?: 0} ads from cache, pool at $poolUrl") }

            // Repeated init calls would otherwise register another watcher each time and run
            // several syncs per foreground.
            if (!watching) {
                (appCtx as? Application)?.registerActivityLifecycleCallbacks(
                    ForegroundWatcher { sync() },
                )
                watching = true
            }
            sync()
        }
    }

    /** Opens a safe ad's destination with the install referrer appended. */
    fun openAd(context: Context, ad: Ad, placement: String) {
        runCatching {
            // An unsafe destination is dropped before any Intent is built.
            if (!isSafeAdUrl(ad.url)) {
                if (debugLogging) runCatching { Log.d(LOG_TAG, "refusing to open ${ad.id}: unsafe destination") }
                return
            }

            val uri = withInstallReferrer(
                ad.url,
                context.packageName,
                ad.id,
                placement,
            )
            if (debugLogging) runCatching { Log.d(LOG_TAG, "opening ${ad.id} from $placement: $uri") }
            // NEW_TASK lets this start from a non-Activity context such as the application
            // context.
            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(uri)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }.onFailure { failure ->
            if (debugLogging) runCatching { Log.w(LOG_TAG, "could not open ${ad.id}: $failure") }
        }
    }

    /**
     * Updates the date at once, then refreshes the pool if due, recomputes installed apps and
     * prefetches creatives off the main thread.
     */
    internal fun sync() {
        // A no-op until init has created the cache.
        val cache = cache ?: return

        // Set on the calling thread before launching, so the new day is visible even while the
        // refresh is still pending.
        todayState.value = localDate(System.currentTimeMillis())
        scope.launch {
            runCatching {
                if (cache.dueForCheck()) {
                    val fresh = cache.refresh()
                    if (fresh != null) {
                        poolState.value = fresh
                        if (debugLogging) runCatching { Log.d(LOG_TAG, "pool refreshed: ${fresh.ads.size} ads") }
                    } else {
                        if (debugLogging) runCatching { Log.w(LOG_TAG, "pool check did not return a new pool; keeping the cached one") }
                    }
                } else {
                    if (debugLogging) runCatching { Log.d(LOG_TAG, "pool checked recently; using the cache as-is") }
                }

                // With no pool cached or fetched there is nothing to filter or prefetch.
                val current = poolState.value ?: return@runCatching
                val day = todayState.value
                val present = installedFromPool(current)
                installedState.value = present
                if (debugLogging) runCatching {
                    val showing = current.ads.count { it.runsOn(day) && !it.alreadyInstalled(present) }
                    Log.d(LOG_TAG, "on $day, $showing of ${current.ads.size} ads may run here")
                }

                // One line for the whole pool, listing each promoted package and
                // whether it is already installed.
                if (debugLogging) runCatching {
                    val promoted = current.ads.mapNotNull { it.promotes }.toSet()
                    val line = if (promoted.isEmpty()) {
                        "no ad in this pool names an app to check"
                    } else {
                        "promoted apps: " + promoted.joinToString {
                            if (it in present) "$it (installed)" else it
                        }
                    }
                    Log.d(LOG_TAG, line)
                }

                // Only ads that have already ended or whose promoted app is installed are dropped,
                // so ads that have not started yet are still prefetched and ready on their first
                // day.
                val live = current.ads.filterNot { it.endedBefore(day) || it.alreadyInstalled(present) }
                // Only what can still run here is worth fetching.
                val posters = live.mapNotNull { ad -> ad.posterUrl }
                val stills = live.map { it.creativeUrl }.filter { creativeKind(it) == CreativeKind.IMAGE }
                // Video creatives are fetched only where [wantsClip] asks for them.
                val clips = live
                    .filter { creativeKind(it.creativeUrl) == CreativeKind.VIDEO }
                    .filter { wantsClip(it, seenFormats) }
                    .map { it.creativeUrl }
                // Zero when init has not set up the store; the counter then stays unchanged.
                val downloaded = media?.prefetch(posters + stills + clips) ?: 0
                // Bump the counter only when something new was downloaded.
                if (downloaded > 0) arrivals.intValue += downloaded
                if (debugLogging) runCatching {
                    val drawn = seenFormats.joinToString { it.wire }.ifEmpty { "nothing yet" }
                    Log.d(LOG_TAG, "creatives: $downloaded downloaded for ${live.size} ads " +
                        "(${clips.size} of ${live.size - stills.size} clips wanted; drawn here: $drawn)")
                }
            }.onFailure { failure ->
                if (debugLogging) runCatching { Log.w(LOG_TAG, "sync failed: $failure") }
            }
        }
    }

    // Called from [init] and [sync] rather than read in composition: the answer
    // changes only when a package lands, and nothing recomposes when that happens.
    internal fun installedFromPool(pool: AdPool?): Set<String> {
        // Without a context from init, every promoted app is reported as not installed.
        val context = app ?: return emptySet()
        val promoted = pool?.ads?.mapNotNull { it.promotes }?.toSet() ?: emptySet()
        return installedAmong(context, promoted)
    }
}
