/*
 * The remote configuration of one CAS ID, parsed from the JSON shape that the README documents.
 */
package com.velvovik.internal.mediation

import com.velvovik.internal.JsonUtils
import com.velvovik.sdk.AdFormat
import org.json.JSONObject

internal class RemoteConfigData(var source: String = "Default") {
    /** Set once run has applied this configuration. */
    var applied = false
    val units = ArrayList<AdSource>()
    /** Per format, the weight of each unit, parallel to units. */
    val formatWeights = arrayOfNulls<FloatArray>(7)
    /** Per network id, the network's settings. */
    val networkSettings = arrayOfNulls<JSONObject>(MediationNetwork.COUNT)
    /** Per format, the adapter that serves it outside the units. */
    val adapters = arrayOfNulls<String>(7)
    var path: String? = null
    var extras: JSONObject? = null

    /** Adds the other configuration's units behind these and takes its other values. */
    fun merge(other: RemoteConfigData) {
        val offset = units.size
        units.addAll(other.units)
        for (i in formatWeights.indices) {
            val weights = other.formatWeights[i] ?: continue
            formatWeights[i] = (formatWeights[i] ?: FloatArray(0)).copyOf(offset) + weights
        }
        other.networkSettings.forEachIndexed { i, it -> if (it != null) networkSettings[i] = it }
        other.adapters.forEachIndexed { i, it -> if (it != null) adapters[i] = it }
        path = other.path ?: path
        extras = other.extras ?: extras
    }

    companion object {
        @JvmStatic
        fun parse(json: JSONObject, source: String) = RemoteConfigData(source).apply {
            val unitList = json.optJSONArray("units")
            for (i in 0 until (unitList?.length() ?: 0)) {
                val unit = unitList!!.getJSONObject(i)
                units += AdSource(
                    MediationNetwork.byLabel(unit.getString("network")),
                    unit.getString("name"),
                    unit.optString("group", "Core"),
                    unit.optJSONObject("settings")?.let { JsonUtils.toSettings(it) }
                )
            }
            forEachFormat(json.optJSONObject("weights")) { format, weights ->
                val array = weights.getJSONArray(format.label)
                formatWeights[format.index] = FloatArray(array.length()) { array.getDouble(it).toFloat() }
            }
            json.optJSONObject("networks")?.let { networks ->
                for (label in networks.keys()) {
                    val id = MediationNetwork.byLabel(label).id
                    if (id in networkSettings.indices) networkSettings[id] = networks.getJSONObject(label)
                }
            }
            forEachFormat(json.optJSONObject("adapters")) { format, names ->
                adapters[format.index] = names.getString(format.label)
            }
            path = json.optString("path").ifEmpty { null }
            extras = json.optJSONObject("extras")
        }

        private inline fun forEachFormat(json: JSONObject?, block: (AdFormat, JSONObject) -> Unit) {
            for (format in AdFormat.entries) if (json?.has(format.label) == true) block(format, json)
        }
    }
}
