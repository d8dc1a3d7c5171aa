/*
 * Listener of a screen ad's display; when set, it takes the place of the legacy listeners.
 */
package com.velvovik.sdk.screen

import ads.AdError
import ads.ImpressionInfo
import com.velvovik.sdk.AdFormat

internal interface ScreenDisplayListener {
    fun onAdLoaded(impression: ImpressionInfo) {}

    fun onLoadFailed(format: AdFormat, error: AdError) {}

    fun onShown(impression: ImpressionInfo) {}

    fun onClick(impression: ImpressionInfo) {}

    fun onClosed(impression: ImpressionInfo) {}

    fun onDisplayFailed(format: AdFormat, error: AdError) {}
}
