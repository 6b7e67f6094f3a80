package app.renriria

import android.app.Activity

/** Installs this app on the TV over adb. Skeleton until the ADB update issue lands. */
class AdbUpdateActivity : Activity()
