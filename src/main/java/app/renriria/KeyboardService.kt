/*
 * The TV's input method for the phone's keyboard. While a text field has focus it can report the
 * field (text, hint, app, whether it is a password), replace its text and press Enter (the
 * field's action); the remote server calls these from its threads and they run on the main
 * thread. Its small view says whether the phone can type. The companion tells and changes the
 * system's keyboard state: listed (enabled), running (the current keyboard), turning it on.
 */
package app.renriria

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.inputmethodservice.InputMethodService
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.text.InputType
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.ExtractedTextRequest
import android.widget.TextView
import java.util.concurrent.FutureTask
import java.util.concurrent.TimeUnit
import org.json.JSONObject

class KeyboardService : InputMethodService() {
    private var bubble: TextView? = null

    override fun onCreate() { super.onCreate(); current = this }

    override fun onDestroy() { if (current === this) current = null; super.onDestroy() }

    override fun onCreateInputView(): View = text(getString(
        if (RuleStore(this).remoteEnabled()) R.string.keyboard_bubble else R.string.keyboard_not_enabled), 16f)
        .apply { setPadding(dp(16), dp(10), dp(16), dp(10)); bubble = this }

    /** The focused field, or null when none has focus. */
    private fun field(): JSONObject? {
        val ic = currentInputConnection ?: return null
        val info = currentInputEditorInfo ?: return null
        val variation = info.inputType and InputType.TYPE_MASK_VARIATION
        val password = info.inputType and InputType.TYPE_MASK_CLASS == InputType.TYPE_CLASS_TEXT &&
            variation in setOf(InputType.TYPE_TEXT_VARIATION_PASSWORD, InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD,
                InputType.TYPE_TEXT_VARIATION_WEB_PASSWORD) ||
            info.inputType == InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_VARIATION_PASSWORD
        return JSONObject()
            .put("text", ic.getExtractedText(ExtractedTextRequest(), 0)?.text?.toString() ?: "")
            .put("hint", info.hintText?.toString() ?: "")
            .put("app", info.packageName?.let { Apps.info(this, it)?.label } ?: "")
            .put("password", password)
    }

    /** Replaces the focused field's text; false when the field refused it. */
    private fun replace(text: String): Boolean {
        val ic = currentInputConnection ?: return false
        val old = ic.getExtractedText(ExtractedTextRequest(), 0)?.text?.length ?: 0
        ic.beginBatchEdit()
        val ok = ic.setSelection(0, old) && ic.commitText(text, 1)
        ic.endBatchEdit()
        bubble?.text = getString(R.string.keyboard_bubble_sent)
        return ok
    }

    /** Enter: the field's own action, else the Enter key. */
    private fun enter(): Boolean {
        val ic = currentInputConnection ?: return false
        val action = (currentInputEditorInfo?.imeOptions ?: 0) and EditorInfo.IME_MASK_ACTION
        return if (action != EditorInfo.IME_ACTION_NONE && action != EditorInfo.IME_ACTION_UNSPECIFIED) ic.performEditorAction(action)
        else ic.sendKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER)) &&
            ic.sendKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER))
    }

    companion object {
        @Volatile private var current: KeyboardService? = null
        private const val PREFS = "renriria_keyboard"

        private fun id(ctx: Context) = "${ctx.packageName}/.KeyboardService"

        private fun <T> onMain(work: () -> T): T =
            FutureTask(work).also { Handler(Looper.getMainLooper()).post(it) }.get(5, TimeUnit.SECONDS)

        /** The focused field, as GET /keyboard reports it: {enabled, field}. */
        fun state(): JSONObject = onMain {
            JSONObject().put("enabled", current != null).put("field", current?.field() ?: JSONObject.NULL)
        }

        /** Types [text] (or Enter, when null) into the focused field; fails as RemoteKeyboardActivity tells the cases apart. */
        fun type(text: String?): JSONObject = onMain {
            val k = current ?: throw HttpError(409, "keyboard off")
            if (k.field() == null) throw HttpError(409, "no text field")
            if (!(if (text == null) k.enter() else k.replace(text))) throw HttpError(409, "not accepted")
            JSONObject().put("field", k.field() ?: JSONObject.NULL)
        }

        /** Puts back this keyboard after boot or an update, when it was the one in use. */
        fun heal(ctx: Context) {
            val prefs = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            val default = Settings.Secure.getString(ctx.contentResolver, Settings.Secure.DEFAULT_INPUT_METHOD)
            if (default == id(ctx)) prefs.edit().putBoolean("in_use", true).apply()
            else if (prefs.getBoolean("in_use", false)) selfEnable(ctx)
        }

        fun isRunning(): Boolean = current != null

        /** Enabled in the system's list of input methods. */
        fun isListed(ctx: Context): Boolean =
            Settings.Secure.getString(ctx.contentResolver, Settings.Secure.ENABLED_INPUT_METHODS)
                ?.split(':')?.any { it.substringBefore(';') == id(ctx) } == true

        /** Enables and selects this keyboard, where the app may write secure settings (granted over adb). */
        fun selfEnable(ctx: Context): Boolean {
            if (ctx.checkSelfPermission(Manifest.permission.WRITE_SECURE_SETTINGS) != PackageManager.PERMISSION_GRANTED) return false
            val cr = ctx.contentResolver
            return try {
                if (!isListed(ctx)) {
                    val list = Settings.Secure.getString(cr, Settings.Secure.ENABLED_INPUT_METHODS).orEmpty()
                    Settings.Secure.putString(cr, Settings.Secure.ENABLED_INPUT_METHODS, if (list.isEmpty()) id(ctx) else "$list:${id(ctx)}")
                }
                Settings.Secure.putString(cr, Settings.Secure.DEFAULT_INPUT_METHOD, id(ctx))
            } catch (e: SecurityException) {
                false
            }
        }

        fun openSettings(a: Activity): Boolean = a.tryStart(Intent(Settings.ACTION_INPUT_METHOD_SETTINGS))

        fun adbCommands(pkg: String): String = """
            adb shell ime enable $pkg/.KeyboardService
            adb shell ime set $pkg/.KeyboardService
        """.trimIndent()
    }
}
