// Stand-in for Android's MediaStore provider (authority "media"), which Robolectric does not keep:
// the app's inserts into Images/Video/Audio/Downloads become real files under a folder
// (system property shuxi.mediaDir, default target/media), at RELATIVE_PATH/DISPLAY_NAME.
// Registered by the tests that save files, with MediaStoreStandIn.register().
package com.tormeto.shuxi.device

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import org.robolectric.Robolectric
import java.io.File

class MediaStoreStandIn : ContentProvider() {
    private class Row(val id: Long, val values: ContentValues, val file: File)

    override fun onCreate() = true

    override fun insert(uri: Uri, values: ContentValues?): Uri {
        val v = ContentValues(values ?: ContentValues())
        val name = v.getAsString(MediaStore.MediaColumns.DISPLAY_NAME) ?: "file"
        val dir = v.getAsString(MediaStore.MediaColumns.RELATIVE_PATH) ?: defaultDir(uri)
        v.put(MediaStore.MediaColumns.RELATIVE_PATH, dir)
        val file = File(File(root, dir), name)
        file.parentFile?.mkdirs()
        file.writeBytes(ByteArray(0))
        // Inserts come from several threads at once (saves run in parallel): one lock for id and row.
        val id = synchronized(rows) { ((rows.keys.maxOrNull() ?: 0L) + 1).also { rows[it] = Row(it, v, file) } }
        return ContentUris.withAppendedId(uri, id)
    }

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        val row = rows[ContentUris.parseId(uri)] ?: throw java.io.FileNotFoundException(uri.toString())
        return ParcelFileDescriptor.open(row.file, ParcelFileDescriptor.parseMode(mode))
    }

    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?): Int {
        val row = rows[ContentUris.parseId(uri)] ?: return 0
        values?.let { row.values.putAll(it) }
        return 1
    }

    override fun delete(uri: Uri, selection: String?, args: Array<out String>?): Int {
        val row = rows.remove(ContentUris.parseId(uri)) ?: return 0
        row.file.delete()
        return 1
    }

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sort: String?): Cursor {
        val cols = arrayOf(MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.MediaColumns.RELATIVE_PATH, MediaStore.MediaColumns.SIZE)
        val one = runCatching { ContentUris.parseId(uri) }.getOrDefault(-1L)
        return MatrixCursor(cols).apply {
            rows.values.filter { one < 0 || it.id == one }.forEach {
                addRow(arrayOf(it.id, it.file.name, it.values.getAsString(MediaStore.MediaColumns.RELATIVE_PATH), it.file.length()))
            }
        }
    }

    override fun getType(uri: Uri): String? = rows[runCatching { ContentUris.parseId(uri) }.getOrDefault(-1L)]
        ?.values?.getAsString(MediaStore.MediaColumns.MIME_TYPE)

    private fun defaultDir(uri: Uri): String = when {
        uri.path.orEmpty().contains("/images/") -> "Pictures"
        uri.path.orEmpty().contains("/video/") -> "Movies"
        uri.path.orEmpty().contains("/audio/") -> "Music"
        else -> "Download"
    }

    companion object {
        private val rows = java.util.concurrent.ConcurrentHashMap<Long, Row>()
        val root: File get() = File(System.getProperty("shuxi.mediaDir", "target/media")).absoluteFile

        /** Registers the stand-in as the "media" provider of the running (Robolectric) app. */
        fun register(): MediaStoreStandIn {
            rows.clear()
            return Robolectric.setupContentProvider(MediaStoreStandIn::class.java, MediaStore.AUTHORITY)
        }

        /** The files saved so far (relative path/name -> file). */
        fun files(): Map<String, File> = rows.values.associate { "${it.values.getAsString(MediaStore.MediaColumns.RELATIVE_PATH)}/${it.file.name}" to it.file }
    }
}
