package app.renriria

import android.app.Activity
import android.content.Intent
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController

/**
 * A TV whose guard serves remote control, and a phone that finds it,
 * pairs and manages it, over loopback in one run (both are this app, on one device here).
 */
@RunWith(RobolectricTestRunner::class)
class RemoteTest {
    private val ctx get() = Device.app
    private val store get() = RuleStore(ctx)
    private fun s(id: Int, vararg a: Any) = ctx.getString(id, *a)
    private var tv: ServiceController<GuardService>? = null
    private var keyboard: ServiceController<KeyboardService>? = null

    @Before fun reset() {
        // Discovery is pointed at loopback, where the guard's server listens in these tests.
        System.setProperty("renriria.discovery", "127.0.0.1")
        // Static guard state is reset so a block screen marked visible by an earlier test does not
        // carry over.
        Admin.lock(); GuardState.blockVisible = false; Device.grant(); Device.noon()
        Device.install("com.video", "Video"); Device.install("com.game", "Game")
    }

    @After fun stopTv() { tv?.destroy(); keyboard?.destroy(); AdbStub.stopAll() }

    /** The TV: remote control allowed on its dashboard, which starts the guard and its server. */
    private fun startTv() {
        Device.tv()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertTrue(settle({ s(R.string.loading) !in main.screen() }))
        main.tap(s(R.string.remote_allow))
        // The service is built from the intent the allow tap started and is run through create and
        // startCommand, the way the system would run it.
        tv = Robolectric.buildService(GuardService::class.java, shadowOf(ctx).nextStartedService).create().startCommand(0, 1)
        // runCatching makes a refused connection while the server is still starting count as not
        // ready yet.
        assertTrue(settle({ RemoteClient.runCatching { probe("127.0.0.1") }.getOrNull() != null }))
        // Switching to normal mode ends the TV role, so activities opened after this run as the
        // phone.
        shadowOf(ctx.getSystemService(android.app.UiModeManager::class.java)).setCurrentModeType(android.content.res.Configuration.UI_MODE_TYPE_NORMAL)
    }

    /**
     * The text is matched by prefix because many lines carry a formatted tail; the 8-second limit
     * leaves time for network round trips.
     */
    private fun Activity.waitFor(text: String) = settle({ screen().any { it.startsWith(text) } }, ms = 8000)

    /** The phone: finds the TV, pairs with the code and lands on its dashboard. */
    private fun pairedPhone(): RemoteActivity {
        val phone = fromDashboard(s(R.string.remote_control_tv), RemoteActivity::class.java)
        // The TV is listed under this device's model name because both roles run on the same
        // device.
        phone.waitFor(android.os.Build.MODEL)
        phone.tap(android.os.Build.MODEL)
        assertTrue(settle({ dialog()?.screen()?.contains(s(R.string.remote_pair_help)) == true }, ms = 5000))
        typeIn(store.pairingCode())
        // Formatting with an empty argument leaves the text before the duration, which waitFor
        // then matches by prefix.
        phone.waitFor(s(R.string.today_total, ""))
        return phone
    }

    @Test fun tvShowsCodeAddressAndPairedDevicesAndUnpairs() {
        Device.tv()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertTrue(settle({ s(R.string.loading) !in main.screen() }))
        main.tap(s(R.string.remote_allow))
        val code = store.pairingCode()
        // The pairing code is shown split after its third character, for example "123 456".
        assertTrue("${code.take(3)} ${code.drop(3)}" in main.screen())
        // An empty address is formatted in and the last character dropped, so the match does not
        // depend on the address.
        assertTrue(main.screen().any { it.startsWith(s(R.string.remote_pair_how, "").dropLast(1)) })
        main.tap(s(R.string.remote_new_code))
        assertNotEquals(code, store.pairingCode())
        // A token of 32 characters is added under a device name, as a paired phone would be.
        store.addToken("t".repeat(32), "Pixel")
        main.tap(s(R.string.refresh))
        assertTrue(s(R.string.remote_paired, "Pixel") in main.screen())
        main.tap(s(R.string.remote_unpair_all))
        assertTrue(store.pairedDevices().isEmpty())
    }

