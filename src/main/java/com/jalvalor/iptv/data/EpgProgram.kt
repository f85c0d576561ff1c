package com.jalvalor.iptv.data

// XMLTV electronic programme guide entry.
data class EpgProgram(val start: Long, val end: Long, val title: String, val desc: String = "")
