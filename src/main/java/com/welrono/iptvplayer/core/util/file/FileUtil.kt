/*
 * Turns a path into a MIME type through Android's MimeTypeMap, using the text after the last dot;
 * a missing or unknown extension gives an empty string.
 */
package com.welrono.iptvplayer.core.util.file

import android.webkit.MimeTypeMap

object FileUtil {

    private fun getFileExtension(path: String): String {
        // A dot in a folder name also counts, so "a.b/c" yields extension "b/c", which matches no
        // type.
        val lastDotIndex = path.lastIndexOf('.')
        return if (lastDotIndex != -1) {
            path.substring(lastDotIndex + 1)
        } else {
            ""
        }
    }

    private fun getMimeTypeFromExtension(extension: String): String {
        val mimeTypeMap = MimeTypeMap.getSingleton()
        return mimeTypeMap.getMimeTypeFromExtension(extension) ?: ""
    }

    fun getMimeType(path: String): String {
        val extension = getFileExtension(path)
        return getMimeTypeFromExtension(extension)
    }

}
