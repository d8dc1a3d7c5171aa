/*
 * The user's privacy state: the opt-out of data sale that the app sets, the vendor consents that a
 * consent platform stores (IAB TCF, in the app's default preferences) and, from the configuration,
 * whether consent is required and the country.
 */
package com.velvovik.internal.services

import com.velvovik.internal.mediation.MainAdAdapter
import com.velvovik.internal.mediation.RemoteConfigListener

internal class PrivacyService : RemoteConfigListener {
    /** 1 when the user opted out of the sale of personal data, 2 when not, 0 unknown. */
    @Volatile
    var optOutStatus = 0
    @Volatile
    private var consentRequired = false

    fun isConsentRequired(): Boolean = consentRequired

    fun isRegionUnknown(): Boolean = Services.geoInfo.country == null

    /** The consent for a vendor id, or null when no consent platform stored one. */
    fun consentFor(vendorId: Int): Boolean? {
        val app = Services.contextService.application() ?: return null
        return app.getSharedPreferences(app.packageName + "_preferences", 0)
            .getString("IABTCF_VendorConsents", null)?.getOrNull(vendorId - 1)?.let { it == '1' }
    }

    override fun onRemoteConfig(adapter: MainAdAdapter) {
        consentRequired = adapter.config.getBooleanOrNull("consent_required") == true
        Services.geoInfo.country = adapter.config.getString("country")
    }
}
