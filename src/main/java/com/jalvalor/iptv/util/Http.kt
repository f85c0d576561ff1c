package com.jalvalor.iptv.util

import java.io.IOException
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

/** One shared HTTP client for playlists, the Xtream API, the guide and playback. */
object Http {
    val client: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .build()

    /** The caller closes the response. */
    fun get(url: String): Response = client.newCall(Request.Builder().url(url).build()).execute()

    /** The body as text; a non-success status throws, so the caller reports the source as failed. */
    fun getString(url: String): String = get(url).use { resp ->
        if (!resp.isSuccessful) throw IOException("HTTP ${resp.code}")
        resp.body?.string().orEmpty()
    }
}
