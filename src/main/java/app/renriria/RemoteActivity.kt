/*
 * Runs remote mode, which controls a paired tablet over HTTP, and picks between two screens on
 * every render: the finder when no remote is saved and the dashboard when one is. On the finder, a
 * tablet found by discovery or typed in by address is probed, then paired with a code, and the
 * returned token is stored. On the dashboard, the saved host and token fetch `/state` and build
 * the totals, chart, actions and app rows. Every network call goes through `io` on one background
 * executor, and every successful change calls `render()` again so the screen reflects the stored
 * remote.
 */
package app.renriria

import android.app.Activity
import android.content.Intent
import android.graphics.drawable.Drawable
import android.os.Build
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import org.json.JSONObject
import java.util.concurrent.Executors

/**
 * Remote mode's screen. It has two faces: the finder (discover tablets on the LAN, pair with a
 * code, remember one) and the dashboard (the paired tablet's usage & limits over HTTP). Other
 * screens are opened with a `remote` extra so they work on the paired tablet.
 */
class RemoteActivity : Activity() {
    // A single worker thread runs all remote requests one at a time, in the order they were
    // submitted; `onDestroy` shuts it down.
    private val bg = Executors.newSingleThreadExecutor()
    private lateinit var store: RuleStore
    // Non-null only while the finder is showing; `render` and `onPause` stop it, so at most one
    // discovery runs at a time.
    private var discovery: RemoteDiscovery? = null
    // Package of the app row tapped last, so that the dashboard rebuilt on return can put focus
    // back on that row; it lives only as long as this instance.
    private var focusPkg: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        store = RuleStore(this)
    }

    override fun onResume() {
        super.onResume()
        // Rendering again on every resume refreshes the dashboard after another screen changed
        // something on the tablet, and restarts discovery on the finder.
        render()
    }

    override fun onPause() {
        // Discovery runs only while the screen is visible; the `render()` in `onResume` starts a
        // new one.
        discovery?.stop(); discovery = null
        super.onPause()
    }

    override fun onDestroy() {
        bg.shutdownNow()
        super.onDestroy()
    }

    private fun render() {
        // Any discovery from an earlier finder is stopped before the page is rebuilt, whichever
        // face is shown next.
        discovery?.stop(); discovery = null
        val saved = store.savedRemote()
        if (saved == null) showFinder() else showDashboard(saved)
    }

    // ---- Finder --------------------------------------------------------------------------------

    private fun showFinder() {
        val (_, page) = newPage()
        page.addView(text(getString(R.string.remote_title), sp = 26f, bold = true))
        page.addView(
            text(getString(R.string.remote_intro), sp = 15f, color = Palette.MUTED),
            lp(top = dp(8), bottom = dp(16))
        )

        val listBox = vbox()
        // Placeholder shown until the first tablet is reported.
        val searching = text(getString(R.string.remote_searching), sp = 14f, color = Palette.MUTED)
        listBox.addView(searching, lp(bottom = dp(10)))
        page.addView(listBox)

        // Manual entry lets the user pair with a tablet that discovery does not find.
        val enterIp = button(getString(R.string.remote_enter_ip)) {
            prompt(
                title = getString(R.string.remote_enter_ip),
                message = getString(R.string.remote_ip_help),
                hint = "192.168.1.50", numeric = false,
            ) { ip ->
                // The address itself is the best name we have until the tablet reports its own.
                if (ip.isNotEmpty()) connect(ip, ip)
            }
        }
        val adb = button(getString(R.string.adb_update_open)) {
            startActivity(Intent(this, AdbUpdateActivity::class.java))
        }
        page.addView(buttonRow(enterIp, adb), lp(top = dp(8)))
        // Gives keyboard or d-pad users a starting point while the list is still empty.
        enterIp.requestFocus()

        discovery = RemoteDiscovery(this) { name, host ->
            if (searching.parent != null) listBox.removeView(searching)
            listBox.addView(
                deviceRow(name, host) { connect(host, name) },
                lp(bottom = dp(8)),
            )
        }.also { it.start() }
    }

    /** A discovered tablet: name, address and an arrow; a tap connects to it. */
    private fun deviceRow(name: String, host: String, onClick: () -> Unit): View = hbox().apply {
        background = focusBg(radius = 14f)
        isFocusable = true; isClickable = true
        setPadding(dp(16), dp(14), dp(16), dp(14))
        setOnClickListener { onClick() }
        addView(vbox().apply {
            addView(text(name, sp = 17f, bold = true))
            addView(text(host, sp = 13f, color = Palette.MUTED))
        }, lp(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        addView(text("›", sp = 24f, color = Palette.ACCENT))
    }

    private fun connect(host: String, fallbackName: String) {
        // The waiting dialog is dismissed on both the error and the success path.
        val wait = info(getString(R.string.remote_connecting), host)
        io(this, bg, work = { RemoteClient.probe(host) },
            onError = { wait.dismiss(); showError(it) },
        ) { state ->
            wait.dismiss()
            if (state == null) {
                info(getString(R.string.remote_not_found),
                    getString(R.string.remote_not_found_d, host))
            } else {
                askCode(host, state.optString("name").ifBlank { fallbackName })
            }
        }
    }

    private fun askCode(host: String, name: String) {
        prompt(
            title = getString(R.string.remote_pair_title, name),
            message = getString(R.string.remote_pair_help),
            hint = "123456", numeric = true,
        ) { code ->
            val body = JSONObject().put("code", code).put("name", Build.MODEL)
            // No token exists before pairing, so the client is built with `null`.
            io(this, bg,
                work = { RemoteClient(host, null).post("/pair", body) },
                onError = { e ->
                    if (e.status == 403) info(getString(R.string.remote_wrong_code),
                        getString(R.string.remote_wrong_code_d))
                    else showError(e)
                },
            ) { result ->
                store.setSavedRemote(
                    host = host, token = result.getString("token"),
                    name = result.optString("name").ifBlank { name },
                )
                // With a saved remote now stored, this render switches to the dashboard.
                render()
            }
        }
    }

    // ---- Dashboard -----------------------------------------------------------------------------

    private fun showDashboard(saved: RuleStore.SavedRemote) {
        val (_, page) = newPage()
        page.addView(text(saved.name, sp = 26f, bold = true))
        val status = text(getString(R.string.loading), sp = 15f, color = Palette.MUTED)
        page.addView(status, lp(top = dp(12)))
        // One client, carrying the stored token, is shared by the state fetch and every action
        // closure built from it.
        val client = RemoteClient(saved.host, saved.token)
        io(this, bg,
            work = { client.get("/state") },
            onError = { e -> page.removeView(status); addError(page, saved, e) },
        ) { state ->
            page.removeView(status)
            buildDashboard(page, saved, client, state)
        }
    }

    private fun addError(page: LinearLayout, saved: RuleStore.SavedRemote, e: RemoteException) {
        // Status 0 is treated as no HTTP response at all (unreachable), 401 as a pairing the
        // tablet no longer accepts, and anything else shows the exception message or "Error
        // <status>".
        val msg = when (e.status) {
            0 -> getString(R.string.remote_unreachable, saved.host)
            401 -> getString(R.string.remote_unpaired)
            else -> e.message ?: "Error ${e.status}"
        }
        page.addView(text(msg, sp = 15f, color = Palette.WARN), lp(top = dp(12)))
        page.addView(
            text(getString(R.string.remote_unreachable_help), sp = 14f, color = Palette.MUTED),
            lp(top = dp(6)),
        )
        val refresh = button(getString(R.string.refresh)) { render() }
        // Forgetting here only clears the local record, because the tablet could not be reached.
        val forget = button(getString(R.string.remote_forget)) { store.clearSavedRemote(); render() }
        page.addView(buttonRow(refresh, forget), lp(top = dp(16)))
        refresh.requestFocus()
    }

    private fun buildDashboard(
        page: LinearLayout, saved: RuleStore.SavedRemote, client: RemoteClient, state: JSONObject,
    ) {
        // Missing fields default to false and 0, so a sparse state still renders.
        val hasPin = state.optBoolean("hasPin")
        val today = state.optLong("today")
        val week = state.optLong("week")

        page.addView(
            text(getString(R.string.today_total, formatDuration(today)), sp = 30f, color = Palette.ACCENT, bold = true),
            lp(top = dp(10)),
        )
        page.addView(
            text(
                getString(R.string.week_total, formatDuration(week), formatDuration(week / 7)),
                sp = 15f, color = Palette.MUTED,
            ),
            lp(top = dp(2)),
        )
        // The chart appears only when the state has a `days` array; each entry becomes a label and
        // milliseconds pair.
        state.optJSONArray("days")?.let { days ->
            page.addView(BarChartView(this).apply {
                setData((0 until days.length()).map {
                    val d = days.getJSONObject(it); d.optString("label") to d.optLong("ms")
                })
            }, lp(top = dp(14)))
        }

        val buttons = mutableListOf<View>()
        buttons += button(getString(R.string.keyboard_open)) {
            startActivity(Intent(this, RemoteKeyboardActivity::class.java))
        }
        buttons += button(getString(R.string.stats_open)) {
            startActivity(Intent(this, StatsActivity::class.java).putExtra("remote", true))
        }
        buttons += button(getString(R.string.pin_sched_open)) {
            startActivity(Intent(this, PinScheduleActivity::class.java).putExtra("remote", true))
        }

        // The new PIN is chosen on a pad; `current` is included only when replacing an existing
        // PIN, so the tablet can check it.
        fun setPin(current: String?) {
            PinPad.choose(this) { pin ->
                val body = JSONObject().put("pin", pin)
                if (current != null) body.put("current", current)
                io(this, bg, work = { client.post("/pin", body) }, onError = ::showError) { render() }
            }
        }
        buttons += button(getString(if (hasPin) R.string.change_pin else R.string.set_pin)) {
            // Changing a PIN first verifies the current one on the tablet, then passes that
            // verified PIN on as `current`.
            if (hasPin) verifyRemote(client, getString(R.string.enter_current_pin)) { setPin(it) }
            else setPin(null)
        }
        // Removing the PIN and locking are offered only when the tablet reports that a PIN is set.
        if (hasPin) {
            buttons += button(getString(R.string.remove_pin)) {
                verifyRemote(client, getString(R.string.enter_current_pin)) { cur ->
                    io(this, bg,
                        work = {
                            client.post("/pin/clear", JSONObject().put("current", cur))
                        },
                        onError = ::showError,
                    ) { render() }
                }
            }
            buttons += button(getString(R.string.lock_now)) {
                // A successful lock shows a confirmation and does not re-render.
                io(this, bg, work = { client.post("/lock") }, onError = ::showError) {
                    info(getString(R.string.lock_now),
                        getString(R.string.remote_locked_d, saved.name))
                }
            }
        }
        buttons += button(getString(R.string.adb_update_open)) {
            startActivity(Intent(this, AdbUpdateActivity::class.java))
        }
        buttons += button(getString(R.string.refresh)) { render() }
        buttons += button(getString(R.string.remote_forget)) {
            // The unpair request is best effort: its exceptions are swallowed and its outcome
            // ignored. The local record is cleared right away, without waiting for the request.
            io(this, bg, work = {
                try {
                    client.post("/unpair")
                } catch (e: Exception) {
                }
                true
            }, onError = {}, onSuccess = {})
            store.clearSavedRemote()
            render()
        }
        page.addView(buttonRow(*buttons.toTypedArray()), lp(top = dp(14)))

        page.addView(text(getString(R.string.apps_heading), sp = 20f, bold = true), lp(top = dp(22)))
        page.addView(
            text(getString(R.string.remote_apps_hint, saved.name), sp = 13f, color = Palette.MUTED),
            lp(top = dp(2), bottom = dp(10)),
        )
        // Without an `apps` array the page ends after the heading.
        val apps = state.optJSONArray("apps") ?: return
        // Rows sort by today's time, then week's time, both descending, then by label ignoring
        // case; an app with 10 min today and 80 min this week comes before one with 10 min and 50
        // min.
        val rows = (0 until apps.length()).map { apps.getJSONObject(it) }
            .sortedWith(compareByDescending<JSONObject> { it.optLong("today") }
                .thenByDescending { it.optLong("week") }
                .thenBy { it.optString("label").lowercase() })
        var focusTarget: View? = null
        for (row in rows) {
            val pkg = row.optString("pkg")
            // A row with no `rule` object gets a null rule, which shows no summary.
            val rule = row.optJSONObject("rule")?.let { ruleFromJson(pkg, it) }
            // `isNull` is checked first, so a missing or JSON-null icon becomes Kotlin null
            // instead of text.
            val iconB64 = if (row.isNull("icon")) null else row.optString("icon")
            val view = appRow(
                label = row.optString("label"),
                icon = decodeIcon(this, iconB64),
                todayMs = row.optLong("today"),
                weekMs = row.optLong("week"),
                rule = rule,
            ) {
                // The package is recorded before launching so that the rebuild on return can find
                // this row again.
                focusPkg = pkg
                startActivity(
                    Intent(this, RemoteAppActivity::class.java)
                        .putExtra("pkg", pkg)
                        .putExtra("label", row.optString("label"))
                        .putExtra("icon", iconB64),
                )
            }
            page.addView(view)
            // Only the row matching the remembered package becomes the focus target.
            if (pkg == focusPkg) focusTarget = view
        }
        // The app opened last gets focus again when the dashboard is rebuilt.
        focusTarget?.requestFocus()
    }

    private fun appRow(
        label: String, icon: Drawable?, todayMs: Long, weekMs: Long, rule: AppRule?,
        onClick: () -> Unit,
    ): View = hbox().apply {
        background = focusBg(radius = 14f)
        isFocusable = true; isClickable = true
        setPadding(dp(14), dp(10), dp(14), dp(10))
        setOnClickListener { onClick() }
        addView(icon(icon, 40))
        addView(vbox().apply {
            addView(text(label, sp = 16f, bold = true).apply { maxLines = 1 })
            addView(text(
                getString(R.string.row_stats, formatDuration(todayMs), formatDuration(weekMs)),
                sp = 13f, color = Palette.MUTED,
            ))
        }, lp(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f).apply {
            marginStart = dp(14); marginEnd = dp(10)
        })
        // An empty summary adds no label; a blocked rule is coloured differently from other
        // limits.
        val summary = describeRule(rule)
        if (summary.isNotEmpty()) {
            addView(text(
                summary, sp = 13f, bold = true,
                color = if (rule?.blocked == true) Palette.DANGER else Palette.WARN,
            ).apply { gravity = Gravity.END; maxWidth = dp(180) })
        }
        // The row sets its own margins, which `page.addView(view)` uses because no params are
        // passed there.
        layoutParams = lp(bottom = dp(8))
    }

    /** `onGranted(pin)` once the tablet confirms `pin`; a wrong PIN is shown on the pad. */
    private fun verifyRemote(client: RemoteClient, title: String, onGranted: (String) -> Unit) {
        // A wrong PIN or a lockout keeps the pad open so the user can see the message or try
        // again; a request error closes it, and only "OK" grants.
        PinPad(this, title) { pin, pad ->
            io(this, bg,
                work = { client.post("/pin/check", JSONObject().put("pin", pin)).optString("result") },
                onError = { e -> pad.dismiss(); showError(e) },
            ) { result ->
                when (result) {
                    "OK" -> { pad.dismiss(); onGranted(pin) }
                    "LOCKED_OUT" -> pad.error(getString(R.string.pin_locked_out))
                    else -> pad.error(getString(R.string.pin_wrong))
                }
            }
        }
    }

    // The message falls back to the HTTP status when the exception has no message.
    fun showError(e: RemoteException) {
        info(getString(R.string.remote_error), e.message ?: "Error ${e.status}")
    }
}
