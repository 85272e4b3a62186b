// Stand-in for Parse.ly's video metadata (see GalroDex.kt): holds what it is given.
package com.parsely.parselyandroid

import java.util.Calendar

data class ParselyVideoMetadata(
  val authors: ArrayList<String>?,
  val videoId: String,
  val section: String?,
  val tags: ArrayList<String>?,
  val thumbUrl: String?,
  val title: String?,
  val pubDate: Calendar?,
  val durationSeconds: Int,
) {
  override fun toString() =
    "ParselyVideoMetadata(authors=$authors, videoId=$videoId, section=$section, tags=$tags, thumbUrl=$thumbUrl, title=$title, pubDate=${pubDate?.toInstant()}, durationSeconds=$durationSeconds)"
}
