// Stand-in for the uni-app runtime (io.dcloud.uts), the host that loads this plugin: only what the plugin calls.
package io.dcloud.uts

import android.app.ActivityThread
import android.content.Context

object UTSAndroid {
	fun getAppContext(): Context? = ActivityThread.currentApplication()
}
