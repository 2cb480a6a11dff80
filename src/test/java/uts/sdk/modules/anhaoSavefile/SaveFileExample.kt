/*
 * Drives saveRemoteFileByJs once per comma-separated URL, using a fresh latch for each, so calls
 * run one at a time and the printed lines keep their order.
 */
package uts.sdk.modules.anhaoSavefile

import android.os.Build

import io.dcloud.uts.UTSCallback

import java.io.File
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

import media.MediaProvider

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.util.ReflectionHelpers

/**
 * Does the host's part, as a uni-app page would: hands each URL of -Durl to saveRemoteFileByJs
 * and prints what its callback gets. -DsaveName names the file, -DsdkInt=28 plays Android 9.
 */
@RunWith(RobolectricTestRunner::class)
class SaveFileExample {
	/** A callback that prints the line made from its argument and releases done. */
	private fun printing(done: CountDownLatch, line: (String) -> String) = object : UTSCallback() {
		override fun invoke(vararg args: Any?): Any? {
			println(line(args[0] as String))
			done.countDown()
			return null
		}
	}

	@Test
	fun run() {
		Robolectric.setupContentProvider(MediaProvider::class.java, "media")
		val sdkInt = System.getProperty("sdkInt")
		if (sdkInt != null) {
			// A value that is not a number makes toInt throw before any download starts.
			ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", sdkInt.toInt())
		}
		// Without -Durl the split yields one empty string, so the plugin is called once with an
		// empty URL.
		for (url in System.getProperty("url", "").split(",")) {
			val done = CountDownLatch(1)
			val options = SaveRemoteFileOptionsJSONObject()
			options.url = url
			options.saveName = System.getProperty("saveName")
			options.success = printing(done) { "success: " + it + " (" + File(it).length() + " bytes)" }
			options.fail = printing(done) { "fail: " + it }
			saveRemoteFileByJs(options)
			// The result of await is ignored: after 60 seconds without a callback, the loop moves
			// on.
			done.await(60, TimeUnit.SECONDS)
		}
	}
}
