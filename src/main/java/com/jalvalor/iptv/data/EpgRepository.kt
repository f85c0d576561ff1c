package com.jalvalor.iptv.data

import android.util.Xml
import com.jalvalor.iptv.util.Http
import java.io.BufferedInputStream
import java.io.InputStream
import java.text.SimpleDateFormat
import java.util.HashMap
import java.util.Locale
import java.util.TimeZone
import java.util.zip.GZIPInputStream
import org.xmlpull.v1.XmlPullParser

object EpgRepository {

    // channel key (name or tvg-id, lowercased) -> programmes sorted by start
    private val programsByKey = HashMap<String, MutableList<EpgProgram>>()
    private val nameKeys = HashSet<String>() // keys of programsByKey that came from display names
    private val loadedUrls = HashMap<String, Long>() // url -> last load time ms
    private const val TTL_MS = 6 * 60 * 60 * 1000L   // re-fetch XMLTV every 6h

    /**
     * SimpleDateFormat is not thread-safe, so each use is synchronized on the formatter.
     */
    private val fmtTz = SimpleDateFormat("yyyyMMddHHmmss Z", Locale.US)
    private val fmtLocal = SimpleDateFormat("yyyyMMddHHmmss", Locale.US).apply { timeZone = TimeZone.getDefault() }

    fun hasData(): Boolean = synchronized(this) { programsByKey.isNotEmpty() }

    /** Load (or refresh) each XMLTV URL. Safe to call repeatedly. */
    fun ensureLoaded(urls: List<String>) {
        val now = System.currentTimeMillis()
        for (u in urls.distinct()) {
            if (u.isEmpty()) continue
            val last = synchronized(this) { loadedUrls[u] }
            // A URL is skipped only if loaded within TTL_MS; a failed load leaves no timestamp, so
            // it is retried on the next call.
            if (last != null && now - last < TTL_MS) continue
            try {
                load(u)
                synchronized(this) { loadedUrls[u] = now }
            } catch (_: Exception) {
                // keep whatever was loaded before
            }
        }
    }

    private fun load(url: String) {
        Http.get(url).use { resp ->
            // .xml.gz is common; sniff the gzip magic bytes to be safe
            val buffered = BufferedInputStream(resp.body!!.byteStream(), 65536)
            buffered.mark(2)
            val b0 = buffered.read(); val b1 = buffered.read()
            buffered.reset()
            // The gzip magic is 0x1f 0x8b; mark/reset returns both sniffed bytes to the stream, so
            // the parser or GZIPInputStream still sees the full header.
            val stream: InputStream = if (b0 == 0x1f && b1 == 0x8b) GZIPInputStream(buffered) else buffered
            parse(stream)
        }
    }

