/*
 * Kinds of content a channel can be, used to filter browsing.
 */
package com.jalvalor.iptv.data

enum class ContentType { LIVE, MOVIE, SERIES, RADIO }
