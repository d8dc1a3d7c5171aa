/*
 * One load of one ad format for one CAS ID: the source and adapter it goes through, the listener
 * its results go to, and the per-format RequestQueue it completes in.
 */
package com.velvovik.internal.content

import ads.AdError
import com.velvovik.internal.mediation.AdSource
import com.velvovik.internal.mediation.MediationNetwork
import com.velvovik.internal.mediation.SourceAdapter
import com.velvovik.internal.mediation.SourceStates
import com.velvovik.internal.services.Services
import com.velvovik.mediation.api.AdLoadListener
import com.velvovik.mediation.core.AdExtras
import com.velvovik.mediation.core.AppOpenAdRequest
import com.velvovik.mediation.core.BiddingAd
import com.velvovik.mediation.core.InterstitialAdRequest
import com.velvovik.mediation.core.MediationAdapter
import com.velvovik.mediation.core.MediationAd
import com.velvovik.mediation.core.NativeAdRequest
import com.velvovik.mediation.core.RewardedAdRequest
import com.velvovik.sdk.AdFormat

internal open class AdRequest(format: AdFormat, override val casId: String) :
    InterstitialAdRequest, RewardedAdRequest, AppOpenAdRequest, NativeAdRequest {

    override var adFormat = format
    var source: AdSource? = null
    var adapter: MediationAdapter? = null
    /** What became of the last load: empty while it runs. */
    var statusText = ""
    var bid: BiddingAd? = null
    var callback: AdLoadListener? = null
    /** The source that loads directly, without the units of the configuration. */
    var sourceAdapter: SourceAdapter? = null
    var path: String? = null
    var sourceState: SourceStates? = null
    private var parent: AdRequest? = null

    val sourceName: String?
        get() = source?.name

    override val networkGroup: String
        get() = source?.networkGroup ?: ""

    override val bidResponse: BiddingAd?
        get() = bid

    override val unitSettings: AdExtras?
        get() = (source ?: sourceAdapter?.source)?.config

    fun attachLoader(loader: AdLoadListener) {
        callback = loader
    }

    /** Makes this request a part of the parent's load, under the parent's log tag. */
    fun bindParent(parent: AdRequest) {
        if (parent !== this) this.parent = parent
    }

    fun getLogTag(): String = parent?.getLogTag() ?: adFormat.label

    fun unavailableMessage(network: MediationNetwork): String =
        "Adapter of ${network.label} is not available, its units are skipped"

    /** Hands the loaded ad, or else the error, to the listener. */
    fun bindAd(error: AdError?, ad: MediationAd?) {
        val listener = callback ?: return
        if (ad != null) listener.onAdLoaded(this, ad)
        else listener.onAdLoadFailed(this, error ?: AdError(0))
    }

    override fun onAdLoaded(ad: MediationAd) = bindAd(null, ad)

    override fun onFailure(error: AdError) = bindAd(error, null)

    /** Completes this request in its RequestQueue, which then starts the next one. */
    fun finishLoad(error: AdError?) {
        statusText = error?.message ?: "Loaded"
        Services.findAdapter(casId)?.contents
            ?.get(if (adFormat.isAdView()) 0 else adFormat.index)
            ?.onRequestCompleted(this, error)
    }
}
