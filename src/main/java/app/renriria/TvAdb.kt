package app.renriria

import android.content.Context

/** The TV's adb, reached from the phone. Skeleton until the keyboard issue lands. */
object TvAdb {
    fun address(ctx: Context): Pair<String, Int>? = null
    fun enableKeyboard(client: AdbClient, pkg: String) {}
}
