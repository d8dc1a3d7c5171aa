package com.velvovik.internal.content

import ads.AdError

/** A load error of a network's unit; the unit is reported and the next source tried. */
internal class SourceLoadError(code: Int, message: String? = null) : AdError(code, message)
