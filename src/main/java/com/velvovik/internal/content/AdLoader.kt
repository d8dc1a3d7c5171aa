/*
 * Runs one ad request from start to callback. load() checks the CAS ID and gets the main adapter.
 * The first time it has a context it records format usage, then selectLoader picks a source. The
 * request then either starts the mediation chain or waits in the per-format RequestQueue behind the
 * active request. Listener callbacks update the loading and loaded flags and the shared
 * request.source, adapter and bid. A failure can clear the source and call load again, so
 * selection runs afresh, or it can schedule an automatic reload. Subclasses supply onLoaded and
 * onFailed, and these are delivered through CASHandler.
 */
package com.velvovik.internal.content

import android.app.Activity
import android.content.Context
import android.util.Log
import ads.AdError
import ads.SourceNames
import cas.CasSdk
import com.velvovik.internal.StackTraces
import com.velvovik.internal.mediation.AdSource
import com.velvovik.internal.mediation.MainAdAdapter
import com.velvovik.internal.mediation.MediationChain
import com.velvovik.internal.mediation.NoneAdapter
import com.velvovik.internal.mediation.RemoteConfigData
import com.velvovik.internal.services.BundleSender
import com.velvovik.internal.services.FormatUsage
import com.velvovik.internal.services.Services
import com.velvovik.mediation.api.AdLoadListener
import com.velvovik.mediation.api.ContentRequests
import com.velvovik.mediation.core.AdViewRequest
import com.velvovik.mediation.core.BiddingAd
import com.velvovik.mediation.core.LoadedAd
import com.velvovik.mediation.core.MediationAd
import com.velvovik.mediation.core.MediationRequest
import com.velvovik.sdk.AdFormat
import com.velvovik.sdk.base.ScheduledJob
import com.velvovik.sdk.base.CASHandler
import java.lang.ref.WeakReference
import java.util.ArrayList

