/*
 * Empties an EventList by nulling its head while holding the list's monitor.
 */
package com.velvovik.internal

import com.velvovik.sdk.base.EventList

internal object EventListUtils {
    @JvmStatic
    fun clear(list: EventList<*>) {
        synchronized(list) { list.head = null }
    }
}
