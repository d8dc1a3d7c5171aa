/*
 * Fails a show that the network has not reported as shown within the given time.
 */
package com.velvovik.internal.content.screen

import ads.AdError
import com.velvovik.sdk.base.CASHandler

internal object ShowTimeout {
    @JvmStatic
    fun schedule(timeoutMs: Int, code: Int, ad: ScreenAd) {
        ScreenAd.activeTimer?.cancel()
        ScreenAd.activeTimer = CASHandler.postDelayed(timeoutMs) {
            ScreenAd.activeTimer = null
            val content = ad.currentAd
            if (ScreenAd.shownAd === ad && content != null) {
                ad.failShow(content, AdError(code, "The ad was not shown within $timeoutMs ms"))
            }
        }
    }
}