    @Test fun phoneFindsPairsAndManagesTheTv() {
        startTv()
        // The video was used from 30 to 10 minutes ago, which is 20 minutes.
        Device.use("com.video", System.currentTimeMillis() - 30 * 60_000L, System.currentTimeMillis() - 10 * 60_000L)
        store.save(AppRule("com.game", blocked = true))
        val phone = pairedPhone()
        assertTrue(s(R.string.today_total, formatDuration(20 * 60_000L)) in phone.screen())
        // The phone shows the TV's apps and the same rule text that describeRule gives on the TV.
        assertTrue(listOf("Video", "Game", describeRule(store.rule("com.game"))).all { it in phone.screen() })

        phone.tap(s(R.string.set_pin)); enterPin("1234"); enterPin("1234")
        phone.waitFor(s(R.string.change_pin))
        assertEquals(PinResult.OK, store.checkPin("1234"))
        // A wrong current PIN is rejected by the TV; the correct PIN then leads to choosing and
        // confirming the new one.
        phone.tap(s(R.string.change_pin)); enterPin("0000")
        assertTrue(settle({ s(R.string.pin_wrong) in dialog()!!.screen() }))
        enterPin("1234"); settle({ s(R.string.pin_choose) in dialog()!!.screen() }); enterPin("5678"); enterPin("5678")
        assertTrue(settle({ store.checkPin("5678") == PinResult.OK }))
        // The admin is unlocked locally so that the remote lock_now has a visible effect to
        // assert.
        Admin.unlock()
        phone.tap(s(R.string.lock_now))
        assertTrue(settle({ dialog()?.screen()?.contains(s(R.string.remote_locked_d, android.os.Build.MODEL)) == true }))
        assertFalse(Admin.isUnlocked())
        // The confirmation dialog is dismissed so that the next tap reaches the activity.
        dialog()!!.dismiss()
        phone.tap(s(R.string.remove_pin)); enterPin("5678")
        phone.waitFor(s(R.string.set_pin))
        assertFalse(store.hasPin())

        // Forget drops the saved remote and returns to searching, and the TV's list of paired
        // devices also empties.
        phone.tap(s(R.string.remote_forget))
        assertNull(store.savedRemote())
        assertTrue(s(R.string.remote_searching) in phone.screen() || phone.screen().contains(android.os.Build.MODEL))
        assertTrue(settle({ store.pairedDevices().isEmpty() }))
    }

    @Test fun wrongCodeUnreachableAndUnpairedGetTheirMessages() {
        startTv()
        val phone = fromDashboard(s(R.string.remote_control_tv), RemoteActivity::class.java)
        phone.tap(s(R.string.remote_enter_ip)); typeIn("127.0.0.1")
        assertTrue(settle({ dialog()?.screen()?.contains(s(R.string.remote_pair_help)) == true }))
        // This picks a code that is guaranteed to differ from the current pairing code.
        typeIn("000000".takeIf { it != store.pairingCode() } ?: "111111")
        assertTrue(settle({ dialog()?.screen()?.contains(s(R.string.remote_wrong_code)) == true }))
        assertNull(store.savedRemote())

        // A token the TV never issued makes the remote screen report unpaired.
        store.setSavedRemote("127.0.0.1", "x".repeat(32), "TV")
        val unpaired = Robolectric.buildActivity(RemoteActivity::class.java).setup().get()
        unpaired.waitFor(s(R.string.remote_unpaired))
        assertTrue(s(R.string.remote_unpaired) in unpaired.screen())

        // With the server destroyed, the same saved address is reported unreachable.
        tv!!.destroy(); tv = null
        val gone = Robolectric.buildActivity(RemoteActivity::class.java).setup().get()
        gone.waitFor(s(R.string.remote_unreachable, "127.0.0.1"))
        assertTrue(s(R.string.remote_unreachable, "127.0.0.1") in gone.screen())
    }

    @Test fun serverRefusesWithoutAValidTokenAndClientMapsErrors() {
        startTv()
        // Success is mapped to 200 and a RemoteException to its status, so each case can be
        // compared as a number.
        fun status(block: () -> Unit) = try { block(); 200 } catch (e: RemoteException) { e.status }
        // Without a token, /state is refused with 401, and pairing with a wrong code is refused
        // with 403.
        assertEquals(401, status { RemoteClient("127.0.0.1", null).get("/state") })
        assertEquals(403, status { RemoteClient("127.0.0.1", null).post("/pair", JSONObject().put("code", "x")) })
        // Pairing with the current code returns the token that later calls use.
        val token = RemoteClient("127.0.0.1", null).post("/pair", JSONObject().put("code", store.pairingCode()).put("name", "P")).getString("token")
        val client = RemoteClient("127.0.0.1", token)
        assertTrue(client.get("/state").has("apps"))
        // After /unpair the same token is refused with 401 and the message "unpaired".
        client.post("/unpair")
        val e = try { client.get("/state"); null } catch (e: RemoteException) { e }
        assertEquals(401, e!!.status); assertEquals("unpaired", e.message)
        tv!!.destroy(); tv = null
        // Once the server is gone, the client reports status 0.
        assertEquals(0, status { client.get("/state") })
    }

