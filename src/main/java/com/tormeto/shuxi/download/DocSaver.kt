/*
 * Copies a local file into the shared Downloads collection through MediaStore, under a fixed
 * subfolder, and returns a display label with the content URI. The entry is inserted as pending,
 * filled through the resolver's output stream, then unmarked. Any failure deletes the entry and
 * surfaces as ApiException. save is a shortcut that keeps only the label.
 */
package com.tormeto.shuxi.download

import android.content.ContentResolver
import android.content.ContentValues
import android.content.Context
import android.os.Environment
import android.provider.MediaStore
import com.tormeto.shuxi.data.ApiException
import java.io.File
import java.io.FileInputStream

class DocSaver(private val context: Context) {
    fun save(name: String, source: File, mime: String): String = saveDoc(name, source, mime).label

    fun saveDoc(name: String, source: File, mime: String): SavedDoc {
        val resolver = context.contentResolver
        val values = ContentValues().apply {
            put(MediaStore.Downloads.DISPLAY_NAME, name)
            put(MediaStore.Downloads.MIME_TYPE, mime)
            put(MediaStore.Downloads.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS + "/速析去水印")
            put(MediaStore.Downloads.IS_PENDING, 1)
        }
        // When insert returns null no row exists, so nothing needs deleting.
        val uri = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values) ?: throw ApiException("没有保存到下载目录")
        try {
            resolver.openOutputStream(uri)?.use { output ->
                source.inputStream().use { input -> input.copyTo(output) }
            } ?: throw ApiException("没有保存到下载目录")
            // Clear the pending flag so the file becomes visible to other apps
            values.clear()
            values.put(MediaStore.Downloads.IS_PENDING, 0)
            resolver.update(uri, values, null, null)
        } catch (error: ApiException) {
            resolver.delete(uri, null, null)
            throw error
        } catch (_: Exception) {
            resolver.delete(uri, null, null)
            throw ApiException("没有保存到下载目录")
        }
        // The label is built from the given name rather than read back from the provider.
        return SavedDoc("下载/速析去水印/$name", uri)
    }
}
