package com.velvovik.sdk.base

/** A task waiting to run; cancel keeps it from running. */
internal fun interface ScheduledJob {
    fun cancel()
}
