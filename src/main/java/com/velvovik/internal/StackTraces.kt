package com.velvovik.internal

internal object StackTraces {
    /** Appends the throwable with its stack trace to the builder and returns the whole text. */
    @JvmStatic
    fun describe(t: Throwable, builder: StringBuilder): String =
        builder.append(t.stackTraceToString()).toString()
}
