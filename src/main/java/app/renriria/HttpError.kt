package app.renriria

/** A failure that has a specific HTTP status and a message. */
class HttpError(val status: Int, message: String) : Exception(message)
