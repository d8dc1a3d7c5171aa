/*
 * Callback taking one ImpressionInfo; as a fun interface, a lambda can implement it.
 */
package ads

internal fun interface ImpressionListener {
    fun onImpression(impression: ImpressionInfo)
}
