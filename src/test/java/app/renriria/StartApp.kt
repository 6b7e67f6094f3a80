/*
 * The start command: opens the launcher activity that the manifest names, as a user opens the
 * app, and prints what the screen shows. -Dtv=true plays the TV role, -Dgrant=true first allows
 * the two required permissions as a user does in Settings.
 */
package app.renriria

import android.content.Intent
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test fun start() {
        Device.fresh()
        if (System.getProperty("tv") == "true") Device.tv()
        if (System.getProperty("grant") == "true") Device.grant()
        val launch = Device.app.packageManager.getLaunchIntentForPackage(Device.app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val cls = Class.forName(launch.component!!.className) as Class<android.app.Activity>
        val a = Robolectric.buildActivity(cls, Intent(launch)).setup().get()
        settle({ Device.app.getString(R.string.loading) !in a.screen() })
        println("---- ${launch.component!!.shortClassName} ----")
        a.screen().forEach(::println)
        dialog()?.let { d -> println("---- dialog ----"); d.screen().forEach(::println) }
    }
}
