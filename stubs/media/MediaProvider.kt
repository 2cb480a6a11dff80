// Stand-in for the device's media provider (authority "media"): each entry is a file of its
// DISPLAY_NAME in the public Downloads folder; as on a device, a taken name gets " (n)" before
// its extension, and query answers the entry's DISPLAY_NAME.
package media

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.Environment
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import java.io.File

class MediaProvider : ContentProvider() {
	private val dir: File get() = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)

	override fun onCreate(): Boolean = true

	override fun insert(uri: Uri, values: ContentValues?): Uri {
		val name = values!!.getAsString(MediaStore.MediaColumns.DISPLAY_NAME)
		val dot = name.lastIndexOf(".").let { if (it < 0) name.length else it }
		dir.mkdirs()
		var file = File(dir, name)
		var n = 0
		while (!file.createNewFile()) file = File(dir, name.substring(0, dot) + " (" + ++n + ")" + name.substring(dot))
		return Uri.withAppendedPath(uri, file.name)
	}

	override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
		ParcelFileDescriptor.open(File(dir, uri.lastPathSegment!!), ParcelFileDescriptor.parseMode(mode))

	/**
	 * Always reports one updated row without changing anything; the real provider stores the
	 * values.
	 */
	override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?): Int = 1

	/**
	 * Ignores projection and selection and answers from the URI alone; the real provider reads
	 * stored rows.
	 */
	override fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?): Cursor =
		MatrixCursor(arrayOf(MediaStore.MediaColumns.DISPLAY_NAME)).apply { addRow(arrayOf(uri.lastPathSegment)) }

	override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?): Int = 0

	override fun getType(uri: Uri): String? = null
}
