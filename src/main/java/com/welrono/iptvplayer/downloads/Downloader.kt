/*
 * Downloads a URL into a file on an IO coroutine, resuming from the file's current length with an
 * HTTP Range request when the file exists. The body is copied in 4 KB chunks, and each chunk
 * reports a percentage of the full size, counting bytes already on disk. A LiveData flag is
 * checked between chunks; true stops the transfer and keeps the partial file, so a later call with
 * the same path continues it.
 */
package com.welrono.iptvplayer.downloads

import android.util.Log
import androidx.lifecycle.MutableLiveData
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

class Downloader {
    /**
     * Tag for every Log.d call below.
     */
    val TAG = "tabi_error"
    /**
     * fileSize is only logged. The default isPause is a fresh flag nobody else holds, so only a
     * caller-supplied one can pause. index is passed back unchanged in every callback.
     */
    fun downloadFileWithProgress(
        url: String,
        path: String,
        index: Int,
        fileSize: String = "",
        isPause: MutableLiveData<Boolean> = MutableLiveData(false),
        progressListener: DownloadProgressListener
    ): Job {

        // The returned Job lets the caller cancel the coroutine.
        return CoroutineScope(Dispatchers.IO).launch {
            withContext(Dispatchers.IO) {
                val file = File(path)
                // File.length gives 0 for a missing file, so a new download starts at zero.
                var downloadedSize = file.length()
                var call: Call? = null
                var response: Response? = null
                var outputStream: FileOutputStream? = null

                try {
                    val client = OkHttpClient()

                    val fileExist = file.exists()
                    // mkdir creates only the immediate parent directory.
                    if (!file.parentFile.isDirectory) {
                        file.parentFile.mkdir()
                    }
                    Log.d(
                        TAG,
                        "path: " + file.path
                    )
                    Log.d(
                        TAG,
                        "downloaded Size: $downloadedSize  totalSize = $fileSize"
                    )
                    // An existing file is resumed from its current length
                    val request: Request = if (!fileExist) {
                        file.createNewFile()
                        Request.Builder().url(url).build()
                    } else {
                        Request.Builder().url(url)
                            .addHeader("Range", "bytes=$downloadedSize-").build()
                    }

                    call = client.newCall(request)
                    response = call.execute()
                    if (response.isSuccessful) {
                        // A 206 body holds only the remaining bytes, so bytes already on disk are
                        // added to reach the full size. Any other answer is the whole file, which
                        // replaces them.
                        if (response.code != 206) downloadedSize = 0
                        val body = response.body?.byteStream()
                        // Append only when resuming a 206 answer; otherwise the file is truncated
                        // and rewritten.
                        outputStream = if (fileExist && response.code == 206) {
                            FileOutputStream(file, true)
                        } else {
                            FileOutputStream(file)
                        }

                        val buffer = ByteArray(1024 * 4)
                        var read: Int
                        // For a 206 answer this is the remaining length, not the whole file.
                        val contentLength = response.body?.contentLength() ?: -1
                        Log.d(
                            TAG,
                            "Total Size: $contentLength"
                        )

                        var totalBytesRead: Long = 0

                        // Reads up to 4 KB; a null body yields -1 and the loop never runs.
                        while (body?.read(buffer).also { read = it ?: -1 } != -1) {
                            if (isPause.value != true) {

                                outputStream.write(buffer, 0, read)
                                totalBytesRead += read
                                // Without a length (-1) there is no percentage: the bytes are
                                // written and the end of the stream completes the download.
                                if (contentLength < 0) continue

                                // Example: 400 bytes on disk and a 206 body of 600, after 300
                                // read: (300 + 400) / (600 + 400) * 100 = 70.
                                val totalProgress =
                                    ((totalBytesRead + downloadedSize) / (contentLength + downloadedSize).toDouble() * 100)

                                Log.d(TAG, "Total progress: $totalProgress")

                                // Breaking here leaves read positive, so the check after the loop
                                // does not report completion a second time.
                                if (totalProgress >= 100) {
                                    progressListener.onCompleted(
                                        contentLength + downloadedSize,
                                        index
                                    )
                                    break
                                } else {
                                    progressListener.onProgress(
                                        contentLength + downloadedSize,
                                        (totalBytesRead + downloadedSize),
                                        totalProgress.toFloat(),
                                        index
                                    )
                                }
                            }else{
                                // The bytes written so far stay in the file, so its length becomes
                                // the next Range start.
                                progressListener.onPause(index)
                                call.cancel()
                                break
                            }
                        }
                        // Reached when the stream ends before progress reports 100, as when no
                        // length was sent: the bytes written are the size. A pause skips it.
                        if (isPause.value == false && read == -1) {
                            progressListener.onCompleted(
                                totalBytesRead + downloadedSize,
                                index
                            )
                        }

                        outputStream.flush()
                        outputStream.close()
                        body?.close()
                    } else {
                        // 416 means the requested start is past the end of the resource, so the
                        // file on disk is reported complete at its current size.
                        if(response.code==416){
                            progressListener.onCompleted(
                                downloadedSize,
                                index
                            )
                        }else {
                            progressListener.onError(index)
                        }
                        call.cancel()
                    }

                } catch (e: Exception) {
                    // Any exception, including one from a cancelled call, is reported as an error.
                    call?.cancel()
                    progressListener.onError(index)
                }finally {
                    // Runs on every path, so the call, stream and response are released even after
                    // an error.
                    call?.cancel()
                    outputStream?.close()
                    response?.close()
                }
            }
        }
    }

    /**
     * Returns that share of the total: 25 percent of 2000 gives 500. Percentages outside 0 to 100
     * inclusive throw IllegalArgumentException.
     */
    fun calculateActualNumber(totalSize: Double, percentage: Double): Double {
        if (percentage < 0 || percentage > 100) {
            throw IllegalArgumentException("Percentage should be between 0 and 100")
        }

        return (percentage / 100) * totalSize
    }
}
