/*
 * Holds the details of one download, which Gson reads and writes under the JSON keys in the
 * annotations rather than the property names; every field but the integer id is a mutable String
 * with no default.
 */
package com.welrono.iptvplayer.downloads

import com.google.gson.annotations.SerializedName

data class Download(
    @SerializedName("_id")
    var id: Int,
    @SerializedName("title")
    var name: String,
    @SerializedName("image")
    var image: String,
    @SerializedName("video_url")
    var url: String,
    @SerializedName("rating")
    var rating: String,
    @SerializedName("duration")
    var duration: String,
    @SerializedName("year")
    var year: String,
    @SerializedName("size")
    var size: String,
    @SerializedName("series_number")
    var seriesNumber: String,
    @SerializedName("episode_number")
    var episodeNumber: String,
    @SerializedName("downloaded_path")
    var path: String,
    @SerializedName("movie_id")
    var movieId: String,
)
