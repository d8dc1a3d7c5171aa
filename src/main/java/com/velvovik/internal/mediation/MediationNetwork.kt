/*
 * The networks that mediation can load from. Each network's adapter is found by class name
 * (com.velvovik.adapters.<label>Adapter); without it, or while the network is paused, the network
 * answers with NoneAdapter.instance.
 */
package com.velvovik.internal.mediation

import android.util.Log
import cas.CasSdk
import com.velvovik.internal.StackTraces
import com.velvovik.mediation.core.MediationAdapter

internal enum class MediationNetwork(val id: Int, val label: String) {
    ADMOB(0, "AdMob"),
    MAX(1, "MAX"),
    IRONSOURCE(2, "IronSource"),
    DEMO(3, "Demo"),
    UNITY(4, "UnityAds"),
    META(5, "Meta"),
    PANGLE(6, "Pangle"),
    MINTEGRAL(7, "Mintegral"),
    CHARTBOOST(8, "Chartboost"),
    INMOBI(9, "InMobi"),
    CUSTOM(32, "Custom"),
    MAIN(33, "Main"),
    NONE(-1, "None");

    @Volatile
    var isPaused = false
        private set
    @Volatile
    private var adapter: MediationAdapter? = null

    val adapterClassName: String
        get() = "com.velvovik.adapters.${label}Adapter"

    /** The network's adapter, made once; logErrors tells why it could not be made. */
    fun getAdapter(logErrors: Boolean): MediationAdapter {
        if (isPaused) return NoneAdapter.instance
        adapter?.let { return it }
        return synchronized(this) {
            adapter ?: try {
                val made = Class.forName(adapterClassName).getDeclaredConstructor().newInstance()
                        as MediationAdapter
                made.config.applyNetworkName(label)
                made.config.registerAdapter(id, made)
                adapter = made
                made
            } catch (e: ClassNotFoundException) {
                if (logErrors && CasSdk.settings.debugMode)
                    Log.println(Log.DEBUG, "CAS.AI", "$label: adapter $adapterClassName not found")
                NoneAdapter.instance
            } catch (e: Throwable) {
                if (logErrors) Log.println(
                    Log.ERROR, "CAS.AI",
                    "$label: create adapter failed" + StackTraces.describe(e, StringBuilder(": "))
                )
                NoneAdapter.instance
            }
        }
    }

    companion object {
        /** The networks that the configuration may give settings for, by id. */
        const val COUNT = 10

        @JvmStatic
        fun byIndex(index: Int): MediationNetwork = entries.firstOrNull { it.id == index } ?: NONE

        @JvmStatic
        fun byLabel(label: String): MediationNetwork =
            entries.firstOrNull { it.label.equals(label, true) } ?: NONE

        /** Pauses the named networks: their units are skipped until the process ends. */
        @JvmStatic
        fun pause(labels: List<String>, reason: String) {
            for (label in labels) {
                val network = byLabel(label.trim())
                if (network == NONE) continue
                network.isPaused = true
                Log.println(Log.WARN, "CAS.AI", "${network.label}: paused by $reason")
            }
        }
    }
}
