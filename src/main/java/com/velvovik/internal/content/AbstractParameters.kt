/*
 * Lock-guarded key-value store behind AdExtras. Keys are lower-cased with Locale.ROOT on set and
 * get, so "Key" and "KEY" share one entry. Subclasses may fill the map lazily in initParameters,
 * which runs whenever a read or write finds the map null.
 */
package com.velvovik.internal.content

import com.velvovik.mediation.core.AdExtras
import java.util.Locale

internal abstract class AbstractParameters(
    @JvmField var params: HashMap<String, Any>?
) : AdExtras {

    val lock = Any()

    override fun setParameter(key: String, value: Any?) {
        val lowerKey = key.lowercase(Locale.ROOT)
        synchronized(lock) {
            // A null value removes the key instead of storing null.
            if (value == null) {
                params?.remove(lowerKey)
            } else {
                if (params == null) {
                    initParameters()
                }
                // If initParameters left the map null, an empty one is created so the value is
                // kept.
                if (params == null) params = HashMap()
                params?.put(lowerKey, value)
            }
        }
    }

    override fun getParameter(key: String): Any? {
        return synchronized(lock) {
            if (params == null) {
                initParameters()
            }
            params?.get(key.lowercase(Locale.ROOT))
        }
    }

    override fun getKeys(): Set<String> {
        return synchronized(lock) {
            if (params == null) {
                initParameters()
            }
            params?.keys?.toSet() ?: emptySet()
        }
    }

    fun removeParameter(key: String): Any? {
        synchronized(lock) {
            return params?.remove(key.lowercase(Locale.ROOT))
        }
    }

    // Lets subclasses fill the parameters lazily on first access.
    protected open fun initParameters() {

    }

    override fun getIntParameter(key: String, defaultValue: Int): Int {
        return when (val value = getParameter(key)) {
            is Int -> value
            is Number -> value.toInt()
            is String -> try {
                // Numeric strings go through Double, so "2.7" gives 2; strings that cannot be
                // parsed give the default.
                value.toDouble().toInt()
            } catch (e: NumberFormatException) {
                defaultValue
            }
            else -> defaultValue
        }
    }

    fun getBoolean(key: String): Boolean {
        val value = getIntParameter(key, -1)
        // Missing or non-numeric values read as -1 and count as true, so only a value of 0 gives
        // false.
        return value < 0 || value != 0
    }

    fun getBooleanOrNull(key: String): Boolean? {
        val value = getIntParameter(key, -1)
        // Missing or negative values give null instead of a default.
        return if (value < 0) null else value != 0
    }

    override fun getString(key: String): String? {
        return getParameter(key)?.toString()
    }
}
