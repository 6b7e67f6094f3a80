package app.renriria

/** Why a launch attempt got redirected back home. */
enum class BlockReason { BLOCKED, OUTSIDE_HOURS, LIMIT_REACHED, ON_BREAK, PIN_LOCKED }
