/*
 * The paired TV's adb, as the phone reaches it: its address, and running adb command lists on it,
 * such as the ones that turn the TV's keyboard on.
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
    fun enableKeyboard(client: AdbClient, pkg: String) = run(client, KeyboardService.adbCommands(pkg))

    /** Runs the "adb shell …" lines of [commands] on the TV. */
    fun run(client: AdbClient, commands: String) =
        commands.lines().map { it.trim().removePrefix("adb shell ") }.filter { it.isNotEmpty() }.forEach { client.shell(it) }
}
