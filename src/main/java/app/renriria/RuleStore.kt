/*
 * Stores the app's settings in one private SharedPreferences file: per-package rules as JSON under
 * a "rule:" key prefix, a salted PIN hash with a failure counter and timed lockout, per-package
 * override, break and warning timestamps, remote-pairing tokens and the remembered controller.
 * Top-level functions convert rules and the PIN schedule to and from JSON, filling absent fields
 * with no-restriction values, and sanitizeRule repairs contradictory rule combinations. Every
 * write goes through apply(), so changes are visible in memory at once and reach disk
 * asynchronously.
 */
package app.renriria

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.security.MessageDigest
import java.security.SecureRandom

/**
 * Persists per-app rules, the PIN, and transient override/break timers.
 */
class RuleStore(ctx: Context) {
    /**
     * The application context is used so the store never holds the Activity or Service that built
     * it; all data shares this one file, kept apart by the key prefixes in the companion object.
     */
    private val prefs = ctx.applicationContext.getSharedPreferences("renriria", Context.MODE_PRIVATE)

    /**
     * Returns null both when no rule is stored and when the stored JSON fails to parse, so a
     * corrupt entry looks the same as an absent one.
     */
    fun rule(pkg: String): AppRule? = prefs.getString(RULE + pkg, null)?.let { parse(pkg, it) }

    fun ruleOrDefault(pkg: String): AppRule = rule(pkg) ?: AppRule(pkg)

    fun save(rule: AppRule) {
        val e = prefs.edit()
        // A rule whose isDefault is true is removed instead of written, so the file only holds
        // non-default rules and ruleOrDefault rebuilds AppRule(pkg) for the rest.
        if (rule.isDefault) e.remove(RULE + rule.pkg) else e.putString(RULE + rule.pkg, toJson(rule))
        e.apply()
    }

    fun allRules(): Map<String, AppRule> {
        val out = HashMap<String, AppRule>()
        for ((key, value) in prefs.all) {
            // Only String values under the rule prefix count; entries that fail to parse are
            // skipped without stopping the scan.
            if (key.startsWith(RULE) && value is String) {
                val pkg = key.removePrefix(RULE)
                parse(pkg, value)?.let { out[pkg] = it }
            }
        }
        return out
    }

    private fun toJson(r: AppRule): String = ruleToJson(r).toString()

    /**
     * Any exception from JSON parsing or from building the AppRule yields null.
     */
    private fun parse(pkg: String, s: String): AppRule? = try {
        val j = JSONObject(s)
        ruleFromJson(pkg, j)
    } catch (_: Exception) { null }

    // ---- PIN (SHA-256 of salt:pin; brute-force slowed by a fail counter with lockout) ----

    fun hasPin(): Boolean = prefs.contains(PIN_HASH)

    fun setPin(pin: String) {
        // A new 16-byte random salt, kept as 32 hex characters, is drawn on every call, so setting
        // the same PIN twice stores different hashes; the fail counter is reset alongside.
        val salt = ByteArray(16).also { SecureRandom().nextBytes(it) }.toHex()
        prefs.edit()
            .putString(PIN_SALT, salt)
            .putString(PIN_HASH, hash(salt, pin))
            .putInt(PIN_FAILS, 0)
            .apply()
    }

    /**
     * Remove the PIN and strip every app's PIN-lock. Restrictions without a PIN (daily limits, downtime)
     * are left alone; only PIN-locks are cleared. Also drops the PIN schedule and lockout counters.
     */
    fun clearPin() {
        val e = prefs.edit()
            .remove(PIN_HASH).remove(PIN_SALT).remove(PIN_FAILS).remove(PIN_LOCK_UNTIL)
        e.remove(PIN_SCHEDULE)
        // All edits share one editor, so the PIN keys and the rewritten rules are applied
        // together. Each PIN-locked rule loses its lock and PIN window, and if that makes it
        // default its key is removed, as save does.
        for ((pkg, r) in allRules()) {
            if (!r.pinLocked) continue
            val cleared = r.copy(pinLocked = false, pinFromMin = -1, pinToMin = -1)
            if (cleared.isDefault) e.remove(RULE + pkg) else e.putString(RULE + pkg, toJson(cleared))
        }
        e.apply()
    }

