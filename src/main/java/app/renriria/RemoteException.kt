package app.renriria

/** A remote call that failed: [status] is the HTTP status, or 0 when nothing answered. */
class RemoteException(val status: Int, message: String?) : Exception(message)
