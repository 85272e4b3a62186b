// Stand-in for comScore's streaming analytics (see com/comscore/Analytics.kt): it keeps the
// metadata it is given; the builders hold each field they are set.
package com.comscore.streaming

class StreamingAnalytics {
  var metadata: AssetMetadata? = null
    private set

  fun setMetadata(metadata: ContentMetadata) {
    this.metadata = metadata
  }

  fun setMetadata(metadata: AdvertisementMetadata) {
    this.metadata = metadata
  }
}

open class AssetMetadata(val fields: Map<String, Any?>) {
  override fun toString() = "${javaClass.simpleName}$fields"
}

class ContentMetadata private constructor(fields: Map<String, Any?>) : AssetMetadata(fields) {
  class Builder {
    private val fields = LinkedHashMap<String, Any?>()
    fun mediaType(type: Int) = apply { fields["mediaType"] = type }
    fun uniqueId(id: String?) = apply { fields["uniqueId"] = id }
    fun length(length: Long) = apply { fields["length"] = length }
    fun publisherName(name: String?) = apply { fields["publisherName"] = name }
    fun programTitle(title: String?) = apply { fields["programTitle"] = title }
    fun classifyAsAudioStream(audio: Boolean) = apply { fields["classifyAsAudioStream"] = audio }
    fun clipUrl(url: String?) = apply { fields["clipUrl"] = url }
    fun dictionaryClassificationC3(value: String?) = apply { fields["c3"] = value }
    fun dictionaryClassificationC4(value: String?) = apply { fields["c4"] = value }
    fun dictionaryClassificationC6(value: String?) = apply { fields["c6"] = value }
    fun customLabels(labels: Map<String, String>) = apply { fields["customLabels"] = labels }
    fun build() = ContentMetadata(fields.toMap())
  }
}

class AdvertisementMetadata private constructor(fields: Map<String, Any?>) : AssetMetadata(fields) {
  class Builder {
    private val fields = LinkedHashMap<String, Any?>()
    fun mediaType(type: Int) = apply { fields["mediaType"] = type }
    fun uniqueId(id: String?) = apply { fields["uniqueId"] = id }
    fun length(length: Long) = apply { fields["length"] = length }
    fun classifyAsAudioStream(audio: Boolean) = apply { fields["classifyAsAudioStream"] = audio }
    fun customLabels(labels: Map<String, String>) = apply { fields["customLabels"] = labels }
    fun build() = AdvertisementMetadata(fields.toMap())
  }
}