    @Test fun tvStatisticsAndPinScheduleFromThePhone() {
        startTv()
        // The video was used from 50 to 20 minutes ago, which is 30 minutes.
        Device.use("com.video", System.currentTimeMillis() - 50 * 60_000L, System.currentTimeMillis() - 20 * 60_000L)
        store.save(AppRule("com.game", pinLocked = true, pinFromMin = 600, pinToMin = 700))
        val phone = pairedPhone()

        phone.tap(s(R.string.stats_open))
        val statsIntent = shadowOf(phone).nextStartedActivity
        // The intent carries remote = true, and the statistics page is built from that intent so
        // it loads from the TV.
        assertTrue(statsIntent.getBooleanExtra("remote", false))
        val stats = Robolectric.buildActivity(StatsActivity::class.java, statsIntent).setup().get()
        stats.waitFor(formatDuration(30 * 60_000L))
        assertTrue(formatDuration(30 * 60_000L) in stats.screen())

        phone.tap(s(R.string.pin_sched_open))
        val sched = Robolectric.buildActivity(PinScheduleActivity::class.java, shadowOf(phone).nextStartedActivity).setup().get()
        sched.waitFor(s(R.string.pin_sched_enabled))
        sched.tap(s(R.string.pin_sched_enabled)); enterPin("2580"); enterPin("2580")
        assertTrue(settle({ store.pinSchedule().enabled }))
        assertEquals(PinResult.OK, store.checkPin("2580"))
        // With all-apps off, the game rule's own PIN window of 600–700 conflicts with the schedule
        // and the fix is offered; afterwards the rule, which had only PIN settings, is removed.
        sched.tap(s(R.string.pin_sched_all)); settle({ !store.pinSchedule().allApps })
        sched.waitFor(s(R.string.pin_sched_conflict_fix))
        sched.tap(s(R.string.pin_sched_conflict_fix))
        assertTrue(settle({ store.rule("com.game") == null }))
        assertEquals(setOf("com.game"), store.pinSchedule().pkgs)
    }

    /** The activities started since the last look. */
    private fun started() = generateSequence { shadowOf(ctx).nextStartedActivity }.toList()

    @Test fun remoteAppPageEditsTheTvsRuleWhichItsGuardEnforces() {
        // Use of the video is recorded from 40 minutes ago, with no end given.
        Device.use("com.video", System.currentTimeMillis() - 40 * 60_000L)
        startTv()
        val phone = pairedPhone()
        phone.tap("Video")
        val page = Robolectric.buildActivity(RemoteAppActivity::class.java, shadowOf(phone).nextStartedActivity).setup().get()
        page.waitFor(s(R.string.detail_today, formatDuration(40 * 60_000L)))
        assertTrue(s(R.string.remote_on_tv, android.os.Build.MODEL) in page.screen())
        // Setting a 30-minute limit is stored in the TV's rule, and with 40 minutes already used
        // the guard starts a block with reason LIMIT_REACHED.
        page.tap(s(R.string.rule_limit)); pick(formatMinutes(30))
        assertTrue(settle({ store.rule("com.video")?.dailyLimitMin == 30 }))
        page.waitFor(s(R.string.limit_used_up))
        assertTrue(settle({ started().any { it.getStringExtra("reason") == "LIMIT_REACHED" } }))

        // Extra time sets an override on the TV that lies in the future.
        page.tap(s(R.string.remote_extra_time))
        assertTrue(settle({ dialog()?.screen()?.contains(s(R.string.remote_extra_time_d, "Video")) == true }))
        assertTrue(store.overrideUntil("com.video") > System.currentTimeMillis())
        // Earlier intents are drained, and then for 2.5 seconds no BlockActivity may be started
        // while the override lasts.
        started(); settle(ms = 2500)
        assertTrue(started().none { it.component?.className == BlockActivity::class.java.name })

        // "Open on TV" starts the app's own package on the TV side, and once the server is
        // destroyed the same tap reports the address as unreachable.
        page.tap(s(R.string.remote_open_on_tv))
        assertTrue(settle({ started().any { it.component?.packageName == "com.video" } }))
        tv!!.destroy(); tv = null
        page.tap(s(R.string.remote_open_on_tv))
        assertTrue(settle({ dialog()?.screen()?.contains(s(R.string.remote_unreachable, "127.0.0.1")) == true }))
        assertTrue(s(R.string.remote_unreachable, "127.0.0.1") in dialog()!!.screen())
    }

