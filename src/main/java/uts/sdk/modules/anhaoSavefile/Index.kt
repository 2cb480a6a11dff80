/*
 * Downloads a file over HTTP into the app cache, then copies it into the public Downloads folder
 * and reports where it ended up. saveRemoteFile picks the name and runs the GET on an IO
 * coroutine. It then hands the temp file to copyViaMediaStore on Android 10 (API 29) and above, or
 * to copyToDownloads below that, and deletes the temp file once the copy returns. Results go to
 * options.success or options.fail, not to a return value, and are called from the IO coroutine.
 * saveRemoteFileByJs turns the JSON-object options into SaveRemoteFileOptions before calling
 * saveRemoteFile.
 */
package uts.sdk.modules.anhaoSavefile

import android.content.ContentValues
import android.os.Build
import android.os.Environment
import android.provider.MediaStore

import io.dcloud.uts.Date
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.console

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async

fun extractFileName(url: String): String {
	var name = url
	val lastSlash = name.lastIndexOf("/")
	if (lastSlash >= 0) {
		name = name.substring(lastSlash + 1)
	}
	val queryMark = name.indexOf("?")
	if (queryMark >= 0) {
		name = name.substring(0, queryMark)
	}
	if (name.length > 0) return name
	return "download"
}

/**
 * Drops any directory part, so "x/../y.txt" becomes "y.txt". Empty, "." and ".." become
 * "download", so File(dir, name) always names an entry directly inside dir.
 */
private fun toBaseName(name: String): String {
	val base = name.substring(name.lastIndexOf("/") + 1)
	if (base.length == 0 || base == "." || base == "..") return "download"
	return base
}

/**
 * Takes the extension from the last dot and lowercases it, so "Report.PDF" maps to
 * application/pdf. A name with no dot or an unlisted extension gets application/octet-stream.
 */
fun getMimeType(name: String): String {
	val dotIndex = name.lastIndexOf(".")
	var ext = ""
	if (dotIndex >= 0) {
		ext = name.substring(dotIndex).lowercase()
	}
	return when (ext) {
		".jpg",
		".jpeg" ->
			"image/jpeg"
		".png" ->
			"image/png"
		".gif" ->
			"image/gif"
		".pdf" ->
			"application/pdf"
		".doc" ->
			"application/msword"
		".docx" ->
			"application/vnd.openxmlformats-officedocument.wordprocessingml.document"
		".xls" ->
			"application/vnd.ms-excel"
		".xlsx" ->
			"application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"
		".txt" ->
			"text/plain"
		".mp4" ->
			"video/mp4"
		".mp3" ->
			"audio/mpeg"
		".zip" ->
			"application/zip"
		else ->
			"application/octet-stream"
	}
}

// Returns a file in dir that does not exist yet, appending "(n)" or a timestamp to the base name if needed
fun getUniqueFile(dir: File, name: String): File {
	val target = File(dir, name)
	if (!target.exists()) return target
	var nameWithoutExt = name
	var ext = ""
	val dotIndex = name.lastIndexOf(".")
	if (dotIndex >= 0) {
		nameWithoutExt = name.substring(0, dotIndex)
		ext = name.substring(dotIndex)
	}
	// For "a.txt" this tries "a(1).txt" through "a(999).txt". A name without a dot, such as
	// "data", gets "data(1)".
	for (counter in 1..999) {
		val candidate = File(dir, nameWithoutExt + "(" + counter + ")" + ext)
		if (!candidate.exists()) return candidate
	}
	// Reached only when all 999 numbered names exist.
	return File(dir, nameWithoutExt + "_" + Date.now() + ext)
}

/**
 * Inserts a pending row into the Downloads collection, streams the temp file into it, and then
 * clears the pending flag.
 */
fun copyViaMediaStore(tempPath: String, name: String, options: SaveRemoteFileOptions) {
	try {
		val context = UTSAndroid.getAppContext()!!
		val resolver = context.getContentResolver()
		val values = ContentValues()
		values.put(MediaStore.MediaColumns.DISPLAY_NAME, name)
		values.put(MediaStore.MediaColumns.MIME_TYPE, getMimeType(name))
		// Keep the entry hidden from other apps until the copy has finished
		values.put(MediaStore.MediaColumns.IS_PENDING, 1)

		val collection = MediaStore.Downloads.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
		val uri = resolver.insert(collection, values)

		if (uri == null) {
			options.fail?.invoke("MediaStore 创建记录失败")
			return
		}

		val outputStream = resolver.openOutputStream(uri)!!
		val inputPath = tempPath.replace("file://", "")
		val inputStream = FileInputStream(inputPath)

		val buffer = ByteArray(4096)
		var bytesRead = inputStream.read(buffer)
		// read returns -1 at end of stream, which ends the loop.
		while (bytesRead > 0) {
			outputStream.write(buffer, 0, bytesRead)
			bytesRead = inputStream.read(buffer)
		}

		inputStream.close()
		outputStream.flush()
		outputStream.close()

		// Clearing values first makes the update change only IS_PENDING, not the name or MIME
		// type.
		values.clear()
		values.put(MediaStore.MediaColumns.IS_PENDING, 0)
		resolver.update(uri, values, null, null)

		val downloadDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
		// Read back from the entry, as the provider renames it when the name is taken.
		var savedName = name
		resolver.query(uri, arrayOf(MediaStore.MediaColumns.DISPLAY_NAME), null, null, null)?.use { cursor ->
			if (cursor.moveToFirst()) savedName = cursor.getString(0)
		}
		// The reported path is built from the public Downloads directory plus the stored display
		// name.
		options.success?.invoke(downloadDir.getAbsolutePath() + "/" + savedName)
	} catch (error: Throwable) {
		options.fail?.invoke("MediaStore 保存失败")
		console.error("anhao-savefile [MediaStore] error:", error)
	}
}

