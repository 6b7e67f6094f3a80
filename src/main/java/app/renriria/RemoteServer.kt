package app.renriria

import android.content.Context

/** The TV's HTTP server for a paired phone. Skeleton until the remote server issue lands. */
class RemoteServer(private val ctx: Context, private val store: RuleStore) {
    @Volatile var running = false
        private set

    fun start() {}

    fun stop() { running = false }

    companion object { const val PORT = 8787 }
}
