/*
 * The paid value that a network reports for an ad.
 */
package ads

internal class AdValue(val costPerMille: Double)
