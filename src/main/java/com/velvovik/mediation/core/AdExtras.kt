package com.velvovik.mediation.core

/** Named parameters of an ad or a unit. */
internal interface AdExtras {
    /** Names the holder in logs. */
    val label: String

    fun setParameter(key: String, value: Any?)

    fun getParameter(key: String): Any?

    fun getKeys(): Set<String>

    fun getIntParameter(key: String, defaultValue: Int): Int

    fun getString(key: String): String?
}
