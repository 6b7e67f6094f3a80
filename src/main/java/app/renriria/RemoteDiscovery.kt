/*
 * Finds TVs whose remote server runs: asks on the network by UDP broadcast about once a second
 * and reports each TV that answers, once, on the UI thread, until stopped. The address it asks
 * is the system property renriria.discovery, else the local broadcast address.
 */
package app.renriria

import android.content.Context
import android.os.Handler
import android.os.Looper
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.SocketTimeoutException
import org.json.JSONObject

class RemoteDiscovery(private val ctx: Context, private val onFound: (name: String, host: String) -> Unit) {
    @Volatile private var socket: DatagramSocket? = null

    fun start() {
        val s = DatagramSocket().apply { broadcast = true; soTimeout = 1_000 }
        socket = s
        val main = Handler(Looper.getMainLooper())
        Thread({
            val seen = HashSet<String>()
            val ask = RemoteServer.DISCOVERY_ASK.toByteArray()
            val buf = ByteArray(512)
            while (socket === s) {
                try {
                    val target = InetAddress.getByName(System.getProperty("renriria.discovery") ?: "255.255.255.255")
                    s.send(DatagramPacket(ask, ask.size, target, RemoteServer.DISCOVERY_PORT))
                    while (true) {
                        val p = DatagramPacket(buf, buf.size)
                        s.receive(p)
                        val host = p.address.hostAddress ?: continue
                        val name = JSONObject(String(p.data, 0, p.length)).optString("name", host)
                        if (seen.add(host)) main.post { if (socket === s) onFound(name, host) }
                    }
                } catch (e: SocketTimeoutException) {
                    // Ask again.
                } catch (e: Exception) {
                    if (socket !== s) break
                    Thread.sleep(1_000)
                }
            }
        }, "remote-discovery").start()
    }

    fun stop() {
        socket?.close()
        socket = null
    }
}
