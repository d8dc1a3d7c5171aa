/*
 * Maps a source id to its network label; unknown ids give NONE's "None".
 */
package ads

import com.velvovik.internal.mediation.MediationNetwork

internal object SourceNames {
    @JvmStatic
    fun nameOf(sourceId: Int): String = MediationNetwork.byIndex(sourceId).label
}
