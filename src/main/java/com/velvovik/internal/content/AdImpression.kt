/*
 * Tracks one displayed ad and turns it into impression reporting. Construction copies unit,
 * creative, precision, revenue and source from the ad, posts an event and registers the ad.
 * onShown, onClick and onImpressionRecorded each act only once per instance, using bit flags.
 * Recording refreshes the values, raises the impression depth and revenue counters held in
 * Services, then posts reportImpression to the executor. reportImpression saves those counters,
 * feeds optional analytics or bundle revenue, sends a loader event, logs a summary line and
 * notifies the impression observer.
 */
package com.velvovik.internal.content

import ads.AdEventListener
import ads.ImpressionInfo
import ads.SourceNames
import android.os.Build
import android.util.Log
import androidx.core.content.edit
import com.velvovik.internal.CasLog
import cas.CasSdk
import com.velvovik.internal.InternalUtils
import com.velvovik.internal.StackTraces
import com.velvovik.internal.mediation.AdSource
import com.velvovik.internal.mediation.MediationChain
import com.velvovik.internal.mediation.post
import com.velvovik.internal.mediation.send
import com.velvovik.internal.services.BundleSender
import com.velvovik.internal.services.Services
import com.velvovik.mediation.AdListener
import com.velvovik.mediation.core.Ad
import com.velvovik.sdk.AdFormat
import com.velvovik.sdk.base.CASHandler
import org.json.JSONObject
import kotlin.math.round
import kotlin.math.roundToLong

