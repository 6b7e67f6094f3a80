package app.renriria

/**
 * Process-local state shared by the guard service and the block screen.
 */
object GuardState {
    /** An app the owner unlocked for now; cleared on relock. */
    @Volatile var unlockedPkg: String? = null

    /** The app the block screen is currently covering. */
    @Volatile var blockPkg: String? = null

    /** Whether the block screen is actually on screen. */
    @Volatile var blockVisible: Boolean = false
}
