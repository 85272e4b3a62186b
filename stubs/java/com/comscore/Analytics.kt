// Stand-in for comScore's analytics entry point: the served comScore library needs its native
// library, which does not load on this JVM. It records the publisher configurations it is given.
package com.comscore

import android.content.Context

object Analytics {
  private val configuration = Configuration()
  var started = false
    private set

  @JvmStatic fun getConfiguration(): Configuration = configuration

  @JvmStatic fun start(context: Context) {
    started = true
  }
}

class Configuration {
  val clients = mutableListOf<PublisherConfiguration>()

  fun addClient(client: PublisherConfiguration) {
    clients.add(client)
  }
}

class PublisherConfiguration private constructor(val publisherId: String?) {
  class Builder {
    private var publisherId: String? = null
    fun publisherId(id: String) = apply { publisherId = id }
    fun build() = PublisherConfiguration(publisherId)
  }
}
