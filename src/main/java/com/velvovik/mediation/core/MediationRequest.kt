/*
 * A load request as a network adapter sees it, and its kinds per format.
 */
package com.velvovik.mediation.core

import ads.AdError
import com.velvovik.sdk.AdFormat
import com.velvovik.sdk.AdSize

internal interface MediationRequest {
    val adFormat: AdFormat
    val casId: String
    /** The group of the unit in the configuration, such as "Core". */
    val networkGroup: String
    val bidResponse: BiddingAd?
    /** The settings of the unit to load. */
    val unitSettings: AdExtras?

    fun onAdLoaded(ad: MediationAd)

    fun onFailure(error: AdError)
}

internal interface InterstitialAdRequest : MediationRequest

internal interface RewardedAdRequest : MediationRequest

internal interface AppOpenAdRequest : MediationRequest

internal interface NativeAdRequest : MediationRequest

internal interface AdViewRequest : MediationRequest {
    fun getAdSize(): AdSize

    /** 0 smart, 1 standard, 2 leaderboard, 3 medium rectangle. */
    fun getSizeType(): Int
}
