package com.velvovik.internal.mediation

/** A source that loads directly, named for logs, with the id of the way it was chosen. */
internal class SourceAdapter(val source: AdSource, val name: String, val sourceId: Int)
