/*
 * An error with code 0 whose text joins the base description, a "Cause:" line and the cause's
 * stack trace from StackTraces.describe.
 */
package com.velvovik.internal.content

import ads.AdError
import com.velvovik.internal.StackTraces

internal class ExceptionWithCause(message: String, val cause: Throwable) : AdError(0, message) {
    override fun toString(): String {
        val builder = StringBuilder()
            .append(super.describe())
            .append("\nCause: ")
        return StackTraces.describe(cause, builder)
    }
}
