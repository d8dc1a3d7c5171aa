/*
 * Gets the InitialConfiguration; being a fun interface, a trailing lambda can implement it.
 */
package ads

internal fun interface InitializationListener {
    fun onInitialized(config: InitialConfiguration)
}
