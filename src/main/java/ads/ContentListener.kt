/*
 * Listener of one screen ad's content: load failure, show, click, close and show failure.
 */
package ads

internal interface ContentListener {
    fun onLoadFailed(error: AdError) {}

    fun onShown(impression: ImpressionInfo) {}

    fun onClick() {}

    fun onClosed() {}

    fun onShowFailed(message: String) {}
}