    private fun parse(input: InputStream) {
        val parser = Xml.newPullParser()
        parser.setInput(input, null)

        // channel id -> list of display names (to map programme.channel -> channel.displayName)
        val idToNames = HashMap<String, MutableList<String>>()
        val progs = HashMap<String, MutableList<EpgProgram>>()

        val now = System.currentTimeMillis()
        val keepAfter = now - 6 * 60 * 60 * 1000L   // keep ~6h back
        val keepBefore = now + 48 * 60 * 60 * 1000L // and 48h ahead

        var eventType = parser.eventType
        var curChannelId = ""
        var inProgramme = false
        var pChan = ""
        var pStart = 0L
        var pStop = 0L
        var pTitle = ""
        var pDesc = ""
        var what = -1 // 0 display-name, 1 title, 2 desc

        while (eventType != XmlPullParser.END_DOCUMENT) {
            when (eventType) {
                XmlPullParser.START_TAG -> when (parser.name) {
                    "channel" -> curChannelId = parser.getAttributeValue(null, "id") ?: ""
                    "display-name" -> if (curChannelId.isNotEmpty() && !inProgramme) what = 0
                    "programme" -> {
                        inProgramme = true
                        pChan = parser.getAttributeValue(null, "channel") ?: ""
                        pStart = parseTime(parser.getAttributeValue(null, "start"))
                        pStop = parseTime(parser.getAttributeValue(null, "stop"))
                        pTitle = ""; pDesc = ""
                    }
                    "title" -> if (inProgramme) what = 1
                    "desc" -> if (inProgramme) what = 2
                }
                XmlPullParser.TEXT -> {
                    val t = parser.text?.trim() ?: ""
                    if (t.isNotEmpty()) {
                        when (what) {
                            0 -> idToNames.getOrPut(curChannelId) { mutableListOf() }.add(t)
                            1 -> pTitle = t
                            2 -> pDesc = t.take(400)
                        }
                    }
                }
                XmlPullParser.END_TAG -> {
                    when (parser.name) {
                        "channel" -> curChannelId = ""
                        "programme" -> {
                            // Programmes without a channel or title, or wholly outside the
                            // six-hour-back to 48-hour-ahead window, are dropped; an unparsable
                            // time is 0 and so falls before the window.
                            if (pChan.isNotEmpty() && pTitle.isNotEmpty()
                                && pStop > keepAfter && pStart < keepBefore) {
                                progs.getOrPut(pChan.lowercase(Locale.US)) { mutableListOf() }
                                    .add(EpgProgram(pStart, pStop, pTitle, pDesc))
                            }
                            inProgramme = false
                        }
                    }
                    // Any end tag ends text capture, so text after a nested element is not
                    // appended.
                    what = -1
                }
            }
            eventType = parser.next()
        }

        // Re-key programmes by every display-name of their channel id, so we can
        // look up by either a tvg-id or a plain channel name.
        val out = HashMap<String, MutableList<EpgProgram>>()
        for ((cid, list) in idToNames) {
            val src = progs[cid.lowercase(Locale.US)] ?: continue
            // The name keys share the same list object as the id key, so the sort in the merge
            // below orders them too.
            for (name in list) out.putIfAbsent(name.lowercase(Locale.US), src)
        }
        // Also index by raw channel id.
        // (progs is already keyed by lowercased channel id; merge below)
        synchronized(this) {
            // Channel-id keys overwrite older data on reload, so a refreshed feed replaces its own
            // programmes.
            for ((k, v) in progs) { v.sortBy { it.start }; programsByKey[k] = v; nameKeys.remove(k) }
            // Display-name keys never overwrite a channel-id key, so a name equal to another
            // channel's id keeps the id's list; they do replace an older name key on reload.
            for ((k, v) in out) { if (k !in programsByKey || k in nameKeys) { programsByKey[k] = v; nameKeys.add(k) } }
        }
    }

    // XMLTV times look like: yyyyMMddHHmmss +hhmm  (sometimes no offset)
    private fun parseTime(v: String?): Long {
        if (v.isNullOrEmpty()) return 0L
        return try {
            // Any '-' sends the value here, but the date digits hold none, so only an offset sign
            // or a trailing Z does; Z becomes +0000 for the Z pattern.
            if (v.contains('+') || v.contains('-') || v.endsWith("Z")) {
                synchronized(fmtTz) { fmtTz.parse(v.replace("Z", "+0000")) }?.time ?: 0L
            } else {
                // Without an offset the time is read in the device's default zone.
                synchronized(fmtLocal) { fmtLocal.parse(v) }?.time ?: 0L
            }
        } catch (_: Exception) { 0L }
    }

    /** Programmes for a channel, trying tvg-id then channel name. */
    fun programsFor(channel: Channel): List<EpgProgram> = synchronized(this) {
        if (channel.tvgId.isNotEmpty()) {
            programsByKey[channel.tvgId.lowercase(Locale.US)]?.let { return it }
        }
        programsByKey[channel.name.lowercase(Locale.US)] ?: emptyList()
    }

    /** Current and next programme for a channel (nulls if no guide data). */
    fun nowNext(channel: Channel): Pair<EpgProgram?, EpgProgram?> {
        val list = programsFor(channel)
        if (list.isEmpty()) return null to null
        val now = System.currentTimeMillis()
        var current: EpgProgram? = null
        var next: EpgProgram? = null
        for (p in list) {
            // The list is sorted by start, so the loop stops at the first future programme; an
            // overlap leaves the last matching entry as current.
            if (now in p.start until p.end) current = p
            else if (p.start > now) { next = p; break }
        }
        return current to next
    }
}
