/*
 * Holds an app's package name, display label and optional icon.
 */
package app.renriria

import android.graphics.drawable.Drawable

data class AppInfo(val pkg: String, val label: String, val icon: Drawable?)
