/*
 * Loads one unit of a format manager and keeps its ad until the ad is handed on.
 */
package com.velvovik.internal.mediation

import ads.AdError
import android.util.Log
import com.velvovik.internal.content.AdRequest
import com.velvovik.mediation.api.AdLoadListener
import com.velvovik.mediation.core.Ad
import com.velvovik.mediation.core.LoadedAd
import com.velvovik.mediation.core.MediationAd
import com.velvovik.mediation.core.MediationRequest

internal class SourceLoader(val info: Info, private val manager: AdFormatManager) : AdLoadListener {

    /** The unit and its weight for the format, which orders the units. */
    class Info(val source: AdSource, val priority: Double)

    @Volatile
    private var ad: MediationAd? = null
    @Volatile
    private var request: AdRequest? = null

    fun loadedSource(): SourceLoader? = if (ad?.isExpired == false) this else null

    fun getAd(): MediationAd? = ad

    fun load() {
        val request = AdRequest(manager.format, manager.casId)
        request.source = info.source
        request.adapter = info.source.network.getAdapter(true)
        this.request = request
        MediationChain.start(request, this)
    }

    /** Lets go of the ad, which someone else now shows. */
    fun release(ad: Ad) {
        if (this.ad === ad) this.ad = null
    }

    fun destroy() {
        request?.callback = null
        request = null
        ad?.destroy()
        ad = null
    }

    override fun getLogTag(): String = manager.format.label + " > " + info.source.name

    override fun onAdCreated(request: MediationRequest, content: LoadedAd) {}

    override fun onAdLoaded(request: MediationRequest, ad: MediationAd) {
        if (request !== this.request) return
        this.ad = ad
        manager.onUnitLoaded(this)
    }

    override fun onAdLoadFailed(request: MediationRequest, error: AdError) {
        if (request !== this.request) return
        Log.println(Log.WARN, "CAS.AI", "$logTag: Failed: $error")
        manager.onUnitFailed()
    }
}
