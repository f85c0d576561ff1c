/*
 * Immutable value holding an episode's title, season and episode numbers, URL, and a logo that
 * defaults to empty.
 */
package com.jalvalor.iptv.data

data class Episode(val title: String, val season: Int, val episode: Int, val url: String, val logo: String = "")
