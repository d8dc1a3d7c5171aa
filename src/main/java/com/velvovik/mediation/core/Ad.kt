/*
 * The ads a network hands back: what each tells of itself, and what loaded and screen ads can do.
 */
package com.velvovik.mediation.core

import com.velvovik.mediation.AdListener

internal interface Ad {
    val sourceId: Int
    val sourceName: String
    val unitId: String?
    val creativeId: String?
        get() = null
    val costPerMille: Double
        get() = 0.0
    /** 0 unknown, 1 the exact bid, 2 a floor, 3 an estimate. */
    val revenuePrecision: Int
        get() = 0
    val extras: AdExtras?
        get() = null
}

internal interface LoadedAd

internal interface MediationAd : Ad, LoadedAd {
    val isExpired: Boolean

    fun destroy()
}

internal interface MediationScreenAd : MediationAd {
    fun setListener(listener: AdListener)

    /** Shows the ad for the renderer that owns it. */
    fun attach(renderer: Any)
}

/** An ad that won an auction; its content is loaded afterwards. */
internal interface BiddingAd : MediationAd {
    fun loadContent(request: MediationRequest, price: Double, networkId: Int)
}
