/*
 * The TV's side of remote control: a small HTTP server with JSON bodies on one fixed port, and a
 * UDP responder that answers the phone's discovery broadcast with this TV's name. A phone pairs
 * with the code the TV shows and gets a token; every other route needs that token. The routes
 * answer from the same stores the TV's own screens use. A route fails with HttpError, which goes
 * back as its status with {"error": message}.
 */
package app.renriria

import android.content.Context
import java.io.BufferedInputStream
import java.io.ByteArrayOutputStream
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.ServerSocket
import java.net.Socket
import java.security.SecureRandom
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class RemoteServer(private val ctx: Context, private val store: RuleStore) {
    @Volatile var running = false
        private set
    private var server: ServerSocket? = null
    private var discovery: DatagramSocket? = null
    private val workers = Executors.newCachedThreadPool()

    /** Binds the port and serves until [stop]; a port that can't be bound leaves it not running. */
    fun start() {
        if (running) return
        try {
            server = ServerSocket(PORT).also { s -> Thread({ accept(s) }, "remote-http").start() }
            discovery = DatagramSocket(DISCOVERY_PORT).also { d -> Thread({ answer(d) }, "remote-discovery").start() }
            running = true
        } catch (e: Exception) {
            stop()
        }
    }

    fun stop() {
        running = false
        runCatching { server?.close() }
        runCatching { discovery?.close() }
        server = null; discovery = null
    }

    private fun accept(s: ServerSocket) {
        while (!s.isClosed) {
            val c = try { s.accept() } catch (e: Exception) { break }
            // A close that races with accept can still hand over a connection: drop it.
            if (s.isClosed) { c.close(); break }
            workers.execute { c.use(::handle) }
        }
    }

    private fun answer(d: DatagramSocket) {
        val buf = ByteArray(512)
        while (!d.isClosed) {
            val p = DatagramPacket(buf, buf.size)
            try { d.receive(p) } catch (e: Exception) { break }
            if (String(p.data, 0, p.length) != DISCOVERY_ASK) continue
            val reply = JSONObject().put("name", Remote.deviceName(ctx)).toString().toByteArray()
            runCatching { d.send(DatagramPacket(reply, reply.size, p.socketAddress)) }
        }
    }

    private fun handle(c: Socket) {
        c.soTimeout = 10_000
        val input = BufferedInputStream(c.getInputStream())
        val head = readLine(input).split(" ")
        val headers = HashMap<String, String>()
        while (true) {
            val line = readLine(input)
            if (line.isEmpty()) break
            val colon = line.indexOf(':')
            if (colon > 0) headers[line.substring(0, colon).trim().lowercase()] = line.substring(colon + 1).trim()
        }
        val length = headers["content-length"]?.toIntOrNull() ?: 0
        val body = ByteArray(length).also { b -> var n = 0; while (n < length) n += input.read(b, n, length - n).takeIf { it > 0 } ?: break }
        val (status, json) = try {
            200 to route(head.getOrElse(0) { "" }, head.getOrElse(1) { "/" }, headers["authorization"]?.removePrefix("Bearer ")?.trim(),
                if (length > 0) JSONObject(String(body)) else JSONObject())
        } catch (e: HttpError) {
            e.status to JSONObject().put("error", e.message)
        } catch (e: JSONException) {
            400 to JSONObject().put("error", "bad request")
        } catch (e: Exception) {
            500 to JSONObject().put("error", e.message ?: e.javaClass.simpleName)
        }
        val out = json.toString().toByteArray()
        c.getOutputStream().apply {
            write(("HTTP/1.1 $status ${if (status == 200) "OK" else "Error"}\r\nContent-Type: application/json; charset=utf-8\r\n" +
                "Content-Length: ${out.size}\r\nConnection: close\r\n\r\n").toByteArray())
            write(out); flush()
        }
    }

    private fun readLine(input: BufferedInputStream): String {
        val b = ByteArrayOutputStream()
        while (true) {
            val ch = input.read()
            if (ch < 0 || ch == '\n'.code) break
            if (ch != '\r'.code) b.write(ch)
        }
        return b.toString("UTF-8")
    }

    /** Answers one request; [token] is the phone's, when it sent one. */
    private fun route(method: String, path: String, token: String?, body: JSONObject): JSONObject {
        val parts = path.trim('/').split('/').filter { it.isNotEmpty() }
        if (method == "GET" && parts.isEmpty()) return JSONObject().put("app", APP).put("name", Remote.deviceName(ctx))
        if (method == "POST" && path == "/pair") {
            if (body.optString("code") != store.pairingCode()) throw HttpError(403, "wrong code")
            val t = ByteArray(24).also { SecureRandom().nextBytes(it) }.joinToString("") { "%02x".format(it) }
            store.addToken(t, body.optString("name").ifBlank { "Phone" })
            return JSONObject().put("token", t).put("name", Remote.deviceName(ctx))
        }
        if (token == null || !store.isValidToken(token)) throw HttpError(401, "unpaired")
        store.touchToken(token)
        return when ("$method /${parts.firstOrNull() ?: ""}") {
            "GET /state" -> state()
            "GET /pinschedule" -> pinSchedule()
            "PUT /pinschedule" -> { store.setPinSchedule(pinScheduleFromJson(body)); pinSchedule() }
            "PUT /rule" -> {
                val rule = sanitizeRule(ruleFromJson(parts.getOrNull(1) ?: throw HttpError(404, "not found"), body))
                store.save(rule)
                JSONObject().put("rule", ruleToJson(rule))
            }
            "POST /pin" -> pin(parts.getOrNull(1), body)
            "POST /lock" -> { Admin.lock(); GuardState.unlockedPkg = null; JSONObject() }
            "POST /unpair" -> { store.removeToken(token); JSONObject() }
            "GET /history" -> UsageHistory(ctx).summary(parts.getOrNull(1) ?: UsageHistory.PERIOD_MONTH, parts.getOrNull(2), true)
            "GET /keyboard" -> KeyboardService.state()
            "POST /keyboard" -> KeyboardService.type(when (parts.getOrNull(1)) {
                "text" -> body.getString("text")
                "enter" -> null
                else -> throw HttpError(404, "not found")
            })
            "GET /app", "POST /app" -> app(method, parts.getOrNull(1) ?: throw HttpError(404, "not found"), parts.getOrNull(2))
            else -> throw HttpError(404, "not found")
        }
    }

    private fun pinSchedule() = JSONObject().put("schedule", pinScheduleToJson(store.pinSchedule())).put("hasPin", store.hasPin())

    /** POST /pin sets the PIN, /pin/check checks it, /pin/clear removes it; changing or removing
     *  a PIN needs the current one. */
    private fun pin(action: String?, body: JSONObject): JSONObject {
        fun requireCurrent() {
            if (store.hasPin() && store.checkPin(body.optString("current")) != PinResult.OK) throw HttpError(403, "wrong pin")
        }
        when (action) {
            null -> { requireCurrent(); store.setPin(body.getString("pin")) }
            "check" -> return JSONObject().put("result", store.checkPin(body.optString("pin")).name)
            "clear" -> { requireCurrent(); store.clearPin() }
            else -> throw HttpError(404, "not found")
        }
        return JSONObject().put("hasPin", store.hasPin())
    }

    /** GET /app/<pkg>: its usage and rule, as the TV's app page shows them; POST /app/<pkg>/open
     *  starts it, /app/<pkg>/extra gives it the block screen's extra time. */
    private fun app(method: String, pkg: String, action: String?): JSONObject {
        when ("$method $action") {
            "GET null" -> {
                return usage(UsageTracker(ctx).dailyTotals(7)) { it.perApp[pkg] ?: 0L }
                    .put("hasPin", store.hasPin())
                    .put("rule", store.rule(pkg)?.let(::ruleToJson) ?: JSONObject.NULL)
            }
            "POST open" -> if (!Apps.launch(ctx, pkg)) throw HttpError(404, "not installed")
            "POST extra" -> store.setOverride(pkg, System.currentTimeMillis() + BlockActivity.EXTRA_TIME_MS)
            else -> throw HttpError(404, "not found")
        }
        return JSONObject()
    }

    /** Today, the week and the 7-day chart of [days], each day counted by [ms]. */
    private fun usage(days: List<UsageTracker.Snapshot>, ms: (UsageTracker.Snapshot) -> Long) = JSONObject()
        .put("today", ms(days.last()))
        .put("week", days.sumOf(ms))
        .put("days", JSONArray(days.map { JSONObject().put("label", Time.dayLabel(it.start)).put("ms", ms(it)) }))

    /** The TV's dashboard, as MainActivity shows it. */
    private fun state(): JSONObject {
        val days = UsageTracker(ctx).dailyTotals(7)
        val apps = Apps.launchable(ctx)
        val shown = apps.map { it.pkg }.toSet()
        val rules = store.allRules()
        val px = (40 * ctx.resources.displayMetrics.density).toInt().coerceIn(40, 96)
        return usage(days) { it.total(shown) }
            .put("name", Remote.deviceName(ctx))
            .put("hasPin", store.hasPin())
            .put("apps", JSONArray(apps.map { a ->
                JSONObject().put("pkg", a.pkg).put("label", a.label)
                    .put("icon", Remote.iconToBase64(a.icon, px) ?: JSONObject.NULL)
                    .put("today", days.last().perApp[a.pkg] ?: 0L)
                    .put("week", days.sumOf { it.perApp[a.pkg] ?: 0L })
                    .put("rule", rules[a.pkg]?.let(::ruleToJson) ?: JSONObject.NULL)
            }))
    }

    companion object {
        const val PORT = 8787
        const val DISCOVERY_PORT = 8788
        const val DISCOVERY_ASK = "renriria?"
        /** What the greeting says, so a phone can tell this app from another server. */
        const val APP = "renriria"
    }
}