internal class AdImpression(
    ad: Ad,
    val format: AdFormat,
    @JvmField val casId: String
) : ImpressionInfo, AdEventListener, AdListener {

    /**
     * Bit set of FLAG_SHOWN, FLAG_RECORDED and FLAG_CLICKED, changed only through checkAndSetFlag.
     */
    var flags = 0

    @JvmField
    val adapter = Services.getAdapter(casId)

    var source: AdSource = AdSource.empty()
        private set

    /**
     * Copied from the ad; 0 makes updateRevenue store zero and makes reportImpression skip
     * analytics.
     */
    private var revenuePrecision = 0

    /**
     * Cost per mille rounded to three decimals, scaled when the tracking service sets flag 0x200.
     */
    override var revenue = 0.0
        private set

    override var unitId: String? = null
        private set

    override var creativeId: String? = null
        private set

    /**
     * Appended to the source name by networkName when the ad's request carried it.
     */
    private val networkSuffix: String? = MediationChain.getUnitSourceParameter(ad)

    override val logTag: String
        get() = format.label

    override val sourceId: Int
        get() = source.id

    /**
     * Services.impressionRevenue holds each revenue times 1000, so dividing by 1E06 gives dollars:
     * one impression at revenue 2.0 adds 2000, which reads back as 0.002.
     */
    override val totalRevenue: Double
        get() = Services.impressionRevenue / 1E06

    /**
     * Value of a single impression: a CPM of 1.5 gives 0.0015.
     */
    val revenueUsd: Double
        get() = revenue / 1000.0

    override val impressionDepth: Int
        get() = Services.impressionDepth

    init {
        onForceImpression(ad)
        // Event code 2 goes to managers at creation; the first click posts 4 to
        // managers and a recorded impression sends 3.
        adapter.managers.post(2, format, ad)
        Services.getAdRegistry().register(ad)
    }

    /**
     * Returns true when the flag was already set; otherwise sets it and returns false, so callers
     * treat true as a repeat and stop.
     */
    fun checkAndSetFlag(flag: Int): Boolean {
        if (flags and flag == flag) {
            return true
        }
        flags = flags or flag
        return false
    }

    /**
     * Re-reads every per-ad value; called at construction, from onShown while no impression is
     * recorded, and again when one is recorded.
     */
    private fun onForceImpression(ad: Ad) {
        unitId = ad.unitId
        creativeId = ad.creativeId
        revenuePrecision = ad.revenuePrecision
        updateRevenue(ad)
        updateSource(ad)
    }

    fun updateRevenue(ad: Ad) {
        revenue = if (revenuePrecision == 0) {
            0.0
        } else {
            val service = adapter.statistics
            // Bit 0x200 of the tracking service flags applies coreRevenueScale; otherwise the
            // factor is 1.
            val coreFactor = if ((service.flags and 0x200) == 0x200)
                service.coreRevenueScale else 1f
            // Rounds to three decimals: CPM 1.23456 with factor 1 gives round(1234.56)/1000 =
            // 1.235.
            round(ad.costPerMille * coreFactor * 1000.0) / 1000.0
        }
    }

    fun updateSource(ad: Ad) {
        // A source carried in UnitExtras is used only when its id matches the ad's current
        // sourceId; otherwise the id is looked up, so a changed sourceId is not hidden by an older
        // extra.
        val unitSource = (ad.extras as? UnitExtras)?.source
        source = if (unitSource != null && ad.sourceId == unitSource.id)
            unitSource
        else AdSource[ad.sourceId]
    }

    /**
     * Returns true only on the first call for this instance.
     */
    fun onShown(ad: Ad): Boolean {
        if (checkAndSetFlag(FLAG_SHOWN)) {
            return false
        }
        // Before an impression is recorded the ad's values are re-read; once it is recorded they
        // stay as they were at recording.
        if (flags and FLAG_RECORDED != FLAG_RECORDED) {
            onForceImpression(ad)
        }
        if (CasSdk.settings.debugMode) {
            // Source id 32 uses the ad's own sourceName; other ids are resolved through
            // SourceNames.
            val source = if (ad.sourceId == 32) {
                ad.sourceName
            } else SourceNames.nameOf(ad.sourceId)

            logInfo("Shown creative ${ad.creativeId} ", source)
        }
        return true
    }

    /**
     * Every click is logged in debug mode, but event 4 is posted only for the first one.
     */
    fun onClick(ad: Ad) {
        if (CasSdk.settings.debugMode) {
            val source = if (ad.sourceId == 32) {
                ad.sourceName
            } else SourceNames.nameOf(ad.sourceId)

            logInfo("Click", source)
        }

        if (checkAndSetFlag(FLAG_CLICKED)) {
            return
        }
        adapter.managers.post(4, format, ad)
    }

    /**
     * Returns true only the first time; later calls change nothing.
     */
    fun onImpressionRecorded(ad: Ad): Boolean {
        if (checkAndSetFlag(FLAG_RECORDED)) {
            return false
        }
        ad.extras?.let {
            val billingCallback = it.getParameter("cas_bid_bill")
            if (billingCallback != null) {
                // The parameter is cleared before the notice runs, so it fires at most once; the
                // stored value is run as a Runnable on the executor.
                it.setParameter("cas_bid_bill", null)
                if (CasSdk.settings.debugMode) {
                    val source = if (ad.sourceId == 32) {
                        ad.sourceName
                    } else SourceNames.nameOf(ad.sourceId)

                    Log.println(Log.VERBOSE, "CAS.AI", "$logTag > $source: Post billing notice")
                }
                CASHandler.execute(billingCallback as Runnable)
            }
        }

        // A nonzero code is sent through BundleSender in reportImpression: 32 for a revenue drop,
        // 64 for an ad with no CPM and precision 0.
        var bundleMessage = 0

        if (ad.costPerMille > 0) {
            val fellRate = 0.2
            val scale = 1.0 - if ((adapter.statistics.flags and 0x200) == 0x200)
                adapter.statistics.coreRevenueScale else 1f

            // Compares the revenue stored earlier with the ad's current CPM, before
            // onForceImpression overwrites it. With factor 1 the scale is 0: stored 2.0 and new
            // CPM 1.5 give 0.5 > 0.4, so code 32 is set. With factor 0.9 the allowed drop grows to
            // 30%.
            if (revenue - ad.costPerMille > revenue * (fellRate + scale)) {
                // More than 20% fell.
                if (CasSdk.settings.debugMode) {
                    val source = if (ad.sourceId == 32) {
                        ad.sourceName
                    } else SourceNames.nameOf(ad.sourceId)

                    logInfo("Revenue fell more than 20%", source)
                }
                bundleMessage = 32
            }
        } else if (ad.revenuePrecision == 0) {
            bundleMessage = 64
        }

        // The refresh comes after the drop check, so the reported revenue reflects the ad's final
        // CPM.
        onForceImpression(ad)
        Services.impressionDepth++
        if (revenue > 0.0) {
            // Stored times 1000 and rounded, so the Long total keeps three decimals; zero revenue
            // leaves the total unchanged.
            Services.impressionRevenue += (revenue * 1000.0).roundToLong()
        }

        // The counters are already updated here, so the values saved later on the executor include
        // this impression.
        CASHandler.post {
            reportImpression(bundleMessage, this, ad)
        }
        return true
    }


    private fun logInfo(event: String, sourceName: String?) {
        Log.println(
            Log.DEBUG, "CAS.AI",
            "${logTag} > $sourceName: $event"
        )
    }

    val networkName: String
        get() = if (networkSuffix != null)
            source.name + networkSuffix else source.name

    /**
     * Maps revenuePrecision 0 to 2, 1 to 1 and any other value to 0.
     */
    override fun getPrecision(): Int {
        return when (revenuePrecision) {
            0 -> 2
            1 -> 1
            else -> 0
        }
    }

    private companion object {
        /**
         * The flags are distinct powers of two, so checkAndSetFlag tests each one on its own.
         */
        private const val FLAG_RECORDED = 0x2
        private const val FLAG_SHOWN = 0x1
        private const val FLAG_CLICKED = 0x8

        @JvmStatic
        private fun reportImpression(bundleMessage: Int, ad: AdImpression, sdkAd: Ad) {
            if (bundleMessage != 0) {
                BundleSender(
                    bundleMessage,
                    ad.casId,
                    null,
                    ad.source.id,
                    ad.format,
                    null
                ).run()
            }

            val services = Services
            services.contextService.application()?.let { context ->
                try {
                    // Writes the current depth and revenue totals from Services to shared
                    // preferences.
                    context.getSharedPreferences("com.cleversolutions.ads.file", 0)
                        .edit {
                            putInt("prefs_impression_depth", services.impressionDepth)
                            putLong("prefs_impression_revenue", services.impressionRevenue)
                        }
                } catch (e: Throwable) {
                    CasLog.log(
                        "Service: Edit CAS Prefs failed",
                        StackTraces.describe(e, StringBuilder(": ")), 6, "CAS.AI"
                    )
                }
            }

            // Analytics
            val service = ad.adapter.statistics
            // Analytics are skipped for precision 0 and for source id 31.
            if (ad.revenuePrecision != 0
                && ad.source.id != 31) {

                // Tenjin Analytics
                if ((service.flags and 0x1000) == 0x1000) {
                    services.tenjin?.let { tenjin ->
                        var tenjinSDK = tenjin.sdkInstance
                        // The SDK instance is resolved lazily by reflection on first use; with no
                        // instance no event is sent.
                        if (tenjinSDK == null) {
                            val sdkClass = InternalUtils.findClass("com.tenjin.android.TenjinSDK")
                            if (sdkClass == null) {
                                if (CasSdk.settings.debugMode)
                                    Log.println(Log.DEBUG, "CAS.AI", "Tenjin Service: SDK Not included")
                                services.tenjin = null
                            }
                            tenjinSDK = tenjin.initialize(sdkClass) ?: return@let
                        }
                        tenjin.impressionMethod?.let { transactionEvent ->
                            try {
                                transactionEvent.invoke(
                                    tenjinSDK,
                                    JSONObject()
                                        .put("ad_unit_id", ad.unitId)
                                        .put("creative_id", ad.creativeId ?: JSONObject.NULL)
                                        .put("network_name", ad.networkName)
                                        .put("revenue", ad.revenue)
                                        .put("revenue_precision", when (ad.revenuePrecision) {
                                            // Precision codes map to labels: 1 bid, 2 floor, 0
                                            // undisclosed, anything else floor.
                                            1 -> "bid"
                                            2 -> "floor"
                                            0 -> "undisclosed"
                                            else -> "floor"
                                        })
                                        .put("format", ad.format.label.lowercase())
                                        .put("ad_revenue_currency", "USD")
                                )

                                if (CasSdk.settings.debugMode)
                                    Log.println(Log.VERBOSE, "CAS.AI", "Tenjin Service: Impression event")
                            } catch (e: Throwable) {
                                CasLog.log(
                                    "Tenjin Service: Impression event failed",
                                    StackTraces.describe(e, StringBuilder(": ")), 6, "CAS.AI"
                                )
                            }
                        }
                    }
                }

                val serviceFlags = service.flags
                // Bits 0x80 and 0x100 enable revenue reporting, and both are passed on to
                // logAdRevenue.
                val primaryTracking = (serviceFlags and 0x80) == 0x80
                val secondaryTracking = (serviceFlags and 0x100) == 0x100
                if (primaryTracking || secondaryTracking) {
                    // With bit 0x400, or bit 0x800 for bundle formats, revenue is added to
                    // bundleRevenue instead of being logged per impression.
                    if ((serviceFlags and 0x400) == 0x400
                        || ((serviceFlags and 0x800) == 0x800
                                && ad.format.isBundleFormat())
                    ) {
                        // Add to bundle Revenue
                        // Ignore unknown Revenue
                        if (ad.revenueUsd > 0.0) {
                            // Uses the same times-1000 encoding as Services.impressionRevenue, and
                            // the total is then saved.
                            service.bundleRevenue += (ad.revenue * 1000).roundToLong()

                            services.contextService.application()?.let { context ->
                                try {
                                    context.getSharedPreferences("com.cleversolutions.ads.file", 0)
                                        .edit {
                                            putLong("impression_revenue_bundle", service.bundleRevenue)
                                        }
                                } catch (e: Throwable) {
                                    CasLog.log(
                                        "Service: Edit CAS Prefs failed",
                                        StackTraces.describe(e, StringBuilder(": ")), 6, "CAS.AI"
                                    )
                                }
                            }
                            if (CasSdk.settings.debugMode)
                                Log.println(Log.DEBUG, "CAS.AI", "Analytics service: Impression added to bundle")
                        }
                    } else {
                        services.analytics?.logAdRevenue(ad.networkName, ad.format.label, ad.unitId, ad.revenueUsd,
                            service.requiredRevenueScale, secondaryTracking, primaryTracking)
                    }
                }
            }

            // Event 3 goes to the loaders after analytics and before the summary log.
            ad.adapter.managers.send(3, ad.format, sdkAd)

            // Logs Payload
            Log.println(Log.INFO, "CAS.AI", StringBuilder(ad.logTag)
                .append(" Ad Impression ")
                .append(ad.networkName)
                .apply {
                    // A value is printed only when revenueUsd is positive, with a symbol per
                    // precision code: 1 '=', 2 '>', 3 '~', others '?'.
                    if (ad.revenueUsd > 0.0) {
                        append(" | Value ")
                        append(when (ad.revenuePrecision) {
                            1 -> "="
                            2 -> ">"
                            3 -> "~"
                            else -> "?"
                        })
                        append(" ")
                        append("$")
                        append(Services.revenueFormat.format(ad.revenueUsd))
                    }
                }
                .apply {
                    // Empty creative ids are left out, while the unit id is always printed, even
                    // when null.
                    ad.creativeId?.let {
                        if (it.isNotEmpty()) {
                            append(" | CreativeId: ")
                            append(it)
                        }
                    }
                    append(" | UnitId: ")
                    append(ad.unitId)
                    Services.geoInfo.country?.let {
                        append(" | Country: ")
                        append(it)
                    }
                }
                .append(" | CAS: ").append("4.0.2")
                .append(" | API: ").append(Build.VERSION.SDK_INT)
                .append(" | Device: ").append(Build.MANUFACTURER).append(" ").append(Build.MODEL)
                .toString())
            // The observer is notified last, after all reporting for this impression.
            services.impressionObserver.onImpression(sdkAd)
        }
    }
}
