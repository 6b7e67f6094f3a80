/*
 * Lets the phone type into the text field the TV currently has focused. Each edit is stored in an
 * atomic pending slot and debounced on the main handler. It is then posted from a single
 * background thread, and the "field" object in each response refreshes the status line. load
 * copies the TV's current text into the box. pressEnter first flushes waiting text and then posts
 * Enter. When the TV reports its keyboard is off, a button turns it on through TvAdb and reloads
 * the state.
 */
package app.renriria

import android.app.Activity
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicReference
import org.json.JSONObject

/**
 * Type into the TV's focused text field from this phone.
 *
 * Every change in the box is sent to the TV after a short delay, and the field
 * the TV reports back is shown under the box.
 */
class RemoteKeyboardActivity : Activity() {
    private lateinit var client: RemoteClient
    /**
     * A single thread runs every task handed to bg one at a time, in submission order, so text
     * sends and the Enter post never overlap each other.
     */
    private val bg = Executors.newSingleThreadExecutor()
    private val main = Handler(Looper.getMainLooper())

    private lateinit var input: EditText
    private lateinit var status: TextView
    private lateinit var fixButton: Button
    private var tvName: String = ""

    /**
     * Holds only the newest unsent text. Rapid edits overwrite each other, so typing "h" then "hi"
     * within 120 ms sends just "hi". getAndSet(null) in sendPending makes each snapshot go out at
     * most once.
     */
    private val pending = AtomicReference<String?>(null)
    /**
     * Raised around programmatic setText calls so the watcher doesn't queue the TV's own text, or
     * a cleared box, as a new send.
     */
    private var suppress = false
    private var fixing = false // guard so fixOverAdb can't run twice
    /**
     * Posted on the main handler for the delay, but it only hands sendPending to bg, so the
     * network call never runs on the main thread.
     */
    private val flush: Runnable = Runnable { bg.execute { sendPending() } }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val remote = RuleStore(this).savedRemote()
        // With no saved remote, the screen closes at once, before any view or client is set up.
        if (remote == null) { finish(); return }
        client = RemoteClient(remote.host, remote.token)
        tvName = remote.name

        val (_, content) = newPage()
        content.addView(text(getString(R.string.keyboard_title, remote.name), 24f, bold = true))
        content.addView(
            text(getString(R.string.keyboard_intro), 14f, Palette.MUTED),
            lp(top = dp(6), bottom = dp(14)),
        )

