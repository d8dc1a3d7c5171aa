/*
 * The SDK's global settings.
 */
package cas

import com.velvovik.internal.mediation.AdsSettingsImpl

internal object CasSdk {
    @JvmStatic
    val settings = AdsSettingsImpl()
}