internal abstract class AdLoader(
    var context: Context?,
    val request: AdRequest
) : AdLoadListener {

    /**
     * Holds the single pending job: an auto-load, a reload, or the delayed loaded callback. load
     * and the failure path cancel it so two jobs never compete.
     */
    var timer: ScheduledJob? = null
    /**
     * Multiplies the reload delay in scheduleReload. It is reset by error codes 1 and 7, and
     * reloading stops once it passes 50.
     */
    var reloadAttempts = 0

    /**
     * True from the start of load until a load or fail callback; while it or loaded is set, load
     * returns early.
     */
    var loading = false
    var loaded = false
    /**
     * Content reported through onAdCreated; failures other than code 8 destroy and drop it.
     */
    var ad: LoadedAd? = null

    /**
     * Set by selectLoader when the main adapter is not initialized, which makes the next load run
     * selection again.
     */
    var notInitialized = false

    /**
     * Automatic reload applies only to ad-view formats, and only when loadingMode differs from
     * 5.
     */
    var autoReload =
        request.adFormat.isAdView() && CasSdk.settings.loadingMode != 5

    /**
     * Clears the request's routing, then assigns the first usable source for the format, or the
     * fallback source when none remains or the adapter is not initialized.
     */
    open fun selectLoader(mainAdapter: MainAdAdapter) {
        request.source = null
        request.adapter = null
        request.statusText = ""
        notInitialized = !mainAdapter.isInitialized
        var skippedSource: AdSource? = null
        while (true) {
            val format = request.adFormat
            val skipped = skippedSource

            // The lock covers both the lazy build of the per-format list and the read, so
            // concurrent loaders share one list.
            skippedSource = synchronized(mainAdapter.lock) {
                // The list is built once per format from config weights. Only indexes with
                // probability above zero whose source is in group "Core" are kept. For example,
                // weights [0.5, 0, 0.2] with groups Core, Core, Other keep only the source at
                // index 0.
                val sourcesList = mainAdapter.unitsByFormat[format.index]
                    ?: ArrayList<AdSource>().also {
                        mainAdapter.unitsByFormat[format.index] = it

                        // Create sources List and populate it.
                        mainAdapter.remoteData.formatWeights[format.index]?.forEachIndexed { priority, probability ->
                            if (probability > 0f) {
                                val source = mainAdapter.remoteData.units.getOrNull(priority)
                                if (source != null && source.networkGroup == "Core") {
                                    it += source
                                }
                            }
                        }
                    }
                sourcesList.firstOrNull()
            }

            // The list is empty here, either from the start or after missing adapters were
            // skipped.
            if (skippedSource == null) {
                // No more sources in the chain.
                if (useDirectLoader(mainAdapter.remoteData)) {
                    if (CasSdk.settings.debugMode) Log.println(
                        Log.VERBOSE,
                        "CAS.AI",
                        "$logTag: Select direct Google Ads loader"
                    )
                } else {
                    // skipped is non-null only when this call already looped past a source whose
                    // adapter was missing.
                    if (skipped != null) Log.println(
                        Log.ERROR, "CAS.AI",
                        "$logTag: " + request.unavailableMessage(skipped.network)
                    )
                    request.source = MediationChain.fallbackSource
                    request.adapter = mainAdapter
                }
                return
            }

            val adapter = skippedSource.network.getAdapter(true)
            // There is no adapter for this network, so the source is handed to skipSource and the
            // list is read again.
            if (adapter === NoneAdapter.instance) {
                Log.println(
                    Log.WARN, "CAS.AI",
                    "$logTag: " + request.unavailableMessage(skippedSource.network)
                )
                mainAdapter.disableUnit(request.adFormat, skippedSource)
                continue
            }

            MediationChain.lastCasId = request.casId
            // APP_OPEN requests go straight to their source even before initialization; other
            // formats use the fallback until then.
            if (notInitialized && request.adFormat != AdFormat.APP_OPEN) {
                if (CasSdk.settings.debugMode) Log.println(
                    Log.DEBUG, "CAS.AI",
                    "$logTag: Ads has not been initialized yet"
                )
                request.source = MediationChain.fallbackSource
                request.adapter = mainAdapter
            } else {
                request.source = skippedSource
                request.adapter = adapter
                // Reloading inside the network adapter is switched off, because AdLoader runs its
                // own reload timer.
                adapter.config.reloadEnabled = false
                if (CasSdk.settings.debugMode) Log.println(
                    Log.DEBUG, "CAS.AI", "$logTag: Select core " +
                            skippedSource.network.label + " loader"
                )
            }
            return
        }
    }

    open fun load(format: AdFormat) {
        if (loading || loaded) {
            if (CasSdk.settings.debugMode) Log.println(
                Log.DEBUG,
                "CAS.AI",
                "$logTag: Loading Ad in progress, please wait for the load response"
            )
            return
        }


        // An empty CAS ID is reported as error code 10 through the normal failure path, before any
        // state changes.
        if (request.casId.isEmpty()) {
            onAdLoadFailed(
                request, AdError(
                    10,
                    "The CAS ID cannot be empty. You can use `BuildConfig.APPLICATION_ID` to set " +
                            "CAS ID for your application or `CAS.TEST_ID` to test integration."
                )
            )
            return
        }

        // Drops any pending auto-load so it does not fire a second load.
        timer?.cancel()
        timer = null
        loading = true

        request.adFormat = format
        val mainAdapter = Services.getOrCreateAdapter(context, request.casId)
        if (mainAdapter == null) {
            onAdLoadFailed(request, AdError(0, "Application context not found"))
            return
        }

        // The context is used at most once: the activity is recorded and usage is marked, then the
        // context is cleared, so later reloads skip this block.
        if (notInitialized || request.source == null) {
            context?.let {
                val activity = it as? Activity
                if (activity != null) {
                    Services.contextService.lastActivity.ref = WeakReference(activity)
                }
                context = null

                if (request is AdViewRequest && format.isAdView()) {
                    val preferences = Services.preferences()
                    val size = (request as AdViewRequest).getAdSize()
                    val sizeType = (request as AdViewRequest).getSizeType()
                    // Usage flags: size kind in the upper bits, size type in the lower bits
                    val sizeFlags = if (size.isAdaptive()) {
                        8
                    } else if (size.isInline()) {
                        if (sizeType == 3) 48 else 32
                    } else {
                        0
                    }
                    val typeFlags = when (sizeType) {
                        0 -> 1
                        1 -> 2
                        2 -> 4
                        else -> 0
                    }
                    FormatUsage.markAdView(preferences, sizeFlags or typeFlags, request.casId)
                } else {
                    FormatUsage.markFormat(Services.preferences(), format.label, request.casId)
                }
            }

            selectLoader(mainAdapter)
        }

        val isNative = format == AdFormat.NATIVE
        // All ad-view formats share queue slot 0; other formats use their own index. The queue is
        // created lazily.
        val queueManager = mainAdapter.contents[if (format.isAdView()) 0 else format.index]
            ?: RequestQueue().also {
                mainAdapter.contents[if (format.isAdView()) 0 else format.index] = it
            }

        val controller = request

        controller.attachLoader(this)

        // Under the queue lock, this request either becomes active, which it also does when it is
        // already the active one, or joins pending once. Native loaders are tracked in both cases.
        val queueInUse = synchronized(queueManager.lock) {
            val activeRequest = queueManager.currentRequest
            if (activeRequest == null || activeRequest === controller) {
                queueManager.currentRequest = controller
                if (isNative) {
                    queueManager.activeCallbacks.add(this)
                }
                false
            } else {
                if (controller !in queueManager.pendingQueue) {
                    queueManager.pendingQueue.add(controller)
                    if (isNative) {
                        queueManager.activeCallbacks.add(this)
                    }
                }
                true
            }
        }
        if (queueInUse) {
            if (CasSdk.settings.debugMode) Log.println(
                Log.DEBUG, "CAS.AI", "$logTag: Another ad is already in the process of loading. " +
                        "The next loading will continue after the current one is completed."
            )
        } else {
            // Only the active request starts the chain here; pending requests wait until the
            // current one is completed.
            MediationChain.start(controller, this)
        }
    }

    override fun getLogTag(): String {
        return request.adFormat.label
    }

    open fun onLoadFinished(error: AdError?) {
        request.finishLoad(error)
    }

    /**
     * Decides whether to move to another source or to report the failure. Handing off to another
     * source returns before the reload, finish and failed callbacks.
     */
    final override fun onAdLoadFailed(request: MediationRequest, error: AdError) {
        Log.println(Log.WARN, "CAS.AI", "$logTag: Failed: $error")
        loading = false
        // An error with code 8 leaves the created ad object alive; every other code destroys and
        // clears it.
        if (error.code != 8) {
            try {
                ad?.let { (it as? MediationAd)?.destroy() }
            } catch (ex: Throwable) {
                Log.println(
                    Log.ERROR, "CAS.AI",
                    "$logTag: On Destroy ad" + StackTraces.describe(ex, StringBuilder(": "))
                )
            }
            ad = null
        }
        timer?.cancel()
        timer = null

        // A non-zero value is a flag passed to BundleSender: 4, 512, 8 or 16 depending on the
        // error.
        var nextSource = 0
        when (error.code) {
            1, 7 -> reloadAttempts = 0
            8, 9 -> {}
            10 -> if (request.networkGroup == "Core") {
                nextSource = 4
            }
            // For a non-Core request, routing is cleared and retryNextSource runs in the
            // background. It calls load again, and because the source is now null, selection runs
            // again.
            2, 6 -> {
                if (request.networkGroup == "Core") {
                    nextSource = 512
                } else {
                    (request as? AdRequest)?.source?.let { source ->
                        this.request.source = null
                        this.request.adapter = null
                        this.request.bid = null
                        val format = this.request.adFormat
                        val appID = this.request.casId

                        CASHandler.execute(Runnable {
                            retryNextSource(appID, format, source, error, this)
                        })
                        return
                    }
                }
            }
            else -> if (request.bidResponse != null) {
                nextSource = 8
            } else if (error is SourceLoadError) {
                nextSource = 16
            }
        }

        if (nextSource != 0) {
            (request as? AdRequest)?.source?.let { source ->
                CASHandler.execute(
                    BundleSender(
                        nextSource, request.casId, error, source.network.id,
                        this.request.adFormat, source
                    )
                )

                // Clearing the source makes the postLoad below run selectLoader again. The context
                // was cleared earlier, so usage is not marked twice.
                this.request.source = null
                this.request.adapter = null
                this.request.bid = null
                postLoad()
                return
            }
        }

        // Reaching this point means no other source was tried, so the failure is final for this
        // attempt.
        if (autoReload) scheduleReload()
        onLoadFinished(error)
        postFailed(error)
    }

    fun scheduleLoad(delay: Int) {
        // A loaded ad never schedules another load.
        if (loaded) return
        if (CasSdk.settings.debugMode) Log.println(
            Log.DEBUG, "CAS.AI",
            "$logTag: Wait of automatic load ad after $delay ms"
        )
        timer?.cancel()
        // The weak reference keeps the pending job from holding a discarded loader alive.
        val reference = WeakReference(this)
        timer = CASHandler.executeDelayed(delay, AutoLoadTask(reference))
    }

    final override fun onAdCreated(request: MediationRequest, content: LoadedAd) {
        ad = content
    }

    /**
     * A bidding ad only won the auction. Its content load reports back through this same listener,
     * so the flags stay unchanged until then.
     */
    override fun onAdLoaded(request: MediationRequest, ad: MediationAd) {
        timer?.cancel()
        if (ad is BiddingAd) {
            if (CasSdk.settings.debugMode) Log.println(
                Log.VERBOSE, "CAS.AI",
                "$logTag > ${if (ad.sourceId == 32) ad.sourceName
                else SourceNames.nameOf(ad.sourceId)}: Loaded bid, init load ad content"
            )
            // Init API for ad object wrapper
            (request as AdRequest).bindParent(this.request)
            ad.loadContent(ContentRequests.create(ad, this, request), 0.0, 33)
            return
        }

        // The success path clears ad, sets loaded and clears loading, then delivers the callback
        // after loadDelay through a weakly referenced task held in timer.
        this.ad = null
        loaded = true
        loading = false
        onLoadFinished(null)

        val showTime = loadDelay()
        if (showTime > 0 && CasSdk.settings.debugMode) Log.println(
            Log.DEBUG, "CAS.AI",
            "$logTag: Wait of loaded callback after $showTime ms"
        )
        val reference = WeakReference(this)
        timer = CASHandler.postDelayed(showTime, LoadedCallbackTask(reference, ad))
    }

    fun postLoad() {
        // Runs load on CASHandler.execute with the format already stored in the request.
        CASHandler.execute(Runnable { loadNow(this) })
    }

    open fun loadAd(context: Context?) {
        val adTime = loadDelay()
        // When the delay is over 60000 ms, the load is deferred. For example, with 150000 ms,
        // auto-reload schedules a load after 90000 ms; otherwise the log reports
        // (150000−60000)/60000 = 1 minute and error 11 is posted.
        if (adTime > 60_000) {
            if (autoReload) {
                scheduleLoad(adTime - 60_000)
            } else {
                if (CasSdk.settings.debugMode) Log.println(Log.DEBUG, "CAS.AI",
                    "$logTag: Load ad will be available in ${(adTime - 60_000) / 60_000} minutes"
                )
                postFailed(AdError(11))
            }
        } else {
            // A null context keeps any context stored earlier.
            if (context != null) this.context = context
            if (CasSdk.settings.debugMode) Log.println(
                Log.DEBUG, "CAS.AI",
                "$logTag: Load ad instance"
            )
            postLoad()
        }
    }

    abstract fun onLoaded(ad: MediationAd)

    abstract fun onFailed(error: AdError)

    fun postFailed(error: AdError) {
        // Delivered with CASHandler.post; notifyFailed catches exceptions thrown by the
        // subclass.
        CASHandler.post(Runnable { notifyFailed(this, error) })
    }

    fun scheduleReload() {
        // Stops after 51 attempts or once loaded.
        if (reloadAttempts > 50 || loaded) return
        reloadAttempts++
        val config = Services.findAdapter(request.casId)?.config
        val reloadDelaySeconds = if (config != null) {
            config.getIntParameter("reload_delay_sec", 6)
        } else {
            6
        }
        // The delay grows linearly with attempts. With the default of 6 seconds, the third attempt
        // waits 6·1000·3 = 18000 ms.
        scheduleLoad(reloadDelaySeconds * 1000 * reloadAttempts)
    }

    open fun loadDelay(): Int {
        return Services.adLoadDelay()
    }

    /**
     * Returning false means an empty source list always falls back to fallbackSource.
     */
    open fun useDirectLoader(config: RemoteConfigData): Boolean {
        return false
    }

    companion object {
        @JvmStatic
        fun loadNow(adLoader: AdLoader) {
            adLoader.load(adLoader.request.adFormat)
        }

        @JvmStatic
        fun notifyFailed(adLoader: AdLoader, error: AdError) {
            try {
                adLoader.onFailed(error)
            } catch (ex: Throwable) {
                Log.println(
                    Log.ERROR, "CAS.AI",
                    "${adLoader.logTag}: On Ad Failed" + StackTraces.describe(ex, StringBuilder(": "))
                )
            }
        }

        /**
         * First reports the failed network to the format handler for this CAS ID, if one exists.
         * It then reloads the same format; loading is already false, so load does not return
         * early.
         */
        @JvmStatic
        fun retryNextSource(
            appID: String,
            format: AdFormat,
            source: AdSource,
            error: AdError,
            loader: AdLoader
        ) {
            Services.findAdapter(appID)
                ?.managers?.get(format.index)
                ?.onSourceFailed(source.network.id, error)
            loader.load(format)
        }
    }
}
