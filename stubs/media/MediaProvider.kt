// Stand-in for the device's media provider (authority "media"): each entry is a file of its
// DISPLAY_NAME in the public Downloads folder.
package media

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.net.Uri
import android.os.Environment
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import java.io.File

class MediaProvider : ContentProvider() {
	override fun onCreate(): Boolean = true

	override fun insert(uri: Uri, values: ContentValues?): Uri =
		Uri.withAppendedPath(uri, values!!.getAsString(MediaStore.MediaColumns.DISPLAY_NAME))

	override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
		val dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
		dir.mkdirs()
		return ParcelFileDescriptor.open(File(dir, uri.lastPathSegment!!), ParcelFileDescriptor.parseMode(mode))
	}

	override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?): Int = 1

	override fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?): Cursor? = null

	override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?): Int = 0

	override fun getType(uri: Uri): String? = null
}
