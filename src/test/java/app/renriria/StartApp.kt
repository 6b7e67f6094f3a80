/*
 * The start command: opens the launcher activity that the manifest names, as a user opens the
 * app, and prints what the screen shows. -Dtv=true plays the TV role, -Dgrant=true first allows
 * the two required permissions as a user does in Settings. -Dsteps="A|B|…" then acts as the user
 * would, one step at a time: types the step into a prompt that is showing, else taps what is
 * labelled with it, following the screens the app opens. The services the app starts run as the
 * system runs them; -Dserve=true keeps them running until the command is stopped.
 */
package app.renriria

import android.app.Activity
import android.app.AlertDialog
import android.widget.EditText
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test fun start() {
        Device.fresh()
        Device.app.applicationInfo.sourceDir = java.io.File("target/resources.ap_").absolutePath   // the APK the build made
        if (System.getProperty("tv") == "true") Device.tv()
        if (System.getProperty("grant") == "true") Device.grant()
        val launch = Device.app.packageManager.getLaunchIntentForPackage(Device.app.packageName)!!
        var screen = open(launch)
        for (step in System.getProperty("steps").orEmpty().split('|').filter { it.isNotBlank() }) {
            settle({ prompt() != null || find(screen.window.decorView, step) != null }, ms = 60_000)
            if (prompt() != null) typeIn(step) else screen.tap(step)
            settle({ dialog()?.isShowing == true || shadowOf(screen).peekNextStartedActivity() != null }, ms = 5000)
            shadowOf(screen).nextStartedActivity?.takeIf { it.component?.packageName == Device.app.packageName }
                ?.let { screen = open(it) }
        }
        generateSequence { shadowOf(Device.app).nextStartedService }.toList()
            .filter { it.component?.className == GuardService::class.java.name }.take(1)
            .forEach { Robolectric.buildService(GuardService::class.java, it).create().startCommand(0, 1) }
        settle({ Device.app.getString(R.string.loading) !in screen.screen() }, ms = 5000)
        println("---- ${screen.javaClass.simpleName} ----")
        screen.screen().forEach(::println)
        dialog()?.let { d -> println("---- dialog ----"); d.screen().forEach(::println) }
        if (System.getProperty("serve") == "true") {
            println("---- running until stopped ----")
            while (true) settle(ms = 60_000)
        }
    }

    @Suppress("UNCHECKED_CAST")
    private fun open(i: android.content.Intent): Activity =
        Robolectric.buildActivity(Class.forName(i.component!!.className) as Class<Activity>, i).setup().get()
            .also { a -> settle({ Device.app.getString(R.string.loading) !in a.screen() }) }

    private fun prompt(): AlertDialog? = (dialog() as? AlertDialog)?.takeIf { it.window!!.decorView.all<EditText>().isNotEmpty() }
}