    fun checkPin(pin: String): PinResult {
        val now = System.currentTimeMillis()
        // During a lockout the PIN is not compared at all, so even the correct PIN gets LOCKED_OUT
        // until the deadline passes.
        if (prefs.getLong(PIN_LOCK_UNTIL, 0L) > now) return PinResult.LOCKED_OUT
        // With no salt or hash stored the answer is WRONG and the fail counter is left untouched.
        val salt = prefs.getString(PIN_SALT, null) ?: return PinResult.WRONG
        val stored = prefs.getString(PIN_HASH, null) ?: return PinResult.WRONG
        // Both sides are 64-character hex strings; MessageDigest.isEqual compares them without
        // stopping at the first differing byte.
        val ok = MessageDigest.isEqual(
            hash(salt, pin).toByteArray(), stored.toByteArray(),
        )
        return if (ok) {
            prefs.edit().putInt(PIN_FAILS, 0).apply()
            PinResult.OK
        } else {
            val fails = prefs.getInt(PIN_FAILS, 0) + 1
            val e = prefs.edit().putInt(PIN_FAILS, fails)
            // Example: the fifth consecutive wrong PIN at now = 1,000,000 stores a lock until
            // 1,030,000, resets the counter to 0 and returns LOCKED_OUT; after that deadline
            // another five wrong tries lock again.
            if (fails >= MAX_FAILS) {
                e.putLong(PIN_LOCK_UNTIL, now + LOCKOUT_MS).putInt(PIN_FAILS, 0)
                e.apply(); PinResult.LOCKED_OUT
            } else {
                e.apply(); PinResult.WRONG
            }
        }
    }

    // ---- transient overrides (per-app, not persisted as rules) ----

    /** End of the override for [pkg] (epoch ms), or 0 when none. */
    fun overrideUntil(pkg: String): Long = prefs.getLong(OVERRIDE + pkg, 0L)
    /**
     * The deadline is stored as given, and overrideUntil returns it even after it has passed;
     * nothing here compares it with the clock.
     */
    fun setOverride(pkg: String, until: Long) { prefs.edit().putLong(OVERRIDE + pkg, until).apply() }

    /** End of the current break for [pkg] (epoch ms), or 0 when not on break. */
    fun breakUntil(pkg: String): Long = prefs.getLong(BREAK + pkg, 0L)
    fun setBreakUntil(pkg: String, until: Long) { prefs.edit().putLong(BREAK + pkg, until).apply() }

    // ---- day of the last low-time warning, per app ----

    fun warnedDay(pkg: String): Long = prefs.getLong(WARNED + pkg, 0L)
    /**
     * The day value is stored unchanged; warnedDay returns 0 for a package never warned.
     */
    fun setWarnedDay(pkg: String, day: Long) { prefs.edit().putLong(WARNED + pkg, day).apply() }

    // ---- remote pairing ----

    /** Remote control is opt-in and off by default. */
    fun remoteEnabled(): Boolean = prefs.getBoolean(REMOTE_ON, false)

    fun setRemoteEnabled(on: Boolean) { prefs.edit().putBoolean(REMOTE_ON, on).apply() }

    /** The pairing code. Generated lazily, stable until rotated. */
    fun pairingCode(): String {
        // The first call generates and stores a code; later calls return that same code until
        // newPairingCode replaces it.
        prefs.getString(PAIR_CODE, null)?.let { return it }
        return Remote.newCode().also { prefs.edit().putString(PAIR_CODE, it).apply() }
    }

    fun newPairingCode() { prefs.edit().putString(PAIR_CODE, Remote.newCode()).apply() }

    /** token -> user-visible device name. */
    fun pairedDevices(): Map<String, String> {
        val out = LinkedHashMap<String, String>()
        try {
            // A missing or unparseable token map gives an empty map instead of an exception.
            val json = prefs.getString(TOKENS, "{}") ?: "{}"
            val j = JSONObject(json)
            for (k in j.keys()) out[k] = j.optString(k)
        } catch (_: Exception) { }
        return out
    }

    @Throws(JSONException::class)
    fun addToken(token: String, name: String) {
        // Read-modify-write of the whole JSON map; adding a token that already exists only
        // replaces its name.
        val m = pairedDevices().toMutableMap(); m[token] = name
        prefs.edit().putString(TOKENS, JSONObject(m).toString()).apply()
    }

