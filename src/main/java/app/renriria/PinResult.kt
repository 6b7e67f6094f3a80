package app.renriria

/** Outcome of checking an entered PIN against the stored one. */
enum class PinResult { OK, WRONG, LOCKED_OUT }