/**
 * Used below Android 10, where the file is written directly with java.io into the public Downloads
 * directory.
 */
fun copyToDownloads(tempPath: String, name: String, options: SaveRemoteFileOptions) {
	try {
		val downloadDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
		if (!downloadDir.exists()) {
			downloadDir.mkdirs()
		}

		// Picks a free name so an existing file is never overwritten.
		val targetFile = getUniqueFile(downloadDir, name)
		val inputPath = tempPath.replace("file://", "")
		val inputStream = FileInputStream(inputPath)
		val outputStream = FileOutputStream(targetFile)

		val buffer = ByteArray(4096)
		var bytesRead = inputStream.read(buffer)
		while (bytesRead > 0) {
			outputStream.write(buffer, 0, bytesRead)
			bytesRead = inputStream.read(buffer)
		}

		inputStream.close()
		outputStream.flush()
		outputStream.close()

		options.success?.invoke(targetFile.getAbsolutePath())
	} catch (error: Throwable) {
		options.fail?.invoke("文件保存失败")
		console.error("anhao-savefile [FileSystem] error:", error)
	}
}

/**
 * Returns at once. The Deferred from async is discarded, so callers learn the outcome only through
 * the callbacks.
 */
val saveRemoteFile: (options: SaveRemoteFileOptions) -> Unit = fun(options: SaveRemoteFileOptions) {
	// A non-empty saveName wins over the name taken from the URL. Both pass through toBaseName.
	val fileName = toBaseName(if (options.saveName != null && options.saveName!!.length > 0)
		options.saveName!!
	else extractFileName(options.url))

	CoroutineScope(Dispatchers.IO).async {
		try {
			val connection = URL(options.url).openConnection() as HttpURLConnection
			connection.requestMethod = "GET"
			// Connect and read each time out after 15 seconds, which surfaces as an exception
			// caught below.
			connection.connectTimeout = 15000
			connection.readTimeout = 15000
			connection.connect()

			// Only status 200 continues; any other code is reported through fail with the number
			// appended.
			if (connection.responseCode == HttpURLConnection.HTTP_OK) {
				val inputStream = connection.inputStream
				val context = UTSAndroid.getAppContext()!!
				// The millisecond prefix keeps two downloads of the same name from sharing a cache
				// file.
				val tempFile = File(context.getCacheDir(), "temp_dl_" + System.currentTimeMillis() + "_" + fileName)
				val outputStream = FileOutputStream(tempFile)

				val buffer = ByteArray(4096)
				var bytesRead = inputStream.read(buffer)
				while (bytesRead > 0) {
					outputStream.write(buffer, 0, bytesRead)
					bytesRead = inputStream.read(buffer)
				}

				inputStream.close()
				outputStream.flush()
				outputStream.close()

				val tempPath = tempFile.getAbsolutePath()
				// Android 10+ writes to Downloads through MediaStore
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
					copyViaMediaStore(tempPath, fileName, options)
				} else {
					copyToDownloads(tempPath, fileName, options)
				}
				// Runs after the copy function has already called success or fail.
				tempFile.delete()
			} else {
				options.fail?.invoke("下载失败：HTTP " + connection.responseCode)
			}
		} catch (error: Throwable) {
			// Uses the exception message, or fixed fallback text when the message is null.
			options.fail?.invoke("下载异常：" + (error.message ?: "未知错误"))
		}
	}
}

/**
 * Wraps the untyped UTSCallback fields in typed lambdas so saveRemoteFile can call them with a
 * path or a message.
 */
fun saveRemoteFileByJs(options: SaveRemoteFileOptionsJSONObject) {
	val opts = SaveRemoteFileOptions(options.url)
	opts.saveName = options.saveName
	opts.success = { path: String -> options.success?.invoke(path) }
	opts.fail = { msg: String -> options.fail?.invoke(msg) }
	saveRemoteFile(opts)
}