    fun removeToken(token: String) {
        // Removing an unknown token writes the same map back unchanged.
        val m = pairedDevices().toMutableMap(); m.remove(token)
        prefs.edit().putString(TOKENS, JSONObject(m).toString()).apply()
    }

    fun clearTokens() { prefs.edit().remove(TOKENS).apply() }

    /** True when [token] is a currently-paired, unrevoked credential. */
    fun isValidToken(token: String): Boolean = token.length >= 32 && pairedDevices().containsKey(token)

    /** Records the last-use time of [token]. */
    fun touchToken(token: String) {
        // The last-use time lives under its own prefixed key per token, separate from the token
        // map.
        prefs.edit().putLong(TOKEN_SEEN + token, System.currentTimeMillis()).apply()
    }

    /** The single controller this device remembers pairing with. */
    fun savedRemote(): SavedRemote? {
        // A remembered controller needs both host and token, otherwise the result is null; only a
        // missing name falls back to "TV".
        val host = prefs.getString(REMOTE_HOST, null) ?: return null
        val token = prefs.getString(REMOTE_TOKEN, null) ?: return null
        return SavedRemote(host, token, prefs.getString(REMOTE_NAME, "TV") ?: "TV")
    }

    fun setSavedRemote(host: String, token: String, name: String) {
        prefs.edit().putString(REMOTE_HOST, host).putString(REMOTE_TOKEN, token).putString(REMOTE_NAME, name).apply()
    }

    fun clearSavedRemote() {
        prefs.edit().remove(REMOTE_HOST).remove(REMOTE_TOKEN).remove(REMOTE_NAME).apply()
    }

    class SavedRemote(val host: String, val token: String, val name: String)

    // ---- PIN schedule ----

    fun pinSchedule(): PinSchedule {
        val raw = prefs.getString(PIN_SCHEDULE, null)
        /**
         * A missing or unparseable schedule falls back to PinSchedule().
         */
        return (raw?.let { try { pinScheduleFromJson(JSONObject(it)) } catch (_: Exception) { null } })
            ?: PinSchedule()
    }
    fun setPinSchedule(s: PinSchedule) {
        prefs.edit().putString(PIN_SCHEDULE, pinScheduleToJson(s).toString()).apply()
    }

    // ---- last known ADB endpoint ----

    fun adbAddress(): String? = prefs.getString(ADB_ADDRESS, null)
    fun setAdbAddress(address: String) { prefs.edit().putString(ADB_ADDRESS, address).apply() }

    private fun hash(salt: String, pin: String): String {
        val md = MessageDigest.getInstance("SHA-256")
        // The input is salt and PIN joined by a colon, encoded with the platform default charset;
        // the 32-byte digest becomes 64 lowercase hex characters.
        return md.digest("$salt:$pin".toByteArray()).toHex()
    }

    /**
     * %02x prints a negative byte as its unsigned value, e.g. -1 becomes "ff", so every byte gives
     * exactly two characters.
     */
    private fun ByteArray.toHex(): String = joinToString("") { "%02x".format(it) }

    companion object {
        private const val RULE = "rule:"
        private const val PIN_HASH = "pin_hash"
        private const val PIN_SALT = "pin_salt"
        private const val PIN_FAILS = "pin_fails"
        private const val PIN_LOCK_UNTIL = "pin_lock_until"
        private const val OVERRIDE = "override:"
        private const val BREAK = "break:"
        private const val WARNED = "warned:"
        private const val PIN_SCHEDULE = "pin_schedule"
        private const val REMOTE_ON = "remote_on"
        private const val PAIR_CODE = "pair_code"
        private const val TOKENS = "remote_tokens"
        private const val TOKEN_SEEN = "token_seen:"
        private const val REMOTE_HOST = "remote_host"
        private const val REMOTE_TOKEN = "remote_token"
        private const val REMOTE_NAME = "remote_name"
        private const val ADB_ADDRESS = "adb_address"
        private const val MAX_FAILS = 5
        /**
         * LOCKOUT_MS is public, unlike the other constants; it is the 30-second lockout checkPin
         * sets after MAX_FAILS consecutive wrong PINs.
         */
        const val LOCKOUT_MS = 30_000L
    }
}

