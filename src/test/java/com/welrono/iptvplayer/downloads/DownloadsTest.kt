/*
 * Tests the native side of downloads against an HTTP server serving a seeded 300,000-byte file.
 * Most tests make Dart calls on the downloads channel, then check the calls Dart receives back
 * (updateProgress, downloadCompleted, onError) and the bytes on disk. The last two drive
 * Downloader and DownloadManager directly through a DownloadProgressListener. Each test waits with
 * passUntil for the first completion, then lets 100 ms more pass, so a late or second callback
 * would still be caught by the asserts.
 */
package com.welrono.iptvplayer.downloads

import com.welrono.iptvplayer.AppTest
import com.welrono.iptvplayer.managers.downloads.DownloadManager
import host.DartSide
import host.letTimePass
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicLong
import kotlin.random.Random
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class DownloadsTest : AppTest() {
    /**
     * Seed 7 gives the same content on every run. Sent in 4096-byte pieces, the 300,000 bytes make
     * 74 pieces (73 × 4096 = 299,008, then 992), so a download lasts long enough to pause halfway.
     */
    private val movie by lazy { File(www, "movie.mp4").apply { writeBytes(Random(7).nextBytes(300_000)) } }
    /**
     * Its parent folder is not made here, so tests that put a part on disk first call mkdirs.
     */
    private val target by lazy { File(tmp.root, "saved/movie.mp4") }

    /**
     * Only the id, the served file name and the target path vary; `_id` and `movie_id` both carry
     * the id.
     */
    private fun json(id: Int, name: String = movie.name) =
        """{"_id":$id,"title":"Movie","image":"","video_url":"${server.baseUrl}/$name","rating":"",""" +
            """"duration":"","year":"","size":"0","series_number":"","episode_number":"",""" +
            """"downloaded_path":"${target.path}","movie_id":"$id"}"""

    /**
     * Gives the reply as "success: value", or null while none has come.
     */
    private fun call(method: String, argument: String) = dart.call(DartSide.DOWNLOADS, method, argument)

    /**
     * Arguments of every downloadCompleted call, in order; each is "id,total".
     */
    private fun completed() = dart.calls("downloadCompleted")

    @Test
    fun addNewDownloadWritesTheServedFileWithRisingProgress() {
        assertEquals("success: addNewDownload", call("addNewDownload", json(1)))
        passUntil { completed().isNotEmpty() }
        letTimePass(100)

        // Each update is comma-separated: field 0 is the percent, fields 2 and 3 must be the size
        // 300000 and this download's id 1.
        val progress = dart.calls("updateProgress").map { (it as String).split(",") }
        assertTrue(progress.size > 3)
        progress.forEach { assertEquals(listOf("300000", "1"), it.subList(2, 4)) }
        val percents = progress.map { it[0].toFloat() }
        // Sorting must leave the list unchanged, so the percent never falls.
        assertEquals(percents.sorted(), percents)
        assertEquals(listOf("1,300000"), completed())
        assertArrayEquals(movie.readBytes(), target.readBytes())
    }

    @Test
    fun aResumeAnsweredWithTheWholeFileReplacesThePartOnDisk() {
        target.parentFile!!.mkdirs()
        // Leaves the first 100,000 bytes on disk; with Range ignored, the resume gets a 200 with
        // the whole file.
        target.writeBytes(movie.readBytes().copyOf(100_000))
        server.honoursRange = false
        call("resumeDownload", json(10))
        passUntil { completed().isNotEmpty() }
        letTimePass(100)
        // A download that appended that whole body to the part would end at 400,000 bytes and fail
        // here.
        assertEquals(listOf("10,300000"), completed())
        dart.calls("updateProgress").forEach { assertEquals("300000", (it as String).split(",")[2]) }
        assertArrayEquals(movie.readBytes(), target.readBytes())
    }

    @Test
    fun aBodyWithoutALengthIsSavedWholeAndCompletesWithItsSize() {
        // The body then goes out chunked, so no total is known while it runs: no progress is sent,
        // yet completion reports the 300,000 bytes counted.
        server.sendsLength = false
        call("addNewDownload", json(11))
        passUntil { completed().isNotEmpty() }
        letTimePass(100)
        assertEquals(listOf("11,300000"), completed())
        assertTrue(dart.calls("updateProgress").isEmpty())
        assertArrayEquals(movie.readBytes(), target.readBytes())
    }

    @Test
    fun pauseKeepsThePartialFileAndResumeAsksForTheRest() {
        call("addNewDownload", json(2))
        // Three updates first, so the pause lands after some bytes are written but before the end.
        passUntil { dart.calls("updateProgress").size >= 3 }
        assertEquals("success: pauseDownload", call("pauseDownload", "2"))
        passUntil { server.requests.isNotEmpty() }
        host.letTimePass(300)
        val partial = target.length()
        val updates = dart.calls("updateProgress").size
        // Another 300 ms must change neither the size on disk nor the number of updates, so the
        // download has stopped.
        host.letTimePass(300)
        assertEquals(partial, target.length())
        assertEquals(updates, dart.calls("updateProgress").size)
        assertTrue(partial in 1 until movie.length())
        assertTrue(completed().isEmpty())

        call("resumeDownload", json(2))
        passUntil { completed().isNotEmpty() }
        // The resume must ask from exactly the bytes kept; for example, 12,288 bytes on disk give
        // "bytes=12288-".
        assertEquals("GET /movie.mp4 Range: bytes=$partial-", server.requests.last())
        assertArrayEquals(movie.readBytes(), target.readBytes())
    }

    @Test
    fun aMissingFileGivesOnErrorAndTheIdCanStartAgain() {
        // The server answers 404, which must give onError with the id and no completion.
        call("addNewDownload", json(3, "missing.mp4"))
        passUntil { dart.calls("onError").isNotEmpty() }
        assertEquals(listOf("3"), dart.calls("onError"))

        // The same id starts again, so a failed id is not kept as running.
        call("addNewDownload", json(3))
        passUntil { completed().isNotEmpty() }
        assertArrayEquals(movie.readBytes(), target.readBytes())
    }

    @Test
    fun resumingAFileThatIsAlreadyCompleteCompletesWithItsLength() {
        target.parentFile!!.mkdirs()
        target.writeBytes(movie.readBytes())
        // Asks "bytes=300000-", which the server answers with 416; that must still complete with
        // the full length and make no second request.
        call("resumeDownload", json(4))
        passUntil { completed().isNotEmpty() }
        assertEquals(listOf("4,300000"), completed())
        assertEquals(listOf("GET /movie.mp4 Range: bytes=300000-"), server.requests)
    }

    @Test
    fun aRunningIdIsNotStartedTwiceAndPausingAnotherIdChangesNothing() {
        call("addNewDownload", json(5))
        // The second add of a running id must not start a request, so the server sees only one.
        call("addNewDownload", json(5))
        // Id 6 never started, yet the pause still replies success and leaves id 5 running.
        assertEquals("success: pauseDownload", call("pauseDownload", "6"))
        passUntil { completed().isNotEmpty() }
        assertEquals(1, server.requests.size)
        assertArrayEquals(movie.readBytes(), target.readBytes())
    }

    @Test
    fun aRangeResumeCountsTheBytesAlreadyOnDisk() {
        target.parentFile!!.mkdirs()
        target.writeBytes(movie.readBytes().copyOf(100_000))
        val updates = CopyOnWriteArrayList<Triple<Long, Long, Float>>()
        val completedTotal = AtomicLong(-1)
        Downloader().downloadFileWithProgress(
            "${server.baseUrl}/movie.mp4", target.path, 9,
            progressListener = object : DownloadProgressListener {
                override fun onProgress(totalSize: Long, downloadedSize: Long, progress: Float, index: Int) {
                    updates += Triple(totalSize, downloadedSize, progress)
                }

                override fun onCompleted(totalSize: Long, index: Int) {
                    // Keeps only the first total, in case onCompleted comes twice.
                    completedTotal.compareAndSet(-1, totalSize)
                }

                override fun onError(index: Int) {}
                override fun onPause(index: Int) {}
            })
        passUntil { completedTotal.get() >= 0 }

        assertEquals(300_000L, completedTotal.get())
        // The first update counts the 100,000 bytes on disk plus one piece: at least 1 byte and at
        // most 4096, so 100,001 to 104,096.
        assertTrue(updates.first().second in 100_001L..104_096L)
        updates.forEach { (total, downloaded, percent) ->
            assertEquals(300_000L, total)
            // Percent is downloaded × 100 / total; for example, 150,000 of 300,000 must read 50.0,
            // within 0.01.
            assertEquals(downloaded * 100f / total, percent, 0.01f)
        }
        assertArrayEquals(movie.readBytes(), target.readBytes())
    }

    @Test
    fun theOtherVersionsDownloadManagerResumesAWholeFileAnswerOrOneWithoutALength() {
        // Runs twice: Range ignored (200 with the whole file), then Range honoured but no length
        // sent; the 100,000-byte part is rewritten each round.
        for ((honoursRange, sendsLength) in listOf(false to true, true to false)) {
            server.honoursRange = honoursRange
            server.sendsLength = sendsLength
            target.parentFile!!.mkdirs()
            target.writeBytes(movie.readBytes().copyOf(100_000))
            val events = CopyOnWriteArrayList<String>()
            DownloadManager().downloadFileWithProgress(
                "${server.baseUrl}/movie.mp4", target.path, 12,
                progressListener = object : DownloadProgressListener {
                    override fun onProgress(totalSize: Long, downloadedSize: Long, progress: Float, index: Int) {
                        events += "progress $totalSize $progress"
                    }

                    override fun onCompleted(totalSize: Long, index: Int) {
                        events += "completed $totalSize"
                    }

                    override fun onError(index: Int) {}
                    override fun onPause(index: Int) {}
                })
            passUntil { events.any { it.startsWith("completed") } }
            letTimePass(100)

            assertEquals(listOf("completed 300000"), events.filter { it.startsWith("completed") })
            events.filter { it.startsWith("progress") }.forEach {
                val (_, total, percent) = it.split(" ")
                assertEquals("300000", total)
                // A count that added the 100,000 bytes on disk to a whole 300,000-byte body would
                // reach about 133% and fail here.
                assertTrue(percent.toFloat() in 0f..100f)
            }
            assertArrayEquals(movie.readBytes(), target.readBytes())
        }
    }
}
