/*
 * Serializes and parses JSON through one shared Gson instance.
 */
package com.welrono.iptvplayer.core.util.json

import com.google.gson.Gson

object JsonParser {
    const val EMPTY_LIST_JSON = "[]"

    fun <T> toJson(obj: T?): String {
        obj ?: return "";
        return gson.toJson(obj) ?: "";
    }

    fun <T> toJsonList(list: List<T>?): String {
        // Null and empty lists both give "[]", whereas toJson gives "" for null.
        if (list.isNullOrEmpty()) return EMPTY_LIST_JSON;
        return gson.toJson(list) ?: EMPTY_LIST_JSON;
    }

    /**
     * Reified T allows a call such as fromJson<Foo>(s); malformed JSON yields null instead of
     * throwing.
     */
    inline fun <reified T : Any> fromJson(json: String): T? = try {
        gson.fromJson(json, T::class.java)
    } catch (error: Exception) {
        error.printStackTrace();
        null;
    }

    var gson: Gson = Gson()
}
