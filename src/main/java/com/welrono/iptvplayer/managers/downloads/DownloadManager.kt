/*
 * Downloads a URL into a file on an IO coroutine and reports progress, pause, completion or error
 * to a listener, tagging each report with the caller's index. When the file already exists, it
 * resumes with a Range request that starts at the file's current length. The caller keeps the
 * returned Job and pauses by setting the LiveData flag to true, which the copy loop checks before
 * writing each chunk. Progress counts the bytes already on disk plus the bytes read from this
 * response, so a resumed download reports against the whole file.
 */
package com.welrono.iptvplayer.managers.downloads

import android.util.Log

import androidx.lifecycle.MutableLiveData

import com.welrono.iptvplayer.downloads.DownloadProgressListener

import java.io.File
import java.io.FileOutputStream

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import okhttp3.Call
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

class DownloadManager {
    val TAG = "tabi_error"

    /**
     * Rejects percentages outside 0..100 inclusive; for example, a total of 2000 at 25 gives 0.25
     * * 2000 = 500.
     */
    fun calculateActualNumber(totalSize: Double, percentage: Double): Double {
        if (percentage < 0 || percentage > 100) {
            throw IllegalArgumentException("Percentage should be between 0 and 100")
        }
        return (percentage / 100) * totalSize
    }

    fun downloadFileWithProgress(
        url: String,
        path: String,
        index: Int,
        fileSize: String = "",
        isPause: MutableLiveData<Boolean> = MutableLiveData(false),
        progressListener: DownloadProgressListener
    ): Job =
        CoroutineScope(Dispatchers.IO).launch {
            withContext(Dispatchers.IO) {
                var call: Call? = null
                var response: Response? = null
                var output: FileOutputStream? = null
                val file = File(path)
                // Read before the existence check; a missing file has length 0, so a fresh
                // download starts with no offset.
                var downloadedSize = file.length() // Current bytes
                try {
                    val client = OkHttpClient()
                    val isExist: Boolean = file.exists()
                    if (!file.parentFile.isDirectory)
                        file.parentFile.mkdir()

                    Log.d(TAG, "path: ${file.path}")
                    Log.d(TAG, "downloaded Size: $downloadedSize  totalSize = $fileSize")

                    // Resume an existing file with a range request
                    val request = if (!isExist) {
                        file.createNewFile()
                        Request.Builder().url(url).build()
                    } else {
                        // "bytes=N-" asks for everything from byte N to the end; with 1500 bytes
                        // on disk the header is bytes=1500-.
                        Request.Builder()
                            .url(url)
                            .addHeader("Range", "bytes=$downloadedSize-")
                            .build()
                    }
                    call = client.newCall(request)
                    response = call.execute()
                    if (response.isSuccessful) {
                        // Only a 206 continues the bytes on disk; any other answer is the whole
                        // file, which replaces them.
                        if (response.code != 206) downloadedSize = 0
                        val input = response.body?.byteStream()
                        // Appends only when resuming with a 206; in every other case the stream
                        // truncates the file, which matches downloadedSize being reset to 0.
                        output = if (isExist && response.code == 206) FileOutputStream(file, true) else FileOutputStream(
                            file
                        )
                        val buffer = ByteArray(4096)
                        var bytesRead: Int
                        var totalBytesRead: Long = 0
                        // For a 206 this is the length of the remaining part, not the whole file,
                        // which is why downloadedSize is added in the progress formula; -1 means
                        // the server sent no length.
                        val totalSize = response.body?.contentLength() ?: -1L
                        Log.d(TAG, "Total Size: $totalSize")

                        // A null body stream makes the read yield -1, so the loop ends before any
                        // write.
                        while (input?.read(buffer).also { bytesRead = it ?: -1 } != -1) {
                            // The chunk that was just read is dropped rather than written; a later
                            // resume asks again from the file's length, so that chunk is fetched
                            // again.
                            if (isPause.value == true) {
                                progressListener.onPause(index)
                                call.cancel()
                                break
                            } else {
                                output.write(buffer, 0, bytesRead)
                                totalBytesRead += bytesRead
                                // Without a length there is no percentage: the bytes are written
                                // and the end of the stream completes the download.
                                if (totalSize < 0) continue

                                // With 1500 bytes on disk, a content length of 500 and 200 bytes
                                // read: (200 + 1500) / (500 + 1500) * 100 = 85.
                                val progress =
                                    (totalBytesRead.toDouble() + downloadedSize) / (totalSize + downloadedSize) * 100
                                Log.d(TAG, "Total progress: $progress")
                                if (progress >= 100.0) {
                                    progressListener.onCompleted(
                                        totalSize + downloadedSize,
                                        index
                                    )
                                    // Breaking here leaves bytesRead above -1, so the
                                    // end-of-stream check below does not report completion a
                                    // second time.
                                    break
                                } else {
                                    progressListener.onProgress(
                                        totalSize + downloadedSize,
                                        totalBytesRead + downloadedSize,
                                        progress.toFloat(),
                                        index
                                    )
                                }
                            }
                        }
                        // Only a stream that ended before progress reported 100 completes here, with
                        // the bytes written as the size.
                        if (isPause.value == false && bytesRead == -1)
                            progressListener.onCompleted(
                                totalBytesRead + downloadedSize,
                                index
                            )
                        // Closing here ends the normal path; the finally block still releases the
                        // call, the stream and the response if anything threw earlier.
                        output.flush()
                        output.close()
                        input?.close()
                    } else {
                        // A 416 means the requested start is past the data the server has, so the
                        // bytes already on disk are reported as the finished size.
                        if (response.code == 416) {
                            progressListener.onCompleted(downloadedSize, index)
                        } else
                            progressListener.onError(index)
                        call.cancel()
                    }
                } catch (e: Exception) {
                    // Any failure, including network and file errors, becomes onError for this
                    // index.
                    call?.cancel()
                    progressListener.onError(index)
                } finally {
                    call?.cancel()
                    output?.close()
                    response?.close()
                }
            }

        }
}
