/*
 * The phone's side of the TV's HTTP API: JSON in, JSON out, the pairing token in the
 * Authorization header. Every failure is a RemoteException: status 0 when nothing answered,
 * else the HTTP status with the TV's error text.
 */
package app.renriria

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONException
import org.json.JSONObject

class RemoteClient(private val host: String, private val token: String?) {
    fun get(path: String): JSONObject = call("GET", path, null)
    fun post(path: String, body: JSONObject? = null): JSONObject = call("POST", path, body ?: JSONObject())
    fun put(path: String, body: JSONObject): JSONObject = call("PUT", path, body)

    private fun call(method: String, path: String, body: JSONObject?): JSONObject {
        val (status, text) = try {
            val c = URL("http://$host:${RemoteServer.PORT}$path").openConnection() as HttpURLConnection
            try {
                c.requestMethod = method
                c.connectTimeout = 5_000; c.readTimeout = 15_000
                token?.let { c.setRequestProperty("Authorization", "Bearer $it") }
                if (body != null) {
                    c.doOutput = true
                    c.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                    c.outputStream.use { it.write(body.toString().toByteArray()) }
                }
                val status = c.responseCode
                status to ((if (status < 400) c.inputStream else c.errorStream)?.use { it.readBytes().decodeToString() } ?: "")
            } finally {
                c.disconnect()
            }
        } catch (e: IOException) {
            throw RemoteException(0, e.message)
        }
        val json = try { JSONObject(text) } catch (e: JSONException) { null }
        if (status !in 200..299) throw RemoteException(status, json?.optString("error")?.ifEmpty { null } ?: "HTTP $status")
        return json ?: throw RemoteException(status, "not a JSON answer")
    }

    companion object {
        /** The TV's greeting, or null when what answered is not this app. */
        fun probe(host: String): JSONObject? = try {
            RemoteClient(host, null).get("/").takeIf { it.optString("app") == RemoteServer.APP && it.has("name") }
        } catch (e: RemoteException) {
            if (e.status == 0) throw e else null
        }
    }
}
