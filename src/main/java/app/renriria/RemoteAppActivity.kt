/*
 * The phone's page for one app on the paired TV, the twin of AppDetailActivity: the TV's usage
 * report for the app and its rules, edited with RuleEditor and sent to the TV; "open on TV" and
 * "extra time" act on the TV. Every call goes through io; each change re-renders from the rule
 * the TV sends back.
 */
package app.renriria

import android.app.Activity
import android.os.Bundle
import android.view.ViewGroup
import java.util.concurrent.Executors
import org.json.JSONObject

class RemoteAppActivity : Activity() {
    private val bg = Executors.newSingleThreadExecutor()
    private lateinit var client: RemoteClient
    private lateinit var saved: RuleStore.SavedRemote
    private lateinit var pkg: String
    private lateinit var editor: RuleEditor
    /** The TV's answer for this app; null until it has loaded. */
    private var state: JSONObject? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        saved = RuleStore(this).savedRemote() ?: run { finish(); return }
        pkg = intent.getStringExtra("pkg") ?: run { finish(); return }
        client = RemoteClient(saved.host, saved.token)
        editor = RuleEditor(this, hasPin = { state?.optBoolean("hasPin") == true }, createPin = { then ->
            PinPad.choose(this) { pin ->
                io(this, bg, { client.post("/pin", JSONObject().put("pin", pin)) }, ::showError) { then() }
            }
        }, onChange = { rule ->
            io(this, bg, { client.put("/rule/$pkg", ruleToJson(rule)) }, ::showError) { load() }
        })
        render()
        load()
    }

    override fun onDestroy() { bg.shutdownNow(); super.onDestroy() }

    private fun load() = io(this, bg, { client.get("/app/$pkg") }, ::showError) { state = it; render() }

    private fun render() {
        val (_, page) = newPage()
        val label = intent.getStringExtra("label") ?: pkg
        page.addView(hbox().apply {
            addView(icon(decodeIcon(context, intent.getStringExtra("icon")), 64))
            addView(vbox().apply {
                addView(text(label, 24f, bold = true))
                addView(text(getString(R.string.remote_on_tv, saved.name), 13f, color = Palette.MUTED))
            }, lp(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f).apply { marginStart = dp(16) })
        })
        val s = state
        if (s == null) {
            page.addView(text(getString(R.string.loading), 15f, color = Palette.MUTED), lp(top = dp(14)))
            return
        }
        val rule = s.optJSONObject("rule")?.let { ruleFromJson(pkg, it) } ?: AppRule(pkg)
        val days = s.optJSONArray("days")
        addUsageSummary(page, rule, s.optLong("today"), s.optLong("week"),
            (0 until (days?.length() ?: 0)).map { days!!.getJSONObject(it).let { d -> d.optString("label") to d.optLong("ms") } })
        editor.addTo(page, rule)
        page.addView(text(getString(R.string.actions_heading), 20f, bold = true), lp(top = dp(20), bottom = dp(8)))
        page.addView(editor.setting("open", getString(R.string.remote_open_on_tv), "") {
            io(this, bg, { client.post("/app/$pkg/open") }, ::showError) {}
        })
        page.addView(editor.setting("extra", getString(R.string.remote_extra_time), "") {
            io(this, bg, { client.post("/app/$pkg/extra") }, ::showError) {
                info(getString(R.string.remote_extra_time), getString(R.string.remote_extra_time_d, label))
            }
        })
        editor.restoreFocus(page)
    }

    private fun showError(e: RemoteException) {
        info(getString(R.string.remote_error), when (e.status) {
            0 -> getString(R.string.remote_unreachable, saved.host)
            401 -> getString(R.string.remote_unpaired)
            else -> e.message ?: "Error ${e.status}"
        })
    }
}
