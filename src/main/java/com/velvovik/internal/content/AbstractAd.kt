/*
 * An ad that loads through AdLoader and keeps what it loaded: the current ad with its impression.
 * The network's ad reports through AdListener.
 */
package com.velvovik.internal.content

import ads.AdError
import ads.ImpressionListener
import android.content.Context
import com.velvovik.internal.content.screen.ScreenAdState
import com.velvovik.mediation.AdListener
import com.velvovik.mediation.core.MediationAd
import com.velvovik.mediation.core.MediationRequest

internal abstract class AbstractAd(context: Context?, val content: AdRequest) :
    AdLoader(context, content), AdListener {

    var currentAd: MediationAd? = null
    var impression: AdImpression? = null
    var impressionCallback: ImpressionListener? = null

    override fun onLoaded(ad: MediationAd) = onLoaded(content, ad)

    open fun onLoaded(request: MediationRequest, ad: MediationAd) {
        attachAd(ad)
        onAdReady(ad)
    }

    /** Keeps the ad as the current one and opens its impression. */
    fun attachAd(ad: MediationAd) {
        currentAd = ad
        impression = AdImpression(ad, content.adFormat, content.casId)
    }

    open fun onAdReady(ad: MediationAd) {}

    override fun onFailed(error: AdError) {
        (content as? ScreenAdState)?.contentListener?.onLoadFailed(error)
        onLoadFailed(error)
    }

    open fun onLoadFailed(error: AdError) {}

    /** Once the current ad is used up, it is dropped and the next load runs. */
    open fun onStateChanged(isLoading: Boolean) {
        loading = isLoading
        if (currentAd?.isExpired != false) {
            currentAd = null
            loaded = false
        }
    }

    open fun onImpressionData(impression: AdImpression) {}

    override fun onAdImpression(ad: MediationAd) {
        val impression = impression ?: return
        if (impression.onImpressionRecorded(ad)) onImpressionData(impression)
    }

    /** Drops the ad that failed to show and reports the failure. */
    fun failShow(ad: MediationAd, error: AdError) {
        if (currentAd === ad) currentAd = null
        onAdFailedToShow(ad, error)
    }

    /** With autoload the ad loads now and again after each close or failure. */
    fun setAutoload(enabled: Boolean) {
        autoReload = enabled
        if (enabled && !loaded) loadAd(null)
    }
}