// ---- JSON I/O ----
//
// Missing fields fall back to "no restriction", so a config only needs the rules it actually sets.

/** Serialize a rule to JSON. */
fun ruleToJson(r: AppRule): JSONObject = JSONObject()
    .put("limit", r.dailyLimitMin).put("blocked", r.blocked).put("unlimited", r.unlimited)
    .put("pin", r.pinLocked).put("pinFrom", r.pinFromMin).put("pinTo", r.pinToMin)
    .put("from", r.allowedFromMin).put("to", r.allowedToMin)
    .put("breakEvery", r.breakEveryMin).put("breakFor", r.breakForMin)

/**
 * Each absent field takes a no-restriction value, 0 for limit and break minutes, false for flags
 * and -1 for window bounds, so an empty object gives a rule with nothing set.
 */
fun ruleFromJson(pkg: String, j: JSONObject): AppRule = AppRule(
    pkg = pkg, dailyLimitMin = j.optInt("limit", 0),
    blocked = j.optBoolean("blocked", false), unlimited = j.optBoolean("unlimited", false),
    pinLocked = j.optBoolean("pin", false), pinFromMin = j.optInt("pinFrom", -1), pinToMin = j.optInt("pinTo", -1),
    allowedFromMin = j.optInt("from", -1), allowedToMin = j.optInt("to", -1),
    breakEveryMin = j.optInt("breakEvery", 0), breakForMin = j.optInt("breakFor", 0),
)

/** Serialize the PIN schedule to JSON. */
fun pinScheduleToJson(s: PinSchedule): JSONObject = JSONObject()
    .put("enabled", s.enabled).put("from", s.fromMin).put("to", s.toMin)
    .put("allApps", s.allApps)
    .put("pkgs", JSONArray(s.pkgs.sorted()))
    .put("days", JSONArray(s.days.sorted()))      // day numbers 1..7

/** Parse a PIN schedule. Missing fields default to the default schedule (9pm–midnight, every day). */
fun pinScheduleFromJson(j: JSONObject): PinSchedule {
    // Empty strings in the package array are dropped and duplicates collapse into the set; a
    // missing array means no packages.
    val pkgs = j.optJSONArray("pkgs")?.let { a -> (0 until a.length()).mapNotNull { a.optString(it).takeIf(String::isNotEmpty) }.toSet() } ?: emptySet()
    // Out-of-range minutes fall back to the default rather than becoming a nonsense clock time.
    fun minute(s: String, default: Int) = j.optInt(s, default).takeIf { it in 0 until 1440 } ?: default
    // An absent day list means every day; entries outside 1..7 are dropped.
    val days = j.optJSONArray("days")?.let { a -> (0 until a.length()).map { a.optInt(it) }.filter { it in 1..7 }.toSet() }
        ?: PinSchedule.ALL_DAYS
    // Example: {"from": 1500, "days": [0, 3, 9]} gives fromMin 1260 because 1500 lies outside
    // 0..1439, toMin 0, days {3}, enabled false and allApps true. An empty days array yields an
    // empty set, not ALL_DAYS.
    return PinSchedule(
        enabled = j.optBoolean("enabled", false), fromMin = minute("from", 1260),
        toMin = minute("to", 0), allApps = j.optBoolean("allApps", true),
        pkgs = pkgs, days = days,
    )
}

/**
 * Repair contradictory combinations in incoming rule JSON.
 *  - Unlimited together with a limit, window or breaks is contradictory, so unlimited is dropped.
 *  - A PIN window without a PIN-lock is meaningless, so it is cleared.
 */
fun sanitizeRule(rule: AppRule): AppRule {
    // Example: unlimited with a 60-minute limit comes back with unlimited false, while unlimited
    // with no limit, window or breaks is kept. The PIN-window step then runs on that result, so a
    // rule with pinLocked false and pinFromMin 600 ends with both PIN bounds at -1.
    val n = if (rule.unlimited && (rule.dailyLimitMin > 0 || rule.hasWindow || rule.hasBreaks)) {
        rule.copy(unlimited = false)
    } else rule
    // A PIN window is only kept on a PIN-locked app that has a complete window.
    return if (n.pinLocked && n.hasPinWindow) n else n.copy(pinFromMin = -1, pinToMin = -1)
}
