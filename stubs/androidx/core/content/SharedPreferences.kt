/*
 * Stand-in for androidx.core's SharedPreferences.edit extension (androidx.core is not served):
 * runs the block on an editor and applies it.
 */
package androidx.core.content

import android.content.SharedPreferences

inline fun SharedPreferences.edit(action: SharedPreferences.Editor.() -> Unit) {
    val editor = edit()
    editor.action()
    editor.apply()
}
