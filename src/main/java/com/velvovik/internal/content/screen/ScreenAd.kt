/*
 * Manages loading, showing and closing of a full-screen ad on top of AbstractAd. It uses one
 * process-wide slot, shownAd, so only one screen ad is displayed at a time. A load that arrives
 * while this ad is on screen is parked in pendingAd, and the next loadAd call restores it. showAd
 * runs a chain of gates (delay, app pause, connectivity, another visible ad) before it attaches
 * the mediation content and arms a show timeout. Callbacks from the mediation ad check or clear
 * shownAd, forward to the display listener and the ContentListener, and reload when autoReload is
 * set.
 */
package com.velvovik.internal.content.screen

import android.app.Activity
import android.content.Context
import android.util.Log
import ads.AdError
import ads.AdEventListener
import ads.AdType
import ads.ContentListener
import ads.ImpressionListener
import ads.SourceNames
import cas.CasSdk
import com.velvovik.internal.EventListUtils
import com.velvovik.internal.StackTraces
import com.velvovik.internal.content.AbstractAd
import com.velvovik.internal.content.AdImpression
import com.velvovik.internal.content.ExceptionWithCause
import com.velvovik.internal.mediation.AdFormatManager
import com.velvovik.internal.mediation.AdSource
import com.velvovik.internal.mediation.SourceLoader
import com.velvovik.internal.services.Services
import com.velvovik.mediation.core.MediationAd
import com.velvovik.mediation.core.MediationRequest
import com.velvovik.mediation.core.MediationScreenAd
import com.velvovik.sdk.AdFormat
import com.velvovik.sdk.base.CASHandler
import com.velvovik.sdk.base.EventList
import com.velvovik.sdk.base.ScheduledJob
import java.lang.ref.WeakReference
import java.util.concurrent.atomic.AtomicLong

/**
 * Subclasses supply the concrete format. Per-ad state lives in a ScreenAdState passed up as
 * content, which the listener property and getDisplayListener cast back to.
 */
