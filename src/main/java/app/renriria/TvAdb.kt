/*
 * The paired TV's adb, as the phone reaches it: its address, and the shell commands that turn
 * the TV's keyboard on.
 */
package app.renriria

import android.content.Context

object TvAdb {
    /** The TV's adb address: the one last used, else the paired TV's host on the standard port. */
    fun address(ctx: Context): Pair<String, Int>? {
        val store = RuleStore(ctx)
        return AdbClient.parseAddress(store.adbAddress() ?: store.savedRemote()?.host ?: return null)
    }

    /** Enables this app's keyboard on the TV and makes it the current one. */
    fun enableKeyboard(client: AdbClient, pkg: String) {
        val ime = "$pkg/.KeyboardService"
        client.shell("ime enable $ime")
        client.shell("ime set $ime")
    }
}
