package com.welralor.ads

import android.app.Activity
import android.app.Application
import android.os.Bundle

/**
 * Calls [onForeground] whenever an activity starts while none was started: the app coming
 * (back) to the foreground.
 */
internal class ForegroundWatcher(private val onForeground: () -> Unit) : Application.ActivityLifecycleCallbacks {

    private var started = 0

    override fun onActivityStarted(activity: Activity) {
        if (started++ == 0) onForeground()
    }

    override fun onActivityStopped(activity: Activity) {
        // An activity started before the watcher was registered stops without having counted.
        started = (started - 1).coerceAtLeast(0)
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) = Unit

    override fun onActivityResumed(activity: Activity) = Unit

    override fun onActivityPaused(activity: Activity) = Unit

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) = Unit

    override fun onActivityDestroyed(activity: Activity) = Unit
}
