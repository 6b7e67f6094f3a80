package app.renriria

import android.content.Context

/** Finds TVs on the network. Skeleton until the remote server issue lands. */
class RemoteDiscovery(private val ctx: Context, private val onFound: (name: String, host: String) -> Unit) {
    fun start() {}
    fun stop() {}
}
