/*
 * Converts a JSON object into the settings map that AbstractParameters reads.
 */
package com.velvovik.internal

import org.json.JSONObject
import java.util.Locale

internal object JsonUtils {
    /** Settings with lower-case keys; booleans become 1 and 0, as AbstractParameters reads them. */
    @JvmStatic
    fun toSettings(json: JSONObject): HashMap<String, Any> {
        val settings = HashMap<String, Any>()
        for (key in json.keys()) {
            val value = json.opt(key)
            // Missing and JSON-null values are skipped, leaving no entry for the key.
            if (value == null || value == JSONObject.NULL) continue
            // The root locale keeps lower-casing the same in every device language; true becomes
            // 1.
            settings[key.lowercase(Locale.ROOT)] = if (value is Boolean) (if (value) 1 else 0) else value
        }
        return settings
    }
}
