package com.velvovik.internal

import org.json.JSONObject

internal object InternalUtils {
    /** The name under which data of a CAS ID is stored: the ID with each other sign as '_'. */
    @JvmStatic
    fun storageKey(casId: String): String = casId.replace(Regex("[^A-Za-z0-9]"), "_")

    @JvmStatic
    fun findClass(name: String): Class<*>? = try {
        Class.forName(name)
    } catch (e: Throwable) {
        null
    }

    @JvmStatic
    fun optStringArray(json: JSONObject, key: String): Array<String>? {
        val array = json.optJSONArray(key) ?: return null
        return Array(array.length()) { array.optString(it) }
    }
}
