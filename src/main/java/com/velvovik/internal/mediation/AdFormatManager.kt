/*
 * The main adapter's loader of one format: a bidding ad whose content is the first ad that its
 * units, in priority order, load; an ad that a unit loaded and nobody took stays cached there.
 */
package com.velvovik.internal.mediation

import ads.AdError
import android.util.Log
import cas.CasSdk
import com.velvovik.mediation.core.Ad
import com.velvovik.mediation.core.BiddingAd
import com.velvovik.mediation.core.MediationRequest
import com.velvovik.sdk.AdFormat
import com.velvovik.sdk.base.CASHandler

internal class AdFormatManager(val format: AdFormat, val casId: String) : BiddingAd {

    val units = ArrayList<SourceLoader>()
    /** The content request waiting for an ad, and the least cost per mille it takes. */
    @Volatile
    var listener: MediationRequest? = null
    var options = 0.0
    private var next = 0
    private val failedNetworks = HashSet<Int>()

    override val sourceId: Int
        get() = MediationNetwork.MAIN.id
    override val sourceName: String
        get() = MediationNetwork.MAIN.label
    override val unitId: String?
        get() = null
    override val isExpired: Boolean
        get() = false

    override fun loadContent(request: MediationRequest, price: Double, networkId: Int) {
        listener = request
        options = price
        restore()
    }

    /** Serves the waiting request from the cache, or else loads the units from the first. */
    @Synchronized
    fun restore() {
        if (listener == null) return
        units.firstOrNull { accepts(it) }?.let { return deliver(it) }
        next = 0
        loadNext()
    }

    @Synchronized
    fun onUnitLoaded(unit: SourceLoader) {
        if (listener == null) return
        if (accepts(unit)) deliver(unit) else loadNext()
    }

    @Synchronized
    fun onUnitFailed() {
        if (listener != null) loadNext()
    }

    /** Units of a network that failed the request are skipped until the manager is rebuilt. */
    @Synchronized
    fun onSourceFailed(networkId: Int, error: AdError) {
        failedNetworks += networkId
    }

    /** 2: an ad was taken for display; 3: its impression; 4: its first click. */
    fun onAdEvent(event: Int, ad: Ad) {
        if (event == 2) units.forEach { it.release(ad) }
        if (CasSdk.settings.debugMode) {
            Log.println(Log.DEBUG, "CAS.AI", "${format.label} > ${ad.sourceName}: Event $event")
        }
    }

    private fun accepts(unit: SourceLoader): Boolean =
        unit.loadedSource()?.getAd()?.let { it.costPerMille >= options } == true

    private fun loadNext() {
        while (next < units.size) {
            val unit = units[next++]
            if (unit.info.source.id !in failedNetworks) return unit.load()
        }
        val request = listener ?: return
        listener = null
        request.onFailure(AdError(3, "No fill from ${units.size} units"))
    }

    private fun deliver(unit: SourceLoader) {
        val request = listener ?: return
        val ad = unit.getAd() ?: return
        listener = null
        unit.release(ad)
        request.onAdLoaded(ad)
    }

    override fun destroy() {
        listener = null
        units.forEach { it.destroy() }
    }
}

internal object AdFormatManagerFactory {
    /** A manager of the units with weight above zero, by weight; null when there is none. */
    @JvmStatic
    fun create(
        format: AdFormat, casId: String, data: RemoteConfigData, weights: FloatArray?
    ): AdFormatManager? {
        val manager = AdFormatManager(format, casId)
        weights?.forEachIndexed { index, weight ->
            val unit = data.units.getOrNull(index)
            if (weight > 0f && unit != null) {
                manager.units += SourceLoader(SourceLoader.Info(unit, weight.toDouble()), manager)
            }
        }
        if (manager.units.isEmpty()) return null
        manager.units.sortByDescending { it.info.priority }
        return manager
    }
}

/** Hands the event to the manager of the format on the main thread. */
internal fun Array<AdFormatManager?>.post(event: Int, format: AdFormat, ad: Ad) {
    CASHandler.post { send(event, format, ad) }
}

internal fun Array<AdFormatManager?>.send(event: Int, format: AdFormat, ad: Ad) {
    getOrNull(format.index)?.onAdEvent(event, ad)
}
