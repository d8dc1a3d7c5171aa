/*
 * The SDK's settings: the app's choices and the metadata that it sets, and the load delay that
 * the configuration gives.
 */
package com.velvovik.internal.mediation

internal class AdsSettingsImpl : RemoteConfigListener {
    @Volatile
    var debugMode = false
    @Volatile
    var testMode = false
    /** 5 is manual loading: nothing loads unless the app asks. */
    @Volatile
    var loadingMode = 0
    /** Whether screen ads show by themselves when the app returns, unless an ad says. */
    @Volatile
    var defaultAutoShow = false
    /** How long after the session start ads wait before they load or show. */
    @Volatile
    var loadDelayMillis = 0
    private val metadata = HashMap<String, String>()

    fun getMetadata(key: String): String? = synchronized(metadata) { metadata[key] }

    fun setMetadata(key: String, value: String?) {
        synchronized(metadata) { if (value == null) metadata.remove(key) else metadata[key] = value }
    }

    override fun onRemoteConfig(adapter: MainAdAdapter) {
        loadDelayMillis = adapter.config.getIntParameter("ad_load_delay_sec", 0) * 1000
    }
}
