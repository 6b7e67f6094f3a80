/*
 * IOException carrying a user-facing message for any adb connection failure.
 */
package app.renriria

import java.io.IOException

class AdbException(msg: String) : IOException(msg)
