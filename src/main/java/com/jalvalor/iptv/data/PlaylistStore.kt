/*
 * Persists playlists as one Gson-serialized JSON list and favorites as a string set, both in a
 * private SharedPreferences file. Every mutator reads the whole stored value, changes that copy
 * and writes it back with apply(), so concurrent edits from separate callers can overwrite each
 * other.
 */
package com.jalvalor.iptv.data

import android.content.Context
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

object PlaylistStore {
    private const val PREFS = "clearimage"
    private const val KEY_PLAYLISTS = "playlists"
    private const val KEY_FAVORITES = "favorites"
    private val gson = Gson()

    private fun prefs(ctx: Context) = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    fun getPlaylists(ctx: Context): MutableList<Playlist> {
        val json = prefs(ctx).getString(KEY_PLAYLISTS, null) ?: return mutableListOf()
        val type = object : TypeToken<MutableList<Playlist>>() {}.type
        // Null or unparseable JSON yields an empty list, so a corrupt entry reads as no playlists,
        // and the next save overwrites it.
        return try { gson.fromJson<MutableList<Playlist>>(json, type) ?: mutableListOf() } catch (e: Exception) { mutableListOf() }
    }

    fun savePlaylists(ctx: Context, playlists: List<Playlist>) {
        prefs(ctx).edit().putString(KEY_PLAYLISTS, gson.toJson(playlists)).apply()
    }

    fun addPlaylist(ctx: Context, p: Playlist) {
        val list = getPlaylists(ctx)
        list.add(p)
        savePlaylists(ctx, list)
    }

    fun removePlaylist(ctx: Context, id: String) {
        val list = getPlaylists(ctx)
        // Removes every entry with this id, duplicates included; an unknown id leaves the list
        // unchanged but still rewrites it.
        list.removeAll { it.id == id }
        savePlaylists(ctx, list)
        // also delete cached m3u file
        ctx.getFileStreamPath("m3u_$id.m3u")?.delete()
    }

    /**
     * Copies into a new HashSet because the set from getStringSet must not be modified in place;
     * toggleFavorite edits and stores this copy.
     */
    fun getFavorites(ctx: Context): MutableSet<String> =
        HashSet(prefs(ctx).getStringSet(KEY_FAVORITES, emptySet()) ?: emptySet())

    /**
     * Toggle a favorite by its key.
     * @return true if now favorited, false if removed.
     */
    fun toggleFavorite(ctx: Context, key: String): Boolean {
        val set = getFavorites(ctx)
        val nowFav: Boolean
        if (set.contains(key)) { set.remove(key); nowFav = false } else { set.add(key); nowFav = true }
        prefs(ctx).edit().putStringSet(KEY_FAVORITES, set).apply()
        return nowFav
    }
}
