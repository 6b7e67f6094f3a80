/*
 * Runs a screen's slow or network work on its background executor and hands the result, or the
 * RemoteException it failed with, back on the UI thread, unless the screen has closed meanwhile.
 */
package app.renriria

import android.app.Activity
import java.util.concurrent.ExecutorService

fun <T> io(
    a: Activity, bg: ExecutorService, work: () -> T,
    onError: (RemoteException) -> Unit, onSuccess: (T) -> Unit,
) {
    bg.execute {
        val result = try { Result.success(work()) } catch (e: RemoteException) { Result.failure(e) }
        a.runOnUiThread {
            if (a.isFinishing || a.isDestroyed) return@runOnUiThread
            result.fold(onSuccess) { onError(it as RemoteException) }
        }
    }
}
