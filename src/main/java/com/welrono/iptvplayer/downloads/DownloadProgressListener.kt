/*
 * Callbacks through which a download reports progress, completion, failure or a pause, each tagged
 * with the caller's index.
 */
package com.welrono.iptvplayer.downloads

interface DownloadProgressListener {
    fun onProgress(
        totalSize: Long,
        downloadedSize: Long,
        progress: Float,
        index: Int
    )

    fun onCompleted(totalSize: Long, index: Int)
    fun onError(index: Int)
    fun onPause(index: Int)
}
