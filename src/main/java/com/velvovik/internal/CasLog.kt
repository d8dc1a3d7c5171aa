/*
 * Writes message and detail, joined with no separator, to Android's log at the given level and
 * tag.
 */
package com.velvovik.internal

import android.util.Log

internal object CasLog {
    @JvmStatic
    fun log(message: String, detail: String, level: Int, tag: String) {
        Log.println(level, tag, message + detail)
    }
}
