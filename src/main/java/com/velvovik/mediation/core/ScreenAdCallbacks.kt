/*
 * What a screen ad request takes from a network: its loaded ad, error codes and paid values; the
 * request settings it copies; and its auto-show choice.
 */
package com.velvovik.mediation.core

import ads.AdValue

internal interface ScreenAdCallbacks {
    fun onAdLoaded(ad: MediationScreenAd)

    fun onErrorCode(code: Int)

    fun onAdValue(value: AdValue)
}

internal interface AdRequestHandler {
    fun applyRequest(request: MediationRequest)
}

internal interface ScreenAdCapabilities {
    fun setAutoShow(enable: Boolean)

    fun isAutoShowEnabled(): Boolean
}
