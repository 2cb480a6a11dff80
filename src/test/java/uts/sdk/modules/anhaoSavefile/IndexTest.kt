/*
 * Checks saveRemoteFile, saveRemoteFileByJs and the naming helpers against a small HTTP server on
 * a free loopback port, with MediaProvider registered under the "media" authority so media-store
 * writes become files in the public Downloads folder. setUp runs before each test: it registers
 * the provider, starts the server and sets base, which every test URL starts with; tearDown stops
 * the server. save turns the asynchronous callbacks into a return value by waiting on a latch.
 */
package uts.sdk.modules.anhaoSavefile

import android.os.Build
import android.os.Environment
import android.provider.MediaStore

import com.sun.net.httpserver.HttpServer

import io.dcloud.uts.UTSCallback

import java.io.File
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.nio.file.Files
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

import media.MediaProvider

import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class IndexTest {
	private val bytes = "served bytes".toByteArray()
	private lateinit var server: HttpServer
	private lateinit var base: String

	@Before
	fun setUp() {
		Robolectric.setupContentProvider(MediaProvider::class.java, "media")
		// Port 0 lets the system choose a free port, which is read back into base once the server
		// starts.
		server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
		server.createContext("/") { exchange ->
			if (exchange.requestURI.path == "/missing") {
				exchange.sendResponseHeaders(404, -1)
			} else {
				exchange.sendResponseHeaders(200, bytes.size.toLong())
				exchange.responseBody.write(bytes)
			}
			// Closing ends the exchange; without it the client would keep waiting for the
			// response.
			exchange.close()
		}
		server.start()
		base = "http://127.0.0.1:" + server.address.port
	}

	@After
	fun tearDown() {
		server.stop(0)
	}

	private fun downloads(name: String): String =
		File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), name).path

	/** Calls saveRemoteFile and waits for its callback: the saved path, or "fail: " and the message. */
	private fun save(url: String): String {
		val done = CountDownLatch(1)
		// Written on the callback's thread; the countDown happens before await returns, so this
		// write is visible to the waiting thread.
		var result = ""
		saveRemoteFile(SaveRemoteFileOptions(url, null, { result = it; done.countDown() }, { result = "fail: " + it; done.countDown() }))
		// Fails the test instead of hanging if no callback comes within 30 seconds.
		assertTrue(done.await(30, TimeUnit.SECONDS))
		return result
	}

	@Test
	fun savesThroughMediaStoreOnAndroid10() {
		// The query string is dropped: the expected name is a.pdf.
		val path = save(base + "/a.pdf?x=1")
		assertEquals(downloads("a.pdf"), path)
		assertArrayEquals(bytes, File(path).readBytes())
		val insert = shadowOf(RuntimeEnvironment.getApplication().contentResolver).insertStatements.single()
		assertEquals("application/pdf", insert.contentValues.getAsString(MediaStore.MediaColumns.MIME_TYPE))
		// The provider renames a second a.pdf; the path reported is the new entry's.
		assertEquals(downloads("a (1).pdf"), save(base + "/a.pdf"))
	}

	@Test
	fun copiesWithoutOverwritingBelowAndroid10() {
		// Sets SDK level 28 so the plugin takes its path for versions below 10.
		ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 28)
		assertEquals(downloads("a.txt"), save(base + "/a.txt"))
		// Here the counter has no space before it, unlike the provider's " (1)".
		assertEquals(downloads("a(1).txt"), save(base + "/a.txt"))
		assertArrayEquals(bytes, File(downloads("a.txt")).readBytes())
		assertArrayEquals(bytes, File(downloads("a(1).txt")).readBytes())
	}

	@Test
	fun byJsSavesUnderTheBaseNameAndHandsOnSuccess() {
		val done = CountDownLatch(1)
		var path: Any? = null
		val options = SaveRemoteFileOptionsJSONObject()
		options.url = base + "/x.bin"
		// Only the base name of saveName is kept, and its extension wins over the URL's .bin.
		options.saveName = "sub/b.txt"
		options.success = object : UTSCallback() {
			override fun invoke(vararg args: Any?): Any? {
				path = args[0]
				done.countDown()
				return null
			}
		}
		saveRemoteFileByJs(options)
		assertTrue(done.await(30, TimeUnit.SECONDS))
		assertEquals(downloads("b.txt"), path)
	}

	@Test
	fun reportsHttpErrorsAndUnreachableServers() {
		assertEquals("fail: 下载失败：HTTP 404", save(base + "/missing"))
		// The socket is closed at once, so nothing listens on that port and the connection fails.
		val closedPort = ServerSocket(0).use { it.localPort }
		assertTrue(save("http://127.0.0.1:" + closedPort + "/a.pdf").startsWith("fail: 下载异常："))
	}

	@Test
	fun namingRules() {
		assertEquals("application/pdf", getMimeType("A.PDF"))
		assertEquals("application/octet-stream", getMimeType("README"))
		// A URL ending in / has an empty last segment, so the fallback name is used.
		assertEquals("download", extractFileName("http://host/dir/"))
		val dir = Files.createTempDirectory("unique").toFile()
		File(dir, "a.tar.gz").createNewFile()
		// The counter goes before the last dot only: a.tar.gz gives a.tar(1).gz.
		assertEquals("a.tar(1).gz", getUniqueFile(dir, "a.tar.gz").name)
	}
}
