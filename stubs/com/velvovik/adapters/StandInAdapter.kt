/*
 * Stand-in for the ad networks' SDK adapters (Demo and AdMob), which MediationNetwork finds by class
 * name. A load answers from the unit's own settings: "cpm" (the ad's cost per mille), "precision",
 * "no_fill" (1: no fill) and "load_error" (an error code). The ad shows when attached and reports
 * shown and impression, unless the unit's "silent" is 1; the host calls click and close as a user.
 */
package com.velvovik.adapters

import com.velvovik.internal.content.SourceLoadError
import com.velvovik.mediation.AdListener
import com.velvovik.mediation.core.AdExtras
import com.velvovik.mediation.core.AppOpenAdRequest
import com.velvovik.mediation.core.InitRequest
import com.velvovik.mediation.core.InterstitialAdRequest
import com.velvovik.mediation.core.MediationAdapter
import com.velvovik.mediation.core.MediationRequest
import com.velvovik.mediation.core.MediationScreenAd
import com.velvovik.mediation.core.RewardedAdRequest
import com.velvovik.sdk.base.CASHandler
import java.util.concurrent.atomic.AtomicInteger

internal open class StandInAdapter : MediationAdapter() {
    override val adapterVersion = "1.0.0"

    override fun getSDKVersion() = "stand-in"

    override fun initAds(request: InitRequest) = request.onSuccess()

    override fun loadAd(request: InterstitialAdRequest) = loadScreenAd(request)

    override fun loadAd(request: RewardedAdRequest) = loadScreenAd(request)

    override fun loadAd(request: AppOpenAdRequest) = loadScreenAd(request)

    private fun loadScreenAd(request: MediationRequest): StandInAd {
        val settings = request.unitSettings
        val ad = StandInAd(config.networkId, config.networkName, settings)
        val error = if (settings?.getIntParameter("no_fill", 0) == 1) 3
        else settings?.getIntParameter("load_error", 0) ?: 0
        CASHandler.post {
            if (error != 0) request.onFailure(SourceLoadError(error, "${config.networkName}: load failed"))
            else request.onAdLoaded(ad)
        }
        return ad
    }
}

internal class DemoAdapter : StandInAdapter()

internal class AdMobAdapter : StandInAdapter()

internal class StandInAd(
    override val sourceId: Int,
    override val sourceName: String,
    override val extras: AdExtras?
) : MediationScreenAd {
    override val unitId = extras?.label
    override val creativeId = "creative-" + creatives.incrementAndGet()
    override val costPerMille = extras?.getString("cpm")?.toDoubleOrNull() ?: 0.0
    override val revenuePrecision = extras?.getIntParameter("precision", if (costPerMille > 0) 1 else 0) ?: 0
    private var listener: AdListener? = null
    private var shown = false
    private var destroyed = false

    override val isExpired: Boolean
        get() = shown || destroyed

    override fun setListener(listener: AdListener) {
        this.listener = listener
    }

    override fun attach(renderer: Any) {
        shown = true
        displayed = this
        if (extras?.getIntParameter("silent", 0) == 1) return
        listener?.onAdShown(this)
        listener?.onAdImpression(this)
    }

    fun click() {
        listener?.onAdClicked(this)
    }

    fun close() {
        if (displayed === this) displayed = null
        listener?.onAdCompleted(this)
    }

    override fun destroy() {
        destroyed = true
        listener = null
    }

    companion object {
        private val creatives = AtomicInteger()

        /** The ad on screen, for the host to click and close. */
        @Volatile
        @JvmStatic
        var displayed: StandInAd? = null
    }
}
