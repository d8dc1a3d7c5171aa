/*
 * The screen ad types that the legacy AdEventListener is told about.
 */
package ads

internal enum class AdType { Interstitial, Rewarded }
