/*
 * The adapter of one network: it initializes the network's SDK and loads its ads. A format that
 * the network does not serve fails with error 10.
 */
package com.velvovik.mediation.core

import ads.AdError
import com.velvovik.internal.mediation.AdapterConfig
import com.velvovik.internal.services.PrivacyService

/**
 * Holds the adapter's status, last error and retry timeout; InitRequest reads and updates it, and
 * logTag takes the network name from it.
 */
internal abstract class MediationAdapter {

    val config = AdapterConfig(this)

    val initRequest = InitRequest(this)

    open val logTag: String
        get() = config.networkName

    open val activityClass: Class<*>? = null

    open val adapterVersion: String = ""

    open fun getSDKVersion(): String = ""

    /**
     * InitRequest.onSuccess sets READY and onFailure sets FAILED, so this turns false again after
     * a failed retry.
     */
    val isInitialized: Boolean
        get() = config.status == AdapterConfig.READY

    abstract fun initAds(request: InitRequest)

    /**
     * Each format overload fails the request through notServed and returns null unless a subclass
     * overrides it, so callers must handle a null ad.
     */
    open fun loadAd(request: AppOpenAdRequest): MediationAd? = notServed(request)

    open fun loadAd(request: NativeAdRequest): MediationAd? = notServed(request)

    open fun loadAd(request: AdViewRequest): MediationAd? = notServed(request)

    open fun loadAd(request: InterstitialAdRequest): MediationAd? = notServed(request)

    open fun loadAd(request: RewardedAdRequest): MediationAd? = notServed(request)

    open fun onUserPrivacyChanged(privacy: PrivacyService) {}

    /**
     * Error 10 goes to the request itself before null is returned, so the request's failure path
     * runs even though the caller only sees null; the message names the network by logTag and the
     * format by its label.
     */
    private fun notServed(request: MediationRequest): MediationAd? {
        request.onFailure(AdError(10, "$logTag does not serve the ${request.adFormat.label} format"))
        return null
    }
}
