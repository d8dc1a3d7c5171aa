/*
 * Legacy listener of a screen ad: told when the ad is ready and when its load failed.
 */
package ads

internal interface AdEventListener {
    fun onAdLoaded(type: AdType) {}

    fun onAdFailed(type: AdType, error: String) {}
}
