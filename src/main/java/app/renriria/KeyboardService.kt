package app.renriria

import android.app.Activity
import android.content.Context
import android.inputmethodservice.InputMethodService

/** The TV's input method for the phone's keyboard. Skeleton until the keyboard issue lands. */
class KeyboardService : InputMethodService() {
    companion object {
        fun heal(ctx: Context) {}
        fun isRunning(): Boolean = false
        fun isListed(ctx: Context): Boolean = false
        fun selfEnable(ctx: Context): Boolean = false
        fun openSettings(a: Activity): Boolean = false
        fun adbCommands(pkg: String): String = ""
    }
}
