/*
 * The ad formats; index is the slot of a format in the per-format arrays.
 */
package com.velvovik.sdk

internal enum class AdFormat(val label: String) {
    BANNER("Banner"),
    INTERSTITIAL("Interstitial"),
    REWARDED("Rewarded"),
    APP_OPEN("AppOpen"),
    NATIVE("Native"),
    MEDIUM_RECTANGLE("MediumRectangle");

    val index: Int
        get() = ordinal

    fun isAdView() = this == BANNER || this == MEDIUM_RECTANGLE

    /** Formats shown often enough that their revenue may be reported in bundles. */
    fun isBundleFormat() = isAdView() || this == NATIVE
}
