// Stand-in for the uni-app runtime (io.dcloud.uts), the host that loads this plugin: only what the plugin calls.
package io.dcloud.uts

annotation class JsonNotNull
