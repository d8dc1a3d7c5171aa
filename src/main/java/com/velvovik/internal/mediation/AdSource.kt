/*
 * A source of ads: a unit of the configuration with its network, group and settings, or the bare
 * source of a network that AdSource[id] gives.
 */
package com.velvovik.internal.mediation

import com.velvovik.internal.content.UnitExtras
import java.util.concurrent.ConcurrentHashMap

internal class AdSource(
    val network: MediationNetwork,
    val name: String,
    val networkGroup: String,
    settings: HashMap<String, Any>?
) {
    val config = UnitExtras(settings, name, this)

    val id: Int
        get() = network.id

    @Volatile
    private var state: SourceStates? = null

    /**
     * EMPTY when the network is paused or, with requireFactoryClass, has no adapter; else whether
     * its adapter is initialized. The answer is kept until invalidate.
     */
    fun resolveState(requireFactoryClass: Boolean): SourceStates = state ?: run {
        val adapter = network.getAdapter(false)
        when {
            network.isPaused -> SourceStates.EMPTY
            requireFactoryClass && adapter === NoneAdapter.instance -> SourceStates.EMPTY
            adapter.isInitialized -> SourceStates.READY
            else -> SourceStates.NOT_INITIALIZED
        }
    }.also { state = it }

    fun invalidate() {
        state = null
    }

    companion object {
        private val byNetwork = ConcurrentHashMap<Int, AdSource>()

        /** The source of the network that loads directly, outside the configured units. */
        @JvmStatic
        val defaultInstance: AdSource
            get() = get(MediationNetwork.ADMOB.id)

        @JvmStatic
        fun empty(): AdSource = get(MediationNetwork.NONE.id)

        @JvmStatic
        operator fun get(sourceId: Int): AdSource = byNetwork.getOrPut(sourceId) {
            val network = MediationNetwork.byIndex(sourceId)
            AdSource(network, network.label, "", null)
        }
    }
}

internal enum class SourceStates { EMPTY, NOT_INITIALIZED, READY }
