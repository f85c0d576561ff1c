/*
 * Talks to an Xtream-style player_api.php endpoint through Http.getString and turns its JSON into
 * Channel and Episode lists for one account. The server address is normalized once into base, and
 * every request and stream URL is built from it with URL-encoded credentials. authenticate is
 * meant to run first: it checks the login and picks outputExt, which liveChannels puts on stream
 * URLs, defaulting to m3u8 otherwise. Each catalog call merges a category map with a stream list.
 */
package com.jalvalor.iptv.data

import com.jalvalor.iptv.util.Http
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.IOException
import java.net.URLEncoder

/**
 * Minimal Xtream Codes API client (player_api.php).
 */
class XtreamClient(server: String, private val user: String, private val pass: String) {
    val base: String = normalize(server)
    /**
     * Extension for live stream URLs; only authenticate changes it.
     */
    private var outputExt: String = "m3u8"

    companion object {
        fun normalize(server: String): String {
            val s = server.trim().removeSuffix("/")
            val withScheme = if (!s.startsWith("http://") && !s.startsWith("https://")) "http://$s" else s
            return withScheme
                .removeSuffix("/player_api.php")
                .removeSuffix("/get.php")
                .removeSuffix("/c")
                .removeSuffix("/")
        }
    }

    private fun enc(v: String): String = URLEncoder.encode(v, "UTF-8")

    private fun api(action: String): JsonElement {
        val url = "$base/player_api.php?username=${enc(user)}&password=${enc(pass)}" +
                if (action.isEmpty()) "" else "&action=$action"
        return JsonParser.parseString(Http.getString(url))
    }

    fun authenticate() {
        // Any fetch, parse or non-object failure becomes one IOException with a readable message.
        val obj = try { api("").asJsonObject } catch (e: Exception) {
            throw IOException("Server did not return a valid Xtream response")
        }
        val userInfo = obj.getAsJsonObject("user_info")
            ?: throw IOException("Server did not return user_info — check the URL")
        val auth = userInfo.get("auth")
        // Accepts auth as the string "1" or a number whose asInt is 1; a missing field or any
        // other value fails login.
        if (auth == null || (auth.asString != "1" && !(auth.isJsonPrimitive && auth.asJsonPrimitive.isNumber && auth.asInt == 1))) {
            throw IOException("Login failed — check username/password")
        }
        val formats = userInfo.get("allowed_output_formats")
        if (formats != null && formats.isJsonArray) {
            val list = formats.asJsonArray.map { it.asString }
            // Prefers m3u8, then ts, then the server's first format, e.g. ["rtmp","ts"] gives "ts"
            // and ["rtmp"] gives "rtmp"; an empty array keeps m3u8.
            outputExt = when {
                "m3u8" in list -> "m3u8"
                "ts" in list -> "ts"
                list.isNotEmpty() -> list[0]
                else -> "m3u8"
            }
        }
    }

    fun getEpgUrl(): String = "$base/xmltv.php?username=${enc(user)}&password=${enc(pass)}"

    private fun categories(action: String): Map<String, String> {
        val result = HashMap<String, String>()
        try {
            val arr = api(action)
            if (arr.isJsonArray) {
                for (e in arr.asJsonArray) {
                    val o = e.asJsonObject
                    result[str(o, "category_id")] = str(o, "category_name")
                }
            }
        } catch (_: Exception) { }
        return result
    }

    private fun str(o: JsonObject, key: String): String {
        val e = o.get(key) ?: return ""
        // Missing or JSON-null values give "", and objects or arrays, which asString rejects, fall
        // back to their JSON text.
        return if (e.isJsonNull) "" else (try { e.asString } catch (_: Exception) { e.toString() })
    }

    /**
     * Unlike categories, this does not catch, so network or parse errors propagate out of the
     * channel methods.
     */
    private fun safeArray(action: String): JsonArray {
        val e = api(action)
        return if (e.isJsonArray) e.asJsonArray else JsonArray()
    }

