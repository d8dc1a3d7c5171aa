/*
 * An ad error: a numeric code and a message, which defaults to the text of the code.
 */
package ads

internal open class AdError @JvmOverloads constructor(val code: Int, message: String? = null) {

    /**
     * A null message takes textOf's text for the code, so AdError(7).message is "Ads are not
     * initialized"; codes not listed, such as 0, read "Internal error".
     */
    val message: String = message ?: textOf(code)

    /**
     * toString delegates here, so overriding describe changes both; AdError(3) reads "No fill
     * (code 3)".
     */
    open fun describe(): String = "$message (code $code)"

    override fun toString(): String = describe()

    companion object {
        @JvmField
        val AdObjectNull = AdError(1, "No ad loaded to show")
        @JvmField
        val NOT_INITIALIZED = AdError(7)
        @JvmField
        val NO_CONNECTION = AdError(9)

        private fun textOf(code: Int) = when (code) {
            2 -> "Network error"
            3 -> "No fill"
            6 -> "Timeout"
            7 -> "Ads are not initialized"
            9 -> "No internet connection"
            10 -> "Configuration error"
            11 -> "The load delay has not passed"
            12 -> "Another ad is displayed"
            13 -> "The application is paused"
            else -> "Internal error"
        }
    }
}
