/*
 * Robolectric unit tests of small helpers: FileUtil's mime lookup, JsonParser's handling of null
 * and malformed input, SingleLiveData's delivery to observers, and Downloader's percentage
 * calculation.
 */
package com.welrono.iptvplayer.core

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import com.welrono.iptvplayer.core.util.file.FileUtil
import com.welrono.iptvplayer.core.util.json.JsonParser
import com.welrono.iptvplayer.core.util.livedata.SingleLiveData
import com.welrono.iptvplayer.downloads.Download
import com.welrono.iptvplayer.downloads.Downloader
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HelpersTest {
    @Test
    fun mimeTypeComesFromTheLastExtensionOrIsEmpty() {
        // Only the text after the last dot counts, so clip.v2.mp4 gives video/mp4.
        assertEquals("video/mp4", FileUtil.getMimeType("http://host/films/clip.v2.mp4"))
        // No extension, or one with no known type, gives empty text instead of null.
        assertEquals("", FileUtil.getMimeType("http://host/live"))
        assertEquals("", FileUtil.getMimeType("clip.nosuchtype"))
    }

    @Test
    fun jsonParserGivesEmptyTextForNothingAndNullForBadJson() {
        // A null object serialises to empty text, but a null list serialises to [].
        assertEquals("", JsonParser.toJson<Download>(null))
        assertEquals("[]", JsonParser.toJsonList<Int>(null))
        assertEquals("[]", JsonParser.toJsonList(emptyList<Int>()))
        assertEquals("[1,2]", JsonParser.toJsonList(listOf(1, 2)))
        // Truncated JSON gives null instead of throwing.
        assertNull(JsonParser.fromJson<Download>("{\"_id\": "))
        // The JSON key _id fills the id property.
        assertEquals(7, JsonParser.fromJson<Download>("{\"_id\": 7}")!!.id)
    }

    @Test
    fun singleLiveDataHandsEachValueOnOnce() {
        val owner = object : LifecycleOwner {
            // Set to RESUMED so that observers are active at once.
            val registry = LifecycleRegistry(this).apply { currentState = Lifecycle.State.RESUMED }
            override fun getLifecycle(): Lifecycle = registry
        }
        val data = SingleLiveData<String>()
        val first = mutableListOf<String>()
        val second = mutableListOf<String>()
        data.observe(owner) { first += it }
        data.setValue("a")
        // This observer is added after "a" was delivered and then gets neither "a" nor "b". "b"
        // goes only to the first observer.
        data.observe(owner) { second += it }
        data.setValue("b")
        assertEquals(listOf("a", "b"), first)
        assertEquals(emptyList<String>(), second)
    }

    @Test
    fun actualNumberIsThePercentageOfTheTotalWithinZeroToHundred() {
        // 25% of 400 is 100.
        assertEquals(100.0, Downloader().calculateActualNumber(400.0, 25.0), 0.0)
        // A percentage below 0 or above 100 throws IllegalArgumentException, so 100.5 fails as
        // well as -1.
        assertThrows(IllegalArgumentException::class.java) { Downloader().calculateActualNumber(400.0, -1.0) }
        assertThrows(IllegalArgumentException::class.java) { Downloader().calculateActualNumber(400.0, 100.5) }
    }
}
