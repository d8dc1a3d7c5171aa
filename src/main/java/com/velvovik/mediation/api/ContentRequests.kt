package com.velvovik.mediation.api

import com.velvovik.internal.content.AdRequest
import com.velvovik.mediation.core.BiddingAd
import com.velvovik.mediation.core.MediationRequest

internal object ContentRequests {
    /**
     * The request for the content of an ad that won: its results go to the listener, and it
     * carries no source of its own, so a failure of the content is final.
     */
    @JvmStatic
    fun create(ad: BiddingAd, listener: AdLoadListener, request: MediationRequest): MediationRequest =
        AdRequest(request.adFormat, request.casId).also {
            it.bindParent(request as AdRequest)
            it.bid = ad
            it.callback = listener
        }
}
