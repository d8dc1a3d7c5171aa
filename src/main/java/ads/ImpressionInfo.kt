/*
 * What is known of one ad impression and of all impressions so far.
 */
package ads

internal interface ImpressionInfo {
    val revenue: Double
    val unitId: String?
    val creativeId: String?
    val logTag: String
    val sourceId: Int
    val totalRevenue: Double
    val impressionDepth: Int

    fun getPrecision(): Int
}
