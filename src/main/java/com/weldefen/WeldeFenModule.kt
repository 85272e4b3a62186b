/*
 * Exposes the DalviTro mobile SDK to JavaScript as the WeldeFen TurboModule. Both start methods
 * feed into startSDK, which builds an HSPolicy from fixed defaults plus the optional JS policy
 * map, starts the SDK at most once and installs a delegate. The other methods forward to the SDK's
 * BD and AD objects and turn results into promise values. Delegate callbacks become maps emitted
 * through emitOnBotDefenderEvent. The start guard sits in the companion object, so every module
 * instance shares it.
 */
package com.weldefen

import android.app.Application
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.module.annotations.ReactModule
import com.dalvitro.mobile_sdk.DalviTro
import com.dalvitro.mobile_sdk.main.HSBotDefenderDelegate
import com.dalvitro.mobile_sdk.main.policy.HSAutomaticInterceptorType
import com.dalvitro.mobile_sdk.main.policy.HSPolicy

@ReactModule(name = WeldeFenModule.NAME)
class WeldeFenModule(reactContext: ReactApplicationContext) : NativeWeldeFenSpec(reactContext) {

  companion object {
    const val NAME = "WeldeFen"
    /**
     * Set to true before the start attempt and never reset, so it stays true even when that
     * attempt rejects, and every later start call resolves with null.
     */
    private var hasStarted = false
  }

  override fun getName(): String = NAME

  override fun sdkVersion(): String = DalviTro.sdkVersion()

  override fun startWithAppId(appId: String, policy: ReadableMap?, promise: Promise) {
    startSDK(listOf(appId), policy, promise)
  }

  override fun startWithAppIds(appIds: ReadableArray, policy: ReadableMap?, promise: Promise) {
    val appIdList = mutableListOf<String>()
    // Stops at the first null entry. For ["a", null, "b"] the promise is rejected with NULL_APP_ID
    // for index 1 and the SDK is not started.
    for (i in 0 until appIds.size()) {
      val appId = appIds.getString(i)
      if (appId != null) {
        appIdList.add(appId)
      } else {
        promise.reject("NULL_APP_ID", "App ID at index $i is null")
        return
      }
    }
    // Reached only for an empty array, since a null entry has already returned.
    if (appIdList.isEmpty()) {
      promise.reject("NO_APP_IDS", "At least one app ID is required")
      return
    }
    startSDK(appIdList, policy, promise)
  }

  private fun startSDK(appIds: List<String>, policyMap: ReadableMap?, promise: Promise) {
    // Repeat calls resolve without comparing their app IDs or policy with those of the first
    // start.
    if (hasStarted) {
      promise.resolve(null)
      return
    }
    hasStarted = true

    try {
      val policy = HSPolicy()
      // These two defaults are applied before the JS map is read, and the map below has no way to
      // change them.
      policy.automaticInterceptorPolicy.setInterceptorType(HSAutomaticInterceptorType.NONE)
      policy.hybridAppPolicy.supportExternalWebViews = true

      // Each webRootDomains entry whose key is a string and whose value is a list sets a domain
      // set for that key; other entries are skipped.
      policyMap?.let { map ->
        val hybridAppPolicy = map.getMap("hybridAppPolicy")?.toHashMap()
        (hybridAppPolicy?.get("webRootDomains") as? Map<*, *>)?.forEach { (key, value) ->
          if (key is String && value is List<*>) {
            // Non-string items are dropped and duplicates collapse: {"k": ["d1", 3, "d1"]} sets
            // {"d1"} for key "k".
            val domains = value.filterIsInstance<String>().toSet()
            policy.hybridAppPolicy.setWebRootDomains(domains, key)
          }
        }

        val detectionPolicy = map.getMap("detectionPolicy")?.toHashMap()
        // A missing detectionPolicy, a missing key or a non-boolean value turns the flag off; only
        // a JS true enables it.
        policy.detectionPolicy.allowTouchDetection = (detectionPolicy?.get("allowTouchDetection") as? Boolean) ?: false
        policy.detectionPolicy.allowDeviceMotionDetection = (detectionPolicy?.get("allowDeviceMotionDetection") as? Boolean) ?: false

        // Unlike the detection flags, this setting keeps the HSPolicy default when the key is
        // absent.
        if (map.hasKey("allowSharingPolicyWithHuman")) {
          policy.setAllowSharingPolicyWithHuman(map.getBoolean("allowSharingPolicyWithHuman"))
        }
      }

      // The SDK start needs an Application. If the context is not one, the promise is rejected
      // while hasStarted stays true.
      val application = reactApplicationContext.applicationContext as? Application
      if (application == null) {
        promise.reject("NO_APPLICATION", "Application context is null", null as Throwable?)
        return
      }

      DalviTro.start(application, ArrayList(appIds), policy)
      // Installed after start, so SDK callbacks from then on reach JS through onDelegateEvent.
      DalviTro.BD.delegate = botDefenderDelegate

      promise.resolve(null)
    } catch (e: Exception) {
      // Any exception from building the policy, starting the SDK or setting the delegate rejects
      // with START_ERROR.
      promise.reject("START_ERROR", e)
    }
  }

