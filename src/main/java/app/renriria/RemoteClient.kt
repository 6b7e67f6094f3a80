package app.renriria

import org.json.JSONObject

/** The phone's side of the TV's HTTP API. Skeleton until the remote server issue lands. */
class RemoteClient(private val host: String, private val token: String?) {
    fun get(path: String): JSONObject = throw RemoteException(0, "not available")
    fun post(path: String, body: JSONObject? = null): JSONObject = throw RemoteException(0, "not available")
    fun put(path: String, body: JSONObject): JSONObject = throw RemoteException(0, "not available")

    companion object {
        fun probe(host: String): JSONObject? = throw RemoteException(0, "not available")
    }
}
