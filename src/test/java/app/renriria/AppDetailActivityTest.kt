package app.renriria

import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The app page, opened from the dashboard's row. */
@RunWith(RobolectricTestRunner::class)
class AppDetailActivityTest {
    private val ctx get() = Device.app
    private fun s(id: Int) = ctx.getString(id)

    @Before fun reset() { Admin.lock(); Device.grant(); Device.noon(); Device.install("com.video", "Video") }

    private fun open(): AppDetailActivity {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        settle({ "Video" in main.screen() })
        main.tap("Video")
        return Robolectric.buildActivity(AppDetailActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
            .also { a -> settle({ s(R.string.loading) !in a.screen() }) }
    }

    @Test fun eachRuleRowChangesTheStoredRule() {
        val store = RuleStore(ctx)
        val a = open()
        assertTrue(s(R.string.detail_today).format(formatDuration(0)) in a.screen())

        a.tap(s(R.string.rule_limit)); pick(formatMinutes(60))
        assertEquals(60, store.rule("com.video")!!.dailyLimitMin)
        a.tap(s(R.string.rule_hours)); pick(s(R.string.set_window)); pick("08:00"); pick("20:00")
        assertEquals(480 to 1200, store.rule("com.video")!!.let { it.allowedFromMin to it.allowedToMin })
        a.tap(s(R.string.rule_break)); pick(formatMinutes(60)); pick(formatMinutes(10))
        assertEquals(60 to 10, store.rule("com.video")!!.let { it.breakEveryMin to it.breakForMin })
        a.tap(s(R.string.rule_block))
        assertTrue(store.rule("com.video")!!.blocked)
        a.tap(s(R.string.rule_unlimited))
        assertEquals(AppRule("com.video", blocked = true, unlimited = true), store.rule("com.video"))
        // A PIN lock without a PIN creates the PIN first.
        a.tap(s(R.string.rule_pin)); pick(s(R.string.pin_always)); enterPin("2468"); enterPin("2468")
        assertEquals(PinResult.OK, store.checkPin("2468"))
        assertTrue(store.rule("com.video")!!.pinLocked)

        a.tap(s(R.string.reset_rules))
        assertNull(store.rule("com.video"))
    }

    @Test fun openAppAndAppInfo() {
        val a = open()
        a.tap(s(R.string.open_app))
        val launched = shadowOf(a).nextStartedActivity
        assertEquals(Intent.ACTION_MAIN, launched.action)
        assertEquals("com.video", launched.component!!.packageName)
        a.tap(s(R.string.app_info))
        assertEquals(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(a).nextStartedActivity.action)
    }

    @Test fun lockedAdminClosesThePage() {
        RuleStore(ctx).setPin("1234")
        val a = Robolectric.buildActivity(AppDetailActivity::class.java, Intent().putExtra("pkg", "com.video")).setup().get()
        assertTrue(a.isFinishing)
    }
}
