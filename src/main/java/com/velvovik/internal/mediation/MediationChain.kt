/*
 * Starts the load of a request through its adapter: a network's, the direct source's, or the main
 * adapter, whose format manager then loads the content as a bidding ad.
 */
package com.velvovik.internal.mediation

import ads.AdError
import com.velvovik.internal.content.AdRequest
import com.velvovik.internal.content.ExceptionWithCause
import com.velvovik.mediation.api.AdLoadListener
import com.velvovik.mediation.core.Ad
import com.velvovik.mediation.core.AdViewRequest
import com.velvovik.mediation.core.AppOpenAdRequest
import com.velvovik.mediation.core.BiddingAd
import com.velvovik.mediation.core.InterstitialAdRequest
import com.velvovik.mediation.core.NativeAdRequest
import com.velvovik.mediation.core.RewardedAdRequest
import com.velvovik.sdk.AdFormat

internal object MediationChain {

    /** The source of loads that go through the main adapter's format managers. */
    @JvmStatic
    val fallbackSource: AdSource
        get() = AdSource[MediationNetwork.MAIN.id]

    @Volatile
    @JvmStatic
    var lastCasId: String? = null

    @JvmStatic
    fun start(request: AdRequest, listener: AdLoadListener) {
        request.attachLoader(listener)
        val adapter = request.adapter
            ?: request.sourceAdapter?.source?.network?.getAdapter(true)
            ?: return request.onFailure(AdError.NOT_INITIALIZED)
        if (adapter !is MainAdAdapter && !adapter.isInitialized) {
            adapter.config.prepareInit(request.casId, null)?.initEarly()
        }
        val ad = try {
            when (request.adFormat) {
                AdFormat.INTERSTITIAL -> adapter.loadAd(request as InterstitialAdRequest)
                AdFormat.REWARDED -> adapter.loadAd(request as RewardedAdRequest)
                AdFormat.APP_OPEN -> adapter.loadAd(request as AppOpenAdRequest)
                AdFormat.NATIVE -> adapter.loadAd(request as NativeAdRequest)
                else -> adapter.loadAd(request as AdViewRequest)
            }
        } catch (e: Throwable) {
            return request.onFailure(ExceptionWithCause("Load failed", e))
        }
        when (ad) {
            null -> {}
            is BiddingAd -> listener.onAdLoaded(request, ad)
            else -> listener.onAdCreated(request, ad)
        }
    }

    /** The network that filled the unit's ad for it, as a suffix of the source name. */
    @JvmStatic
    fun getUnitSourceParameter(ad: Ad): String? = ad.extras?.getString("unit_source")?.let { "/$it" }
}