    /** A search box on the TV with focus; records the action Enter performs. */
    private class Field {
        var action = -1
        /**
         * The field sits in a plain Activity of this app, so the keyboard status names this app.
         */
        val view: android.widget.EditText = Robolectric.buildActivity(Activity::class.java).setup().get().let { tvApp ->
            android.widget.EditText(tvApp).apply {
                hint = "Search"
                imeOptions = android.view.inputmethod.EditorInfo.IME_ACTION_SEARCH
                setOnEditorActionListener { _, id, _ -> action = id; true }
                tvApp.setContentView(this)
            }
        }
    }

    /**
     * The controller is returned rather than the activity so a test can recreate the screen.
     */
    private fun keyboardScreen(phone: RemoteActivity): ActivityController<RemoteKeyboardActivity> {
        phone.tap(s(R.string.keyboard_open))
        return Robolectric.buildActivity(RemoteKeyboardActivity::class.java, shadowOf(phone).nextStartedActivity).setup()
    }

    private fun RemoteKeyboardActivity.box() = window.decorView.all<android.widget.EditText>().first()

    @Test fun phoneTypesIntoTheTvsFocusedField() {
        startTv()
        val field = Field()
        // The keyboard service is bound and focused on the field before the phone opens the
        // keyboard screen.
        keyboard = Device.bindKeyboard().also { Device.focus(it.get(), field.view) }
        val kb = keyboardScreen(pairedPhone()).get()
        // The status line names the focused field's hint and the app it belongs to.
        kb.waitFor(s(R.string.keyboard_status_field, "Search · " + s(R.string.app_name)))
        kb.box().setText("hello")
        assertTrue(settle({ field.view.text.toString() == "hello" }))
        // Enter performs the field's own IME action, which here is search.
        kb.tap(s(R.string.keyboard_enter))
        assertTrue(settle({ field.action == android.view.inputmethod.EditorInfo.IME_ACTION_SEARCH }))
        // Reload pulls the text that was changed on the TV back into the phone's box.
        field.view.setText("from tv")
        kb.tap(s(R.string.keyboard_reload))
        assertTrue(settle({ kb.box().text.toString() == "from tv" }))
        kb.tap(s(R.string.keyboard_clear))
        assertTrue(settle({ field.view.text.isEmpty() }))
    }

    @Test fun fixTurnsTheTvsKeyboardOnOverAdb() {
        startTv()
        val field = Field()
        // The stub acts as the TV's adb endpoint, and its address is stored so the fix has
        // somewhere to connect.
        val adb = AdbStub()
        store.setAdbAddress("127.0.0.1:${adb.port}")
        val screen = keyboardScreen(pairedPhone())
        var kb = screen.get()
        // No keyboard is bound yet, so the screen offers the fix.
        kb.waitFor(s(R.string.keyboard_not_enabled_fix))
        kb.tap(s(R.string.keyboard_fix))
        // The stub then accepts the connection, as a user allowing debugging on the TV would.
        adb.allow()
        // The TV's system selects the keyboard adb set and starts input on the focused field.
        adb.next { it.startsWith("ime set ") }
        keyboard = Device.bindKeyboard().also { Device.focus(it.get(), field.view) }
        // Turned before its delayed re-read, the screen reads the state anew.
        assertTrue(settle({ s(R.string.keyboard_fix) !in kb.screen() }))
        // A recreated screen reads the keyboard state from scratch before typing is checked.
        kb = screen.recreate().get()
        settle(ms = 2000)
        kb.waitFor(s(R.string.keyboard_status_field, "Search"))
        kb.box().setText("after fix")
        assertTrue(settle({ field.view.text.toString() == "after fix" }))
    }
}
