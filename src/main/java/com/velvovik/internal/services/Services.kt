/*
 * The process-wide services: the main adapter of each CAS ID, the app's context and lifecycle,
 * the network state, privacy and consent, analytics and the impression counters.
 */
package com.velvovik.internal.services

import android.content.Context
import android.content.SharedPreferences
import android.os.SystemClock
import cas.CasSdk
import com.velvovik.internal.content.screen.ScreenAd
import com.velvovik.internal.mediation.MainAdAdapter
import com.velvovik.mediation.core.Ad
import java.lang.ref.WeakReference
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.util.Locale
import java.util.WeakHashMap

internal object Services {
    private val adapters = HashMap<String, MainAdAdapter>()
    private val adRegistry = AdRegistry()
    private val sessionStart = SystemClock.elapsedRealtime()
    private var analyticsService: AnalyticsService? = null

    val contextService = ContextService()
    val lifecycleService = LifecycleService()
    val networkState = NetworkState()
    val consent = ConsentService()
    val privacy = PrivacyService()
    val eventsService = EventsService()
    val screenAdRegistry = ScreenAdRegistry()
    val geoInfo = GeoInfo()
    /** Null once the Tenjin SDK is found missing. */
    @Volatile
    var tenjin: TenjinService? = TenjinService()
    @Volatile
    var impressionDepth = 0
    /** The revenue of all impressions in thousandths of a cost per mille. */
    @Volatile
    var impressionRevenue = 0L
    val revenueFormat = DecimalFormat("0.00####", DecimalFormatSymbols(Locale.US))
    /** Told of each recorded impression, after all its reporting. */
    @Volatile
    var impressionObserver = ImpressionObserver { }

    /** The analytics SDK's service; null while the app does not include the SDK. */
    val analytics: AnalyticsService?
        get() = analyticsService ?: contextService.application()
            ?.let { AnalyticsService.create(it) }?.also { analyticsService = it }

    /** Keeps the application context, with activity tracking, and the CAS ID's adapter. */
    fun getOrCreateAdapter(context: Context?, casId: String): MainAdAdapter? {
        if (context != null) contextService.attach(context)
        val app = contextService.application() ?: return null
        return synchronized(adapters) { adapters.getOrPut(casId) { MainAdAdapter(app, casId) } }
    }

    fun findAdapter(casId: String): MainAdAdapter? = synchronized(adapters) { adapters[casId] }

    fun getAdapter(casId: String): MainAdAdapter = getOrCreateAdapter(null, casId)
        ?: throw IllegalStateException("Application context not found")

    fun isAppPaused(): Boolean = lifecycleService.isPaused

    fun isTestMode(): Boolean = CasSdk.settings.testMode

    fun getMetadata(key: String): String? = CasSdk.settings.getMetadata(key)

    /** True when the task waits for the consent flow, which runs it once dismissed. */
    fun shouldPostpone(task: Runnable): Boolean = consent.postpone(task)

    fun preferences(): SharedPreferences = (contextService.application()
        ?: throw IllegalStateException("Application context not found"))
        .getSharedPreferences("com.velvovik.ads", 0)

    /** Milliseconds until the configured load delay after the session start has passed. */
    fun adLoadDelay(): Int =
        (sessionStart + CasSdk.settings.loadDelayMillis - SystemClock.elapsedRealtime())
            .coerceAtLeast(0).toInt()

    fun getAdRegistry(): AdRegistry = adRegistry
}

internal fun interface ImpressionObserver {
    fun onImpression(ad: Ad)
}

/** The ads that impressions were opened for, held weakly. */
internal class AdRegistry {
    private val ads = WeakHashMap<Ad, Boolean>()

    fun register(ad: Ad) {
        synchronized(ads) { ads[ad] = true }
    }
}

/** Screen ads that show by themselves when the app returns, and the time before the next may. */
internal class ScreenAdRegistry {
    val lock = Any()
    val renderers = ArrayDeque<WeakReference<ScreenAd>>()
    @Volatile
    var cooldownUntil = 0L
}

internal class GeoInfo {
    /** The country of the device, as the configuration detected it. */
    @Volatile
    var country: String? = null
}
