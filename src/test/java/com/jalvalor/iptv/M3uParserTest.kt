/*
 * Unit tests of M3uParser.parse on small playlists, run without Robolectric. They cover how an
 * entry's content type is chosen, how episode-like names fold into a single series entry, and what
 * the header and per-entry directives supply.
 */
package com.jalvalor.iptv

import com.jalvalor.iptv.data.ContentType
import com.jalvalor.iptv.data.M3uParser
import org.junit.Assert.assertEquals
import org.junit.Test

class M3uParserTest {
    /**
     * Prefixes the required header and joins alternating EXTINF and URL lines; every call passes
     * "p" as the second argument.
     */
    private fun parse(vararg entries: String) = M3uParser.parse("#EXTM3U\n" + entries.joinToString("\n"), "p")

    @Test
    fun classifiesByAttributeGroupNameAndExtension() {
        val r = parse(
            "#EXTINF:-1 radio=\"true\",Plain", "http://h/a",
            "#EXTINF:-1 group-title=\"Music\",Kiss fm live", "http://h/b",
            "#EXTINF:-1 group-title=\"News\",Talk", "http://h/c.aac",
            "#EXTINF:-1 group-title=\"VOD\",Film", "http://h/d",
            "#EXTINF:-1 group-title=\"News\",Clip", "http://h/e.mkv?token=1",
            "#EXTINF:-1 group-title=\"News\",Channel", "http://h/f.m3u8",
            "#EXTINF:-1 group-title=\"Kids Shows\",Cartoon", "http://h/g"
        )
        // Plain, Kiss fm live and Talk (.aac) are RADIO. Film (VOD group) and Clip (.mkv, despite
        // the query string) are MOVIE. Channel (.m3u8) is LIVE, and Cartoon (Kids Shows group) is
        // SERIES.
        assertEquals(
            listOf(ContentType.RADIO, ContentType.RADIO, ContentType.RADIO, ContentType.MOVIE, ContentType.MOVIE, ContentType.LIVE, ContentType.SERIES),
            r.channels.map { it.type }
        )
    }

    @Test
    fun groupsEpisodesIntoOneSeriesInOrder() {
        val r = parse(
            "#EXTINF:-1 group-title=\"Shows\",My.Show.S02E01", "http://h/s2e1.mp4",
            "#EXTINF:-1 tvg-logo=\"http://h/l.png\" group-title=\"Shows\",my.show S01E02", "http://h/s1e2.mp4",
            "#EXTINF:-1 group-title=\"News\",News", "http://h/news",
            "#EXTINF:-1 group-title=\"Shows\",My.Show - S01E01", "http://h/s1e1.mp4"
        )
        // The three episodes become one entry, listed after News even though an episode came
        // first. It is named My.Show despite the different spellings and separators.
        assertEquals(listOf("News", "My.Show"), r.channels.map { it.name })
        val series = r.channels[1]
        // The series takes the logo of the only episode that has one.
        assertEquals("http://h/l.png", series.logo)
        // Episodes are ordered by season, then by episode number, not by their order in the
        // playlist.
        assertEquals(listOf("http://h/s1e1.mp4", "http://h/s1e2.mp4", "http://h/s2e1.mp4"), r.seriesEpisodes[series.seriesId]!!.map { it.url })
    }

    @Test
    fun readsHeaderGuidesOptionsAndGroups() {
        val r = M3uParser.parse(
            """
            #EXTM3U url-tvg="http://g/a.xml,http://g/b.xml" x-tvg-url=http://g/c.xml.gz tvg-url="ftp://g/d.xml"
            #EXTGRP:Sports
            #EXTINF:-1,One
            #EXTVLCOPT:http-user-agent=Box/1.0
            #EXTVLCOPT:http-referrer=http://ref/
            http://h/1
            #EXTINF:-1 tvg-name="Two",
            http://h/2
            #EXTINF:-1 tvg-id="x,y",Law, Order
            http://h/3
            """.trimIndent(), "p"
        )
        // Comma lists are split, unquoted values are accepted and .gz is kept, while the ftp
        // tvg-url is left out.
        assertEquals(listOf("http://g/a.xml", "http://g/b.xml", "http://g/c.xml.gz"), r.epgUrls)
        val (one, two) = r.channels
        // EXTGRP supplies the group when group-title is absent. The EXTVLCOPT lines between an
        // EXTINF and its URL set that entry's user agent and referer.
        assertEquals(listOf("One", "Sports", "Box/1.0", "http://ref/"), listOf(one.name, one.group, one.userAgent, one.referer))
        // With an empty title after the comma, the name comes from tvg-name. The EXTGRP group
        // carries over to this entry, but the earlier options do not.
        assertEquals(listOf("Two", "Sports", "", ""), listOf(two.name, two.group, two.userAgent, two.referer))
        // The name starts after the first comma outside quotes, so the comma inside tvg-id is
        // skipped and the one in the title is kept.
        assertEquals("Law, Order", r.channels[2].name)
    }
}
