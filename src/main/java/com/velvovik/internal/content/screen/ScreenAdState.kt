/*
 * Holds per-ad state for a screen ad: the two listener slots read by ScreenAd and an auto-show
 * choice. It serves as callbacks, request handler and capabilities for mediation screen ads.
 * Loaded ads are bound through bindAd, while error codes and ad values are ignored.
 */
package com.velvovik.internal.content.screen

import ads.AdValue
import ads.ContentListener
import cas.CasSdk
import com.velvovik.internal.content.AdRequest
import com.velvovik.mediation.core.AdRequestHandler
import com.velvovik.mediation.core.MediationRequest
import com.velvovik.mediation.core.MediationScreenAd
import com.velvovik.mediation.core.ScreenAdCallbacks
import com.velvovik.mediation.core.ScreenAdCapabilities
import com.velvovik.sdk.AdFormat
import com.velvovik.sdk.screen.ScreenDisplayListener

internal class ScreenAdState(format: AdFormat, casId: String) :
    AdRequest(format, casId), ScreenAdCallbacks, AdRequestHandler, ScreenAdCapabilities {

    var displayListener: ScreenDisplayListener? = null
    var contentListener: ContentListener? = null

    override fun onErrorCode(code: Int) {
        // No-op
    }

    override fun onAdLoaded(ad: MediationScreenAd) {
        bindAd(null, ad)
    }

    override fun onAdValue(value: AdValue) {
        // No-op
    }

    /**
     * Null means unset, so isAutoShowEnabled falls back to CasSdk.settings.defaultAutoShow.
     * applyRequest copies the value, including null, only from another ScreenAdState.
     */
    private var autoShow: Boolean? = null

    override fun setAutoShow(enable: Boolean) {
        autoShow = enable
    }

    override fun applyRequest(request: MediationRequest) {
        if (request is ScreenAdState) {
            autoShow = request.autoShow
        }
    }

    override fun isAutoShowEnabled(): Boolean {
        return autoShow ?: CasSdk.settings.defaultAutoShow
    }
}
