/*
 * Small pieces both remote roles share: the pairing code, this device's address and name, and
 * app icons carried as base64 PNG in the JSON.
 */
package app.renriria

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.os.Build
import android.provider.Settings
import android.util.Base64
import java.io.ByteArrayOutputStream
import java.net.Inet4Address
import java.net.NetworkInterface
import java.security.SecureRandom

object Remote {
    /** A six-digit pairing code, leading zeros kept. */
    fun newCode(): String = "%06d".format(SecureRandom().nextInt(1_000_000))

    /** This device's IPv4 address on the local network, for typing on the phone. */
    fun localIp(): String? = try {
        NetworkInterface.getNetworkInterfaces()?.toList().orEmpty()
            .filter { it.isUp && !it.isLoopback }
            .flatMap { it.inetAddresses.toList() }
            .firstOrNull { it is Inet4Address }?.hostAddress
    } catch (e: Exception) {
        null
    }

    /** The name the user gave this device, else its model. */
    fun deviceName(ctx: Context): String =
        Settings.Global.getString(ctx.contentResolver, Settings.Global.DEVICE_NAME)?.takeIf { it.isNotBlank() }
            ?: Build.MODEL

    /** [icon] drawn at [px] square as base64 PNG; null without an icon. */
    fun iconToBase64(icon: Drawable?, px: Int): String? {
        icon ?: return null
        val bmp = Bitmap.createBitmap(px, px, Bitmap.Config.ARGB_8888)
        icon.setBounds(0, 0, px, px)
        icon.draw(Canvas(bmp))
        val out = ByteArrayOutputStream()
        bmp.compress(Bitmap.CompressFormat.PNG, 100, out)
        return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP)
    }
}

/** An icon sent by [Remote.iconToBase64]; null when absent or unreadable. */
fun decodeIcon(ctx: Context, b64: String?): Drawable? = try {
    val bytes = Base64.decode(b64 ?: return null, Base64.DEFAULT)
    BitmapFactory.decodeByteArray(bytes, 0, bytes.size)?.let { BitmapDrawable(ctx.resources, it) }
} catch (e: IllegalArgumentException) {
    null
}
