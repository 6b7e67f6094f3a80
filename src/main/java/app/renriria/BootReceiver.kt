/*
 * Handles boot, quick-boot and own-package update broadcasts by first healing the keyboard, then
 * starting the guard service only when every required permission is held; any other action is
 * ignored.
 */
package app.renriria

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/** Heals what a reboot or an update breaks: restores the keyboard and restarts
 *  the guard service once every required permission is granted. */
class BootReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        when (intent.action) {
            Intent.ACTION_BOOT_COMPLETED,
            Intent.ACTION_MY_PACKAGE_REPLACED,
            ACTION_QUICKBOOT,
            -> {
                KeyboardService.heal(context)
                if (Perms.allRequired(context)) GuardService.start(context)
            }
        }
    }

    companion object {
        const val ACTION_QUICKBOOT = "android.intent.action.QUICKBOOT_POWERON"
    }
}
