// Stand-in for Lotame's CrowdControl audience client. It sends nothing: add() records behaviours,
// bcpAsync() passes them to one in-process audience store, and getAudienceJSON() answers from that
// store (null while nothing has been sent), each call logged under the tag "Lotame".
package com.lotame.android

import android.content.Context
import android.util.Log
import org.json.JSONArray
import org.json.JSONObject
import java.util.concurrent.TimeUnit

class CrowdControl(context: Context, val clientId: Int, val protocol: Protocol) {
  enum class Protocol { HTTP, HTTPS }

  /** Behaviours added since the last bcpAsync, as (type, value). */
  val pending = mutableListOf<Pair<String, String>>()

  fun add(type: String, value: String) {
    pending.add(type to value)
    Log.i("Lotame", "add client=$clientId $type=$value")
  }

  fun bcpAsync() {
    synchronized(sent) { sent.addAll(pending) }
    Log.i("Lotame", "bcpAsync client=$clientId $pending")
    pending.clear()
  }

  /**
   * Ignores timeout and unit and never blocks, while Lotame's client waits up to the timeout for
   * its server's answer.
   */
  fun getAudienceJSON(timeout: Long, unit: TimeUnit): String? {
    val audiences = JSONArray()
    synchronized(sent) {
      sent.distinct().forEach { (type, value) -> audiences.put(JSONObject().put("type", type).put("value", value)) }
    }
    Log.i("Lotame", "getAudienceJSON client=$clientId $audiences")
    if (audiences.length() == 0) return null
    return JSONObject().put("clientId", clientId).put("audiences", audiences).toString()
  }

  companion object {
    /** Every behaviour sent by any instance in this process, as (type, value). */
    val sent = mutableListOf<Pair<String, String>>()
  }
}