    fun liveChannels(playlistId: String): List<Channel> {
        val catMap = categories("get_live_categories")
        val live = mutableListOf<Channel>()
        for (el in safeArray("get_live_streams")) {
            // Entries without a stream_id are skipped.
            val o = el.asJsonObject; val id = str(o, "stream_id"); if (id.isEmpty()) continue
            val catName = catMap[str(o, "category_id")] ?: "General"
            val streamType = str(o, "stream_type")
            // Radio if stream_type is radio_streams in any case, or the category name contains
            // "radio", e.g. "Radio FM".
            val isRadio = streamType.equals("radio_streams", true) || catName.lowercase().contains("radio")
            live.add(Channel(
                playlistId, str(o, "name"), str(o, "stream_icon"), catName,
                "$base/live/${enc(user)}/${enc(pass)}/$id.$outputExt",
                if (isRadio) ContentType.RADIO else ContentType.LIVE,
                tvgId = str(o, "epg_channel_id")
            ))
        }
        return live
    }

    fun vodChannels(playlistId: String): List<Channel> {
        val catMap = categories("get_vod_categories")
        val vods = mutableListOf<Channel>()
        for (el in safeArray("get_vod_streams")) {
            val o = el.asJsonObject; val id = str(o, "stream_id"); if (id.isEmpty()) continue
            // Movies keep their own container, defaulting to mp4.
            val ext = str(o, "container_extension").ifEmpty { "mp4" }
            vods.add(Channel(
                playlistId, str(o, "name"), str(o, "stream_icon"),
                catMap[str(o, "category_id")] ?: "Movies",
                "$base/movie/${enc(user)}/${enc(pass)}/$id.$ext",
                ContentType.MOVIE
            ))
        }
        return vods
    }

    fun seriesChannels(playlistId: String): List<Channel> {
        val catMap = categories("get_series_categories")
        val list = mutableListOf<Channel>()
        for (el in safeArray("get_series")) {
            val o = el.asJsonObject; val id = str(o, "series_id"); if (id.isEmpty()) continue
            // Series carry no playable URL; seriesEpisodes later resolves their episodes from
            // seriesId.
            list.add(Channel(
                playlistId, str(o, "name"), str(o, "cover"),
                catMap[str(o, "category_id")] ?: "Series",
                "", ContentType.SERIES, seriesId = id
            ))
        }
        return list
    }

    fun seriesEpisodes(seriesId: String): List<Episode> {
        val episodes = mutableListOf<Episode>()
        try {
            // The series id rides inside the action string as an extra query parameter and is not
            // encoded.
            val info = api("get_series_info&series_id=$seriesId")
            if (!info.isJsonObject) return episodes
            val episodesField = info.asJsonObject.get("episodes") ?: return episodes
            // Episodes may arrive as an object keyed by season or as an array of arrays; non-array
            // groups are dropped.
            val groups: List<JsonArray> = when {
                episodesField.isJsonObject -> episodesField.asJsonObject.entrySet().mapNotNull { it.value.takeIf { v -> v.isJsonArray }?.asJsonArray }
                episodesField.isJsonArray -> episodesField.asJsonArray.mapNotNull { it.takeIf { v -> v.isJsonArray }?.asJsonArray }
                else -> emptyList()
            }
            for (group in groups) {
                for (e in group) {
                    if (!e.isJsonObject) continue
                    val ep = e.asJsonObject
                    val epId = str(ep, "id"); if (epId.isEmpty()) continue
                    val ext = str(ep, "container_extension").ifEmpty { "mp4" }
                    // A missing season counts as 1 and a missing episode number as 0, so an
                    // untitled one becomes "Episode 0".
                    val season = str(ep, "season").toIntOrNull() ?: 1
                    val epNum = str(ep, "episode_num").toIntOrNull() ?: 0
                    val cover = ep.get("info")?.let { if (it.isJsonObject) str(it.asJsonObject, "movie_image") else "" } ?: ""
                    val title = str(ep, "title").ifEmpty { "Episode $epNum" }
                    episodes.add(Episode(title, season, epNum, "$base/series/${enc(user)}/${enc(pass)}/$epId.$ext", cover))
                }
            }
        } catch (_: Exception) { }
        // Runs even after an error, so a partial list still comes back ordered by season, then
        // episode.
        episodes.sortWith(compareBy({ it.season }, { it.episode }))
        return episodes
    }
}
