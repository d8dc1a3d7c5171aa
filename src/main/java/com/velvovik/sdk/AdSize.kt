package com.velvovik.sdk

/** The size of an ad view; an adaptive size fits the screen width, an inline one may be taller. */
internal class AdSize(val width: Int, val height: Int, private val mode: Int) {
    fun isAdaptive() = mode == ADAPTIVE

    fun isInline() = mode == INLINE

    companion object {
        const val ADAPTIVE = 1
        const val INLINE = 2
    }
}
