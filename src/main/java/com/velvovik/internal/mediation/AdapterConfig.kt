/*
 * The settings and state of one adapter: its CAS ID, network, init status and last error, and the
 * network's settings from the remote configuration.
 */
package com.velvovik.internal.mediation

import ads.AdError
import ads.InitializationListener
import com.velvovik.internal.JsonUtils
import com.velvovik.internal.content.AbstractParameters
import com.velvovik.mediation.core.InitRequest
import com.velvovik.mediation.core.MediationAdapter
import org.json.JSONObject

internal class AdapterConfig(private val adapter: MediationAdapter) : AbstractParameters(null) {

    var casId = ""
        private set
    var networkName = adapter.javaClass.simpleName
        private set
    var networkId = -1
        private set
    /** Version of the registered adapter and its SDK; null until the adapter is registered. */
    var adapterInfo: String? = null
        private set
    @Volatile
    var status = NONE
    @Volatile
    var lastError: AdError? = null
    /** Delay before a failed initialization is tried again. */
    var timeout = DEFAULT_TIMEOUT
    /** Whether the network may reload its ads itself. */
    var reloadEnabled = true

    override val label: String
        get() = networkName

    fun applyCasId(casId: String) {
        this.casId = casId
    }

    fun applyNetworkName(name: String) {
        networkName = name
    }

    fun registerAdapter(id: Int, adapter: MediationAdapter) {
        networkId = id
        adapterInfo = adapter.adapterVersion + " (SDK " + adapter.getSDKVersion() + ")"
    }

    fun resetTimeout(timeout: Int) {
        this.timeout = timeout
    }

    /** Takes the given settings, or else the network's settings in the configuration. */
    fun applyRemote(data: RemoteConfigData, settings: JSONObject?) {
        val json = settings ?: data.networkSettings.getOrNull(networkId) ?: return
        synchronized(lock) {
            params = JsonUtils.toSettings(json)
        }
    }

    /**
     * Adds the listener to the main adapter's listeners; returns the init request, or null while
     * an initialization runs.
     */
    fun prepareInit(casId: String, listener: InitializationListener?): InitRequest? {
        applyCasId(casId)
        if (listener != null && adapter is MainAdAdapter) {
            synchronized(adapter) {
                (adapter.listeners ?: ArrayList<InitializationListener>().also { adapter.listeners = it })
                    .add(listener)
            }
        }
        if (status == INITIALIZING) return null
        status = INITIALIZING
        return adapter.initRequest
    }

    companion object {
        const val NONE = 0
        const val INITIALIZING = 1
        const val READY = 2
        const val FAILED = 3
        const val DEFAULT_TIMEOUT = 60000
        const val MAX_TIMEOUT = 3600000
    }
}