internal abstract class ScreenAd(context: Context, casId: String, format: AdFormat) :
    AbstractAd(context, ScreenAdState(format, casId)) {

    /**
     * Ad that finished loading while this instance was displayed. It is held instead of replacing
     * the ad on screen, consumed by loadAd and destroyed by destroyAd.
     */
    private var pendingAd: MediationAd? = null
    /**
     * Wall-clock time of the last show attempt. showAd on any instance compares it against
     * screen_fail_after_sec to decide whether an ad stuck in the slot can be skipped.
     */
    private var showTimeMillis = 0L
    /**
     * Class of the front activity when the show started, captured in showAd while
     * previousActivityClass is reset to null.
     */
    private var activityClass: Class<*>? = null
    private var previousActivityClass: Class<*>? = null
    var listener: ContentListener?
        get() = (content as ScreenAdState).contentListener
        set(value) {
            (content as ScreenAdState).contentListener = value
        }
    var listeners: EventList<AdEventListener>? = null
    /**
     * Mirrors whether this instance is registered in the screen ad registry's renderers; only
     * setAutoShowEnabled changes it.
     */
    private var autoShowEnabled = false
    val eventList = EventList<Any?>()

    /**
     * Every state change cancels the shared show timeout before the base handling. Once nothing is
     * loading and no screen ad holds the slot, queued event callbacks are cleared on the main
     * thread.
     */
    override fun onStateChanged(isLoading: Boolean) {
        activeTimer?.cancel()
        activeTimer = null
        super.onStateChanged(isLoading)
        if (!isLoading && shownAd == null && eventList.head() != null) {
            // Clear the event callbacks on the main thread
            CASHandler.post { clearCallbacks(this) }
        }
    }

    /**
     * Ignored while this instance is on screen so the open impression keeps its callbacks.
     * Otherwise it stops loading, drops the listener and unregisters auto-show. It also destroys
     * any parked pending ad, logging rather than throwing if that fails.
     */
    fun destroyAd() {
        if (shownAd === this) {
            if (CasSdk.settings.debugMode) {
                Log.println(Log.DEBUG, "CAS.AI", "$logTag: The Destroy() call is ignored, the ad is still displayed")
            }
            return
        }
        loading = false
        onStateChanged(isLoading = false)
        listener = null
        setAutoShowEnabled(false)
        try {
            pendingAd?.destroy()
            pendingAd = null
        } catch (e: Throwable) {
            Log.println(
                Log.ERROR, "CAS.AI",
                "$logTag: Destroy pending content" + StackTraces.describe(e, StringBuilder(": "))
            )
        }
    }

    fun getDisplayListener() = (content as ScreenAdState).displayListener

    /**
     * While this instance is displayed, a newly loaded ad must not replace the one on screen, so
     * it is parked. The debug log takes the name from sourceName when sourceId is 32 and from
     * SourceNames otherwise.
     */
    final override fun onLoaded(request: MediationRequest, ad: MediationAd) {
        if (shownAd === this) {
            // Keep the loaded ad until the current impression ends
            pendingAd = ad
            if (CasSdk.settings.debugMode) {
                val sourceName = if (ad.sourceId == 32) ad.sourceName else SourceNames.nameOf(ad.sourceId)
                Log.println(Log.VERBOSE, "CAS.AI", "$logTag > $sourceName: Saved as pending content during impression")
            }
            return
        }
        super.onLoaded(request, ad)
    }

    /**
     * Resolves in order: refuse with error code 12 while displayed, re-report an unexpired current
     * ad as ready, promote a parked pending ad through onLoaded, and only then start a real load.
     */
    final override fun loadAd(context: Context?) {
        val shownAd = shownAd
        if (shownAd === this) {
            Log.println(
                Log.WARN, "CAS.AI",
                "$logTag: Ad load requested, but a screen ad is still being displayed. Please wait for the screen ad to be dismissed before loading a new one."
            )
            notifyFailed(
                this, AdError(12, "Ad load requested, but a screen ad is still being displayed")
            )
            return
        }
        val currentAd = currentAd
        if (currentAd != null && !currentAd.isExpired) {
            if (CasSdk.settings.debugMode) {
                Log.println(Log.DEBUG, "CAS.AI", "$logTag: Ad load requested, but an ad is already ready to be shown.")
            }
            onAdReady(currentAd)
            return
        }
        val pendingAd = pendingAd
        if (pendingAd != null) {
            // Cleared before onLoaded so the pending ad is delivered once. onLoaded then sees that
            // shownAd is not this and hands the ad to the base class.
            this.pendingAd = null
            if (CasSdk.settings.debugMode) {
                val sourceName =
                    if (pendingAd.sourceId == 32) pendingAd.sourceName else SourceNames.nameOf(pendingAd.sourceId)
                Log.println(Log.VERBOSE, "CAS.AI", "$logTag > $sourceName: Restore as pending content")
            }
            onLoaded(content, pendingAd)
            return
        }
        super.loadAd(context)
    }

    /**
     * True only when this instance is not displayed, an unexpired ad is held and loadDelay() is
     * below 1. For example, loadDelay() 0 gives true and 1 gives false.
     */
    fun isReadyToShow(): Boolean {
        val shownAd = shownAd
        if (shownAd === this) {
            // Please wait until ad is hidden
            return false
        }
        val currentAd = currentAd
        return currentAd != null && !currentAd.isExpired && loadDelay() < 1
    }

    /**
     * Ignored unless this instance owns the shared shownAd slot and an impression exists. The show
     * timeout is cancelled, and listeners are notified only when impression.onShown(ad) returns
     * true.
     */
    final override fun onAdShown(ad: MediationAd) {
        if (this !== shownAd) return
        val impression = impression?: return

        activeTimer?.cancel()
        activeTimer = null
        if (impression.onShown(ad)) {
            if (getDisplayListener() != null || listener != null) {
                CASHandler.run { notifyAdShown(this, impression) }
            }
        }
    }

    /**
     * Clicks are forwarded without checking shownAd; the display listener gets the impression only
     * if one exists.
     */
    final override fun onAdClicked(ad: MediationAd) {
        impression?.let {
            it.onClick(ad)
            getDisplayListener()?.onClick(it)
        }
        listener?.onClick()
    }

    /**
     * Starts a registry cooldown 10000 ms from now, frees the slot and notifies listeners.
     * Listener exceptions are caught, so the listener is still cleared and an auto reload still
     * runs.
     */
    open fun onAdClosed(ad: MediationAd) {
        Services.screenAdRegistry.cooldownUntil = System.currentTimeMillis() + 10000L
        shownAd = null
        if (CasSdk.settings.debugMode) {
            val sourceName = if (ad.sourceId == 32) ad.sourceName else SourceNames.nameOf(ad.sourceId)
            Log.println(Log.DEBUG, "CAS.AI", "$logTag > $sourceName: Closed")
        }
        onStateChanged(isLoading = false)
        try {
            impression?.let {
                getDisplayListener()?.onClosed(it)
            }
            listener?.onClosed()
        } catch (e: Throwable) {
            Log.println(
                Log.ERROR, "CAS.AI",
                "$logTag: On Ad Dismissed" + StackTraces.describe(e, StringBuilder(": "))
            )
        }
        listener = null
        if (autoReload) {
            loadAd(null)
        }
    }

    /**
     * Only the instance owning shownAd reacts. The slot is freed first, so a reload triggered by
     * autoReload is not refused by loadAd as still displayed.
     */
    final override fun onAdFailedToShow(ad: MediationAd, error: AdError) {
        if (this !== shownAd) return
        shownAd = null
        onStateChanged(isLoading = false)
        onShowFailed(ad, error)
        if (autoReload) {
            loadAd(null)
        }
    }

    /**
     * Shared failure path for the pre-show checks, where ad is null and is logged as "null", and
     * for adapter failures. Listener exceptions are caught and logged, and the ContentListener is
     * dropped afterwards.
     */
    fun onShowFailed(ad: MediationAd?, error: AdError) {
        val sourceName = if (ad == null) {
            "null"
        } else if (ad.sourceId == 32) {
            ad.sourceName
        } else {
            SourceNames.nameOf(ad.sourceId)
        }
        Log.println(Log.ERROR, "CAS.AI", "$logTag > $sourceName: Show Failed: $error")
        try {
            getDisplayListener()?.onDisplayFailed(content.adFormat, error)
            listener?.onShowFailed(error.message)
        } catch (e: Throwable) {
            Log.println(
                Log.ERROR, "CAS.AI",
                "$logTag: On Ad Failed To Show" + StackTraces.describe(e, StringBuilder(": "))
            )
        }
        listener = null
    }

    /**
     * Throws IllegalStateException off the main thread. Each early exit reports through
     * onShowFailed without taking the shownAd slot. The slot is claimed only once an ad is in
     * hand, and later failures go through failShow.
     */
    fun showAd(activity: Activity?) {
        if (!CASHandler.isMainThread()) throw IllegalStateException("Must be called on the Main application thread")
        if (activity != null) {
            // Stores the given activity weakly as the last activity in the shared tracker.
            Services.contextService.lastActivity.ref = WeakReference(activity)
        }

        // Minimum amount of time to wait before the ad becomes available for display (milliseconds)
        val remainingDelay = loadDelay()
        // loadDelay() is in milliseconds. For example, 4500 is logged as 4 seconds through
        // integer division, and the show fails with error code 11.
        if (remainingDelay > 0) { // not enough time has passed yet
            if (CasSdk.settings.debugMode) {
                Log.println(Log.DEBUG, "CAS.AI", "$logTag: Ad will be available in ${remainingDelay / 1000} seconds")
            }
            onShowFailed(null, AdError(11))
            return
        }
        val adapter = Services.getAdapter(content.casId)
        val config = adapter?.config
        // Shows are blocked while the app is paused unless the adapter config sets
        // screenad_check_app_pause to false. A missing config or key keeps the check on.
        if (Services.isAppPaused()
            && (config == null
                    || config.getBooleanOrNull("screenad_check_app_pause") != false
             )
        ) {
            onShowFailed(null, AdError(13))
            return
        }

        // Connectivity is checked for every source name except Core, unless
        // screenad_check_connection is explicitly false.
        if (content.sourceName != "Core"
            && (config == null
                    || config.getBooleanOrNull("screenad_check_connection") != false
             )
            && !Services.networkState.isConnected()
        ) {
            onShowFailed(null, AdError.NO_CONNECTION)
            return
        }

        // Check whether another screen ad is still displayed and skip it after the display timeout
        val anotherAd = shownAd
        val anotherContent = anotherAd?.currentAd
        if (anotherAd != null && anotherContent != null) {
            // With screenad_break_impr_samef set to true, a different instance of a different
            // format fails at once with code 12, however long it has been shown.
            if (anotherAd !== this
                && anotherAd.content.adFormat != content.adFormat
                && config?.getBooleanOrNull("screenad_break_impr_samef")
                == true
            ) {
                onShowFailed(null, AdError(12))
                return
            }
            val adaptiveFailSec = AdSource[anotherContent.sourceId]
                .config.getIntParameter("screen_fail_after_sec", 40)
            val now = System.currentTimeMillis()
            if (adaptiveFailSec < 0 || now < anotherAd.showTimeMillis + adaptiveFailSec * 1000) {
                // A repeated request on the instance already displayed is only logged, not
                // reported as a failure.
                if (anotherAd === this) {
                    Log.println(Log.WARN, "CAS.AI", "$logTag: Ad show requested, but a screen ad is still being displayed")
                } else {
                    onShowFailed(null, AdError(12))
                }
                return
            }
            val error = "Visible ads skipped after timeout: ${now - anotherAd.showTimeMillis}"
            // If the timed-out ad is this instance, the timeout is only logged and the show
            // continues. Another instance is failed through its own failShow.
            if (anotherAd === this) {
                Log.println(Log.WARN, "CAS.AI", "$logTag: $error")
            } else {
                anotherAd.failShow(anotherContent, AdError(0, error))
            }
        }
        // With no current ad, autoReload on and a config present, CASHandler.waitFor gives
        // findCachedAd up to screenad_show_mct ms (default 500; negative skips it). Any ad it
        // finds is attached, and exceptions are logged.
        if (currentAd == null && autoReload && config != null) {
            adapter.managers[content.adFormat.index]?.let { formatManager ->
                config.getIntParameter("screenad_show_mct", 500).let {
                    if (it >= 0) {
                        try {
                            CASHandler.waitFor(it.toLong()) {
                                findCachedAd(formatManager)
                            }?.let {
                                attachAd(it)
                            }
                        } catch (e: Throwable) {
                            Log.println(
                                Log.ERROR, "CAS.AI",
                                "$logTag: Find ad in global cache" + StackTraces.describe(e, StringBuilder(": "))
                            )
                        }
                    }
                }
            }
        }
        val content = currentAd
        if (content == null) {
            val isConnected = Services.networkState.isConnected()
            // Without an ad, the error tells a missing connection apart from a missing ad object.
            onShowFailed(null,
                if (isConnected) AdError.AdObjectNull else AdError.NO_CONNECTION
            )
            return
        }
        // The slot is claimed before the remaining checks because the adapter callbacks ignore any
        // instance that is not in shownAd.
        shownAd = this
        if (content !is MediationScreenAd) {
            failShow(
                content,
                AdError(
                    0,
                    "${content::class} must implement ${MediationScreenAd::class.qualifiedName}"
                )
            )
            return
        }
        val impression = impression
        if (impression == null) {
            failShow(content, AdError(0, "Invalid state, impression not created"))
            return
        }
        // Stamped before attach so other instances can measure how long this one has held the
        // slot.
        showTimeMillis = System.currentTimeMillis()
        if (CasSdk.settings.debugMode) {
            val sourceName = if (content.sourceId == 32) content.sourceName else SourceNames.nameOf(content.sourceId)
            Log.println(Log.VERBOSE, "CAS.AI", "$logTag > $sourceName: Try show")
        }
        activityClass = Services.contextService.activityContext()?.javaClass
        previousActivityClass = null
        // setListener runs before attach so callbacks fired during attach reach this instance. An
        // exception from either call fails the show.
        try {
            content.setListener(this)
            content.attach(this)
        } catch (e: Throwable) {
            failShow(content, ExceptionWithCause("Show exception", e))
            return
        }
        // When the lowest bit of impression.flags is set, no timeout is scheduled. Otherwise
        // ShowTimeout receives screenad_break_dfs (default 3000), 3 and this.
        if ((impression.flags and 1) == 1) {
            return
        }
        ShowTimeout.schedule(
            impression.adapter.config.getIntParameter("screenad_break_dfs", 3000),
            3, this
        )
    }

    /**
     * For the displayed instance, schedules dispatchClosed 100 ms later unless
     * impression.checkAndSetFlag(16) returns true.
     */
    final override fun onAdCompleted(ad: MediationAd) {
        if (this !== shownAd) return
        impression?.let { impression ->
            if (impression.checkAndSetFlag(16)) {
                return
            }
        }
        CASHandler.postDelayed(100) { dispatchClosed(this, ad) }
    }

/**
 * Reports to the impression callback, and also to the ContentListener when it implements
 * ImpressionListener.
 */
final override fun onImpressionData(impression: AdImpression) {
    impressionCallback?.onImpression(impression)

    (listener as? ImpressionListener)?.onImpression(impression)
}

/**
 * When a display listener is set, only it is used. Otherwise each entry in listeners gets
 * onAdLoaded with the type from the subclass, and subclasses other than InterstitialAd and
 * RewardedAd send nothing.
 */
override fun onAdReady(ad: MediationAd) {
    getDisplayListener()?.let {
        impression?.let { imp ->
            it.onAdLoaded(imp)
        }
        return
    }
    val callbacks = listeners ?: return
    val type = when (this) {
        is InterstitialAd -> AdType.Interstitial
        is RewardedAd -> AdType.Rewarded
        else -> return
    }
    var node = callbacks.head()
    while (node != null) {
        // next is taken before the callback runs, and each callback's exception is logged so the
        // remaining listeners still run.
        val next = node.next()
        try {
            node.value().onAdLoaded(type)
        } catch (e: Throwable) {
            Log.e("CAS", "From event", e)
        }
        node = next
    }
}

/**
 * Same routing as onAdReady: a display listener takes precedence, and otherwise each listener gets
 * onAdFailed with the error message. An empty list or an unsupported subclass sends nothing.
 */
override fun onLoadFailed(error: AdError) {
    getDisplayListener()?.let {
        it.onLoadFailed(content.adFormat, error)
        return
    }
    val callbacks = listeners ?: return
    if (callbacks.head() == null) return
    val type = when (this) {
        is InterstitialAd -> AdType.Interstitial
        is RewardedAd -> AdType.Rewarded
        else -> return
    }
    var node = callbacks.head()
    while (node != null) {
        val next = node.next()
        try {
            node.value().onAdFailed(type, error.message)
        } catch (e: Throwable) {
            Log.e("CAS", "From event", e)
        }
        node = next
    }
}

    /**
     * Acts only on a change. Under the registry lock, each entry is removed from the front and
     * re-added at the back if its referent is alive and is not this; enabling then appends this.
     * For example, [A, this, cleared] becomes [A], then [A, this].
     */
    fun setAutoShowEnabled(enable: Boolean) {
        if (enable != autoShowEnabled) {
            autoShowEnabled = enable
            if (CasSdk.settings.debugMode) {
                Log.println(Log.DEBUG, "CAS.AI", "$logTag: Set auto show enabled $enable")
            }
            val registry = Services.screenAdRegistry
            synchronized(registry.lock) {
                // Keep the other alive renderers in their order and drop this one
                repeat(registry.renderers.size) {
                    val reference = registry.renderers.removeFirst()
                    val renderer = reference.get()
                    if (renderer != null && renderer !== this) {
                        registry.renderers.add(reference)
                    }
                }
                if (enable) {
                    registry.renderers.add(WeakReference(this))
                }
            }
        }
    }

    /**
     * State shared by every screen ad in the process: the instance in the display slot and the
     * single show timeout timer.
     */
    companion object {
        @JvmField
        var shownAd: ScreenAd? = null
        @JvmField
        var activeTimer: ScheduledJob? = null
        @JvmField
        val idCounter = AtomicLong()

        private fun notifyAdShown(ad: ScreenAd, impression: AdImpression) {
            try {
                ad.getDisplayListener()?.onShown(impression)
                ad.listener?.onShown(impression)
            } catch (e: Throwable) {
                Log.println(
                    Log.ERROR, "CAS.AI",
                    "${ad.logTag}: On Ad Shown" + StackTraces.describe(e, StringBuilder(": "))
                )
            }
        }

        private fun dispatchClosed(ad: ScreenAd, content: MediationAd) {
            ad.onAdClosed(content)
        }

        fun clearCallbacks(ad: ScreenAd) {
            EventListUtils.clear(ad.eventList)
        }

        /**
         * Picks the loaded source with the highest info.priority, starting from -10.0; on ties the
         * first one wins. For example, priorities 2.0, 5.0, 5.0 pick the first 5.0. Returns null
         * when no loader has a source or when the ad is not a MediationScreenAd.
         */
        private fun findCachedAd(formatManager: AdFormatManager): MediationScreenAd? {
            var content: MediationAd? = null
            if (formatManager.units.isNotEmpty()) {
                var maxPrice = -10.0
                var loader: SourceLoader? = null
                formatManager.units.forEach {
                    val pending = it.loadedSource()
                    if (pending != null && maxPrice < pending.info.priority) {
                        maxPrice = pending.info.priority
                        loader = pending
                    }
                }
                content = loader?.getAd()
            }
            return content as? MediationScreenAd
        }
    }
}
