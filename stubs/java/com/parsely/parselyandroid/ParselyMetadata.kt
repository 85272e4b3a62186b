// Stand-in for Parse.ly's page metadata (see GalroDex.kt): holds what it is given.
package com.parsely.parselyandroid

import java.util.Calendar

data class ParselyMetadata(
  val authors: ArrayList<String>?,
  val link: String,
  val section: String?,
  val tags: ArrayList<String>?,
  val thumbUrl: String?,
  val title: String?,
  val pubDate: Calendar?,
) {
  override fun toString() =
    "ParselyMetadata(authors=$authors, link=$link, section=$section, tags=$tags, thumbUrl=$thumbUrl, title=$title, pubDate=${pubDate?.toInstant()})"
}
