package com.renratro.hekarn.util

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import androidx.core.net.toFile
import com.renratro.diag.engine.util.FileUtils
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object FileUtil {

    /**
     * Save a bitmap as a PNG file
     *
     * @param bitmap - BitMap to be written
     * @param file - Destination file for bitmap to be written to
     */
    suspend fun saveBitmapAsFile(bitmap: Bitmap, file: File) = withContext(Dispatchers.IO) {
        // An IOException is only printed, so the caller gets no sign that the write failed.
        try {
            val out = FileOutputStream(file)
            // use closes the stream even if compress throws.
            out.use { stream ->
                stream.let { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            }
        } catch (e: IOException) {
            e.printStackTrace()
        }
    }

    /**
     * Checks for 100mb of free space on the external cache and cache dir paths.
     *
     * @param context - Application context (needed for checking path)
     */
    fun has100mbFreeSpace(context: Context): Boolean {
        // 100 MiB, computed as 100 × 1048576 = 104857600 bytes.
        return FileUtils.checkAvailableSpace(listOf(context.getExternalCacheDir(), context.cacheDir), 100L * 1048576)
    }

    /**
     * Wrapper for File and Uri operations accepting both File or Uri paths.
     * Check if file path exist locally or via Uri. Return absolute path if it exists.
     *
     * @param path Local file path or Uri path
     * @return File absolute path if it exists
     */
    fun getAbsolutePath(path: String): String? {
        // A plain file path is tried first; only when no file exists there is the string read as a
        // Uri.
        if (File(path).exists()) {
            return File(path).absolutePath
        }

        // toFile accepts only file-scheme Uris, so other Uris return null here.
        if (Uri.parse(path).scheme != "file") return null
        val parsedPath = Uri.parse(path).toFile()
        if (parsedPath.exists()) {
            return Uri.parse(path).toFile().absolutePath
        }
        return null
    }

}
