/*
 * What a shown network ad reports back.
 */
package com.velvovik.mediation

import ads.AdError
import com.velvovik.mediation.core.MediationAd

internal interface AdListener {
    fun onAdShown(ad: MediationAd) {}

    fun onAdClicked(ad: MediationAd) {}

    fun onAdImpression(ad: MediationAd) {}

    fun onAdFailedToShow(ad: MediationAd, error: AdError) {}

    /** The ad is done: the user dismissed it. */
    fun onAdCompleted(ad: MediationAd) {}
}
