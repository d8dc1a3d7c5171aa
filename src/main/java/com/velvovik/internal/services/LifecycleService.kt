/*
 * Follows the app's activities: whether the app is paused, the last resumed activity, and the
 * return to the foreground, which shows the first ready auto-show ad once the cooldown is over.
 */
package com.velvovik.internal.services

import android.app.Activity
import android.app.Application
import android.os.Bundle
import com.velvovik.internal.mediation.MainAdAdapter
import com.velvovik.internal.mediation.RemoteConfigListener
import java.lang.ref.WeakReference

internal class LifecycleService : Application.ActivityLifecycleCallbacks, RemoteConfigListener {
    @Volatile
    var isPaused = false
        private set
    private var started = 0
    private var inBackground = false
    /** Whether the return to the foreground shows an auto-show ad. */
    @Volatile
    var showOnReturn = true

    override fun onRemoteConfig(adapter: MainAdAdapter) {
        showOnReturn = adapter.config.getBoolean("autoshow_on_return")
    }

    override fun onActivityResumed(activity: Activity) {
        Services.contextService.lastActivity.ref = WeakReference(activity)
        isPaused = false
        if (inBackground) {
            inBackground = false
            if (showOnReturn) showAutoAd(activity)
        }
    }

    override fun onActivityPaused(activity: Activity) {
        isPaused = true
    }

    override fun onActivityStarted(activity: Activity) {
        started++
    }

    override fun onActivityStopped(activity: Activity) {
        if (--started <= 0) {
            started = 0
            inBackground = true
        }
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}

    override fun onActivityDestroyed(activity: Activity) {}

    private fun showAutoAd(activity: Activity) {
        val registry = Services.screenAdRegistry
        if (System.currentTimeMillis() < registry.cooldownUntil) return
        val ad = synchronized(registry.lock) {
            registry.renderers.firstNotNullOfOrNull { it.get()?.takeIf { ad -> ad.isReadyToShow() } }
        } ?: return
        ad.showAd(activity)
    }
}
