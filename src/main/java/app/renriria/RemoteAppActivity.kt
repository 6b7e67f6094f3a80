package app.renriria

import android.app.Activity

/** One TV app's page on the phone. Skeleton until the remote app page issue lands. */
class RemoteAppActivity : Activity()