        input = EditText(this).apply {
            hint = getString(R.string.keyboard_hint)
            textSize = 20f
            setTextColor(Palette.TEXT)
            setHintTextColor(Palette.MUTED)
            background = focusBg(radius = 14f)
            setPadding(dp(16), dp(14), dp(16), dp(14))
            isSingleLine = true
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_AUTO_CORRECT
            imeOptions = EditorInfo.IME_ACTION_SEARCH or EditorInfo.IME_FLAG_NO_FULLSCREEN
            // Any of these IME actions, or an Enter key-down, presses Enter on the TV. Returning
            // send consumes the event only in those cases.
            setOnEditorActionListener { _, actionId, event ->
                val send = actionId == EditorInfo.IME_ACTION_SEARCH ||
                    actionId == EditorInfo.IME_ACTION_DONE ||
                    actionId == EditorInfo.IME_ACTION_GO ||
                    actionId == EditorInfo.IME_ACTION_SEND ||
                    (event?.keyCode == KeyEvent.KEYCODE_ENTER && event.action == KeyEvent.ACTION_DOWN)
                if (send) pressEnter()
                send
            }
            addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
                override fun afterTextChanged(s: Editable?) {
                    // Each change cancels the previous flush and schedules a new one, so text goes
                    // out 120 ms after the last keystroke.
                    if (suppress) return
                    pending.set(s?.toString().orEmpty())
                    main.removeCallbacks(flush)
                    main.postDelayed(flush, 120)
                }
            })
        }
        content.addView(input, lp())

        status = text(getString(R.string.keyboard_status_waiting), 13f, Palette.MUTED)
        content.addView(status, lp(top = dp(8)))

        fixButton = button(getString(R.string.keyboard_fix)) { fixOverAdb() }.apply {
            visibility = android.view.View.GONE
        }
        content.addView(
            fixButton,
            lp(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, top = dp(10)),
        )

        content.addView(
            buttonRow(
                button(getString(R.string.keyboard_enter)) { pressEnter() },
                button(getString(R.string.keyboard_clear)) { input.setText("") },
                button(getString(R.string.keyboard_reload)) { load() },
            ),
            lp(top = dp(14)),
        )

        input.requestFocus()
        load()
    }

    override fun onResume() {
        super.onResume()
        // Asks for the soft keyboard 200 ms after resume. SHOW_IMPLICIT lets the system decline
        // the request.
        input.postDelayed({
            getSystemService(InputMethodManager::class.java)?.showSoftInput(input, InputMethodManager.SHOW_IMPLICIT)
        }, 200)
    }

    override fun onDestroy() {
        // Cancels any scheduled flush before shutdown, because execute on a shut-down executor
        // throws RejectedExecutionException.
        main.removeCallbacks(flush)
        bg.shutdownNow()
        super.onDestroy()
    }

    private fun load() {
        status.text = getString(R.string.keyboard_status_waiting)
        status.setTextColor(Palette.MUTED)
        // If "enabled" is false, the fix path is shown. If "field" is missing, a problem message
        // is shown. Otherwise the TV's text fills the box under suppress, with the cursor moved to
        // the end.
        io(this, bg, { client.get("/keyboard") }, ::showError) { res ->
            if (!res.optBoolean("enabled")) { showKeyboardOff(); return@io }
            val f = res.optJSONObject("field")
            if (f == null) { showProblem(getString(R.string.keyboard_no_field)); return@io }
            suppress = true
            input.setText(f.optString("text"))
            input.setSelection(input.text.length)
            suppress = false
            showField(f)
        }
    }

    private fun sendPending() {
        // Returns with nothing to do when pressEnter or an earlier flush has already drained the
        // slot.
        val text = pending.getAndSet(null) ?: return
        // Only RemoteException becomes a failure here; any other exception still escapes on the bg
        // thread.
        val result = try {
            Result.success(client.post("/keyboard/text", JSONObject().put("text", text)))
        } catch (e: RemoteException) {
            Result.failure(e)
        }
        runOnUiThread {
            // Drops the result if the activity closed while the request was in flight.
            if (isFinishing || isDestroyed) return@runOnUiThread
            result.fold(
                onSuccess = { res -> res.optJSONObject("field")?.let(::showField) },
                onFailure = { e -> showError(e as RemoteException) },
            )
        }
    }

    private fun pressEnter() {
        // Send any text still waiting before pressing Enter.
        main.removeCallbacks(flush)
        io(this, bg, { sendPending(); client.post("/keyboard/enter") }, ::showError) { res ->
            res.optJSONObject("field")?.let(::showField)
            // After Enter, any text queued meanwhile is discarded, and the box is cleared without
            // sending an empty string.
            main.removeCallbacks(flush)
            pending.set(null)
            suppress = true
            input.setText("")
            suppress = false
        }
    }

    private fun showField(field: JSONObject) {
        // With hint "Search" and app "Movies", the target is "Search · Movies". If both are
        // "Search", distinct leaves "Search". If both are blank, the saved TV name is used.
        val target = listOf(field.optString("hint"), field.optString("app"))
            .filter { it.isNotBlank() }.distinct()
            .joinToString(" · ").ifBlank { tvName }
        val line = getString(R.string.keyboard_status_field, target)
        // A field flagged as a password adds a second status line below the target.
        status.text = if (field.optBoolean("password")) "$line\n${getString(R.string.keyboard_status_password)}" else line
        status.setTextColor(Palette.ACCENT)
    }

    private fun showKeyboardOff() {
        showProblem(getString(R.string.keyboard_not_enabled_fix))
        fixButton.visibility = android.view.View.VISIBLE
    }

    /**
     * Switches the TV's keyboard on over wireless debugging, then re-reads its state.
     */
    private fun fixOverAdb() {
        if (fixing) return
        val hostAndPort = TvAdb.address(this)
        // If TvAdb.address gives no address, only the message is shown and no connection is
        // attempted.
        if (hostAndPort == null) {
            showProblem(getString(R.string.adb_update_bad_address))
            return
        }
        val (host, port) = hostAndPort
        // The fixing flag and the disabled button block a second run until the background attempt
        // reports back.
        fixing = true
        fixButton.isEnabled = false
        showProblem(getString(R.string.adb_update_connecting, "$host:$port"))

        bg.execute {
            val error: String? = try {
                // The callback shows the "allow" prompt on the UI thread. use closes the ADB
                // client after enableKeyboard, whether or not it throws.
                AdbClient.connect(this, host, port, { runOnUiThread { showProblem(getString(R.string.adb_update_allow)) } }).use { client ->
                    TvAdb.enableKeyboard(client, packageName)
                }
                null
            } catch (e: Exception) {
                // Any exception is reduced to its message, or to its class name when the message
                // is null.
                e.message ?: e.javaClass.simpleName
            }
            runOnUiThread {
                if (isFinishing || isDestroyed) return@runOnUiThread
                // Resets even on error so the user can retry. Success hides the button and
                // re-reads the state 1.5 s later.
                fixing = false
                fixButton.isEnabled = true
                if (error != null) {
                    showProblem(getString(R.string.keyboard_fix_failed, error))
                } else {
                    fixButton.visibility = android.view.View.GONE
                    // Re-read the keyboard state after a short delay.
                    status.postDelayed({ if (!isFinishing && !isDestroyed) load() }, 1500)
                }
            }
        }
    }

    private fun showProblem(msg: String) {
        status.text = msg
        status.setTextColor(Palette.WARN)
    }

    private fun showError(e: RemoteException) {
        val remote = RuleStore(this).savedRemote()
        showProblem(
            when {
                // Status codes are checked before messages, so a 401 carrying "keyboard off" still
                // shows the unpaired text. A status of 0 shows the saved host as unreachable.
                e.status == 0 -> getString(R.string.remote_unreachable, remote?.host.orEmpty())
                e.status == 401 -> getString(R.string.remote_unpaired)
                e.status == 404 -> getString(R.string.keyboard_old_tv)
                // Returns early because showKeyboardOff sets its own message and reveals the fix
                // button.
                e.message == "keyboard off" -> { showKeyboardOff(); return }
                e.message == "no text field" -> getString(R.string.keyboard_no_field)
                e.message == "not accepted" -> getString(R.string.keyboard_failed)
                else -> e.message ?: "Error ${e.status}"
            },
        )
    }
}