  override fun vid(appId: String): String? = DalviTro.vid(appId)

  override fun headersForURLRequest(appId: String?, promise: Promise) {
    val headers = DalviTro.BD.headersForURLRequest(appId)
    val result = Arguments.createMap()
    // Each header becomes a string entry, so an empty header map resolves as an empty object.
    for ((key, value) in headers) {
      result.putString(key, value)
    }
    promise.resolve(result)
  }

  override fun handleResponse(response: String, promise: Promise) {
    // When handleBlockResponse accepts the response, the promise resolves later with the ordinal
    // of the callback's result. When it returns false, the promise resolves at once with 1.
    if (!DalviTro.BD.handleBlockResponse(response, null) { result ->
        promise.resolve(result.ordinal)
      }) {
      promise.resolve(1)
    }
  }

  override fun canHandleResponse(response: String): Boolean =
    DalviTro.BD.canHandleBlockResponse(response)

  override fun challengeReferenceId(): String? = DalviTro.BD.challengeReferenceId()

  override fun setCustomParameters(parameters: ReadableMap, appId: String?, promise: Promise) {
    try {
      // Every value is turned into text. A JS number 3 arrives as "3.0", because the bridge hands
      // numbers over as Double.
      val stringParams = parameters.toHashMap().mapValues { it.value.toString() }
      DalviTro.BD.setCustomParameters(HashMap(stringParams), appId)
      promise.resolve(null)
    } catch (e: Exception) {
      promise.reject("SET_CUSTOM_PARAMETERS_ERROR", e)
    }
  }

  override fun setUserId(userId: String?, appId: String?, promise: Promise) {
    try {
      DalviTro.AD.setUserId(userId, appId)
      promise.resolve(null)
    } catch (e: Exception) {
      promise.reject("SET_USER_ID_ERROR", e)
    }
  }

  override fun registerOutgoingUrlRequest(url: String, appId: String?, promise: Promise) {
    try {
      DalviTro.AD.registerOutgoingUrlRequest(url, appId)
      promise.resolve(null)
    } catch (e: Exception) {
      promise.reject("REGISTER_URL_ERROR", e)
    }
  }

  override fun setAdditionalData(parameters: ReadableMap, appId: String?, promise: Promise) {
    try {
      // Uses the same string conversion as setCustomParameters.
      val stringParams = parameters.toHashMap().mapValues { it.value.toString() }
      DalviTro.AD.setAdditionalData(HashMap(stringParams), appId)
      promise.resolve(null)
    } catch (e: Exception) {
      promise.reject("SET_ADDITIONAL_DATA_ERROR", e)
    }
  }

  /**
   * Each callback forwards its event name and appId. Only the header update also passes headers,
   * and the blocked URL is not forwarded.
   */
  private val botDefenderDelegate = object : HSBotDefenderDelegate {
    override fun botDefenderRequestBlocked(url: String?, appId: String) {
      onDelegateEvent("botDefenderRequestBlocked", appId, null)
    }
    override fun botDefenderChallengeSolved(appId: String) {
      onDelegateEvent("botDefenderChallengeSolved", appId, null)
    }
    override fun botDefenderChallengeCancelled(appId: String) {
      onDelegateEvent("botDefenderChallengeCancelled", appId, null)
    }
    override fun botDefenderChallengeRendered(appId: String) {
      onDelegateEvent("botDefenderChallengeRendered", appId, null)
    }
    override fun botDefenderChallengeRenderFailed(appId: String) {
      onDelegateEvent("botDefenderChallengeRenderFailed", appId, null)
    }
    override fun botDefenderDidUpdateHeaders(headers: HashMap<String, String>, appId: String) {
      onDelegateEvent("botDefenderDidUpdateHeaders", appId, headers)
    }
  }

  /**
   * Builds {event, appId}, adds a nested headers map only when headers are given, and emits the
   * result to JS.
   */
  fun onDelegateEvent(event: String, appId: String, headers: HashMap<String, String>?) {
    val result = Arguments.createMap()
    result.putString("event", event)
    result.putString("appId", appId)
    if (headers != null) {
      val headersMap = Arguments.createMap()
      for ((key, value) in headers) {
        headersMap.putString(key, value)
      }
      result.putMap("headers", headersMap)
    }
    emitOnBotDefenderEvent(result)
  }
}
