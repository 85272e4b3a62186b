/*
 * Builds the flat JSON payload for one ApiCall and sends HTTP requests through a shared transport.
 * buildPayload maps the request type to a reason value and copies each group of fields into a
 * single internals object. The groups are device, app, usage, device id, config, request and, for
 * app-config calls only, session. A later group overwrites any earlier key of the same name. It
 * then picks an event type string and returns an object holding that type and the internals. send
 * builds retry parameters when asked, then hands a GET or POST lambda to the transport's
 * executeWithFallback.
 */
package com.dalvitro.mobile_sdk.api_data

import android.os.BatteryManager
import android.telephony.TelephonyManager
import com.dalvitro.mobile_sdk.api_data.transport.GetRequestLambda
import com.dalvitro.mobile_sdk.api_data.transport.HSHTTPResponse
import com.dalvitro.mobile_sdk.api_data.transport.PostRequestLambda
import com.dalvitro.mobile_sdk.configurations.HttpMethod
import com.dalvitro.mobile_sdk.configurations.PayloadConstant
import com.dalvitro.mobile_sdk.configurations.RequestKey

import java.util.Locale

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

internal class ApiClient {
    /**
     * Holds the transport reference that HttpTransportHolder has when this ApiClient is
     * constructed; every send on this instance goes through it.
     */
    @JvmField
    val transport = HttpTransportHolder.transport

    companion object
    {
        @Throws(JSONException::class)
        @JvmStatic
        fun buildPayload(apiClient: ApiClient, call: ApiCall): JSONObject {
            val jsonObject = JSONObject();
            var jsonInternals = JSONObject();
            // Relies on the declaration order of ApiRequestType, so reordering that enum silently
            // changes which reason is sent. For example, ordinal 2 yields the
            // app-returned-from-background reason, and an ordinal above 9 throws
            // NoWhenBranchMatchedException.
            var type = when (call.params.requestType.ordinal) {
                0 -> PayloadConstant.ACTIVITY_REASON_NEW_SESSION.value
                1 -> PayloadConstant.ACTIVITY_REASON_TOKEN_SCHEDULED_UPDATE.value
                2 -> PayloadConstant.ACTIVITY_REASON_APP_RETURNED_FROM_BACKGROUND.value
                3 -> PayloadConstant.ACTIVITY_REASON_MISSING_TOKEN_AFTER_CHALLENGE_SOLVED.value
                4 -> PayloadConstant.ACTIVITY_REASON_FIRST_TOUCH_EVENT.value
                5 -> PayloadConstant.ACTIVITY_REASON_SCHEDULED_REPORT.value
                6 -> PayloadConstant.ACTIVITY_REASON_CAPACITY_IS_FULL.value
                7 -> PayloadConstant.ACTIVITY_REASON_APP_WENT_TO_BACKGROUND.value
                8 -> PayloadConstant.ACTIVITY_REASON_ACCOUNT_DEFENDER_EVENT.value
                9 -> PayloadConstant.ACTIVITY_REASON_SEND_APP_CONFIG.value
                else -> throw NoWhenBranchMatchedException()
            };
            // putOpt skips null values, so a null payload leaves PX21241 absent rather than
            // present as null.
            jsonInternals.putOpt("PX330", type);
            jsonInternals.putOpt("PX21241", call.params.payload);
            // Device, app, usage, device-id and config fields are added only when the call has a
            // context; the request section below is built either way.
            call.context?.let { context ->
                var device = context.detection?.device;
                var callSession = call.params.session;
                var dataJsonObject = JSONObject();
                device?.let { it ->
                    dataJsonObject.putOpt("PX1214", it.deviceManufacturer);
                    dataJsonObject.putOpt("PX21239", it.buildBrand);
                    dataJsonObject.put("PX91", it.screenWidth);
                    dataJsonObject.put("PX92", it.screenHeight);
                    dataJsonObject.put("PX21215", it.density);
                    dataJsonObject.put("PX316", it.cpuCores);
                    dataJsonObject.putOpt("PX318", it.memory.toString());
                    dataJsonObject.putOpt("PX319", it.os);
                    dataJsonObject.putOpt("PX320", it.androidVersion);
                    dataJsonObject.putOpt("PX339", it.serial);
                    // Unlike most neighbours this uses put, which with a null carrier name leaves
                    // PX321 out, as putOpt would.
                    dataJsonObject.put("PX321", it.carrierName);
                    dataJsonObject.putOpt("PX21243", it.timezone);
                    dataJsonObject.putOpt("PX21244", it.architecture);
                    dataJsonObject.putOpt("PX21245", it.buildHardware);
                    dataJsonObject.putOpt("PX21246", it.product);
                    dataJsonObject.putOpt("PX21247", it.buildBoard);
                    dataJsonObject.putOpt("PX21248", it.buildFingerprint);
                    dataJsonObject.putOpt("PX21249", it.buildBootloader);
                    dataJsonObject.putOpt("PX21250", it.radio);
                    // The uptime is divided by 1000 before sending; for an integer uptime of 12345
                    // this gives 12.
                    dataJsonObject.put("PX323", it.uptime / 1000);
                    dataJsonObject.put("PX322", PayloadConstant.ANDROID.value);
                    dataJsonObject.put("PX337", it.storageTotal);
                    dataJsonObject.put("PX336", it.storageFree);
                    dataJsonObject.put("PX335", it.ramTotal);
                    dataJsonObject.put("PX334", it.ramFree);
                    dataJsonObject.put("PX333", it.sensorCount);
                    dataJsonObject.put("PX331", it.screenBrightness);
                    dataJsonObject.put("PX332", it.volume);
                    // Booleans are sent as the TRUE_VALUE and FALSE_VALUE constants, not as JSON
                    // booleans.
                    dataJsonObject.putOpt("PX421", if (it.isRootedDevice) PayloadConstant.TRUE_VALUE.value else PayloadConstant.FALSE_VALUE.value);
                    dataJsonObject.putOpt("PX442", if (it.isEmulator) PayloadConstant.TRUE_VALUE.value else PayloadConstant.FALSE_VALUE.value);

                    var touchArray = arrayListOf<String>();
                    it.touches.forEach {
                        touchArray.add(it.toString());
                    }
                    
                    // The touch list is stored as serialized JSON text, whereas the motion array
                    // below is stored as a nested JSONArray.
                    dataJsonObject.putOpt("PX21218", JSONArray(touchArray).toString());
                    var motionArray = JSONArray();
                    // Each motion event becomes a four-element array in the fixed order pitch, roll,
                    // azimuth, timestamp.
                    it.sensorsEvents.forEach {
                        var motionValues = JSONArray();
                        motionValues.put(it.pitch)
                        motionValues.put(it.roll)
                        motionValues.put(it.azimuth)
                        motionValues.put(it.timeMs)
                        motionArray.put(motionValues);
                    }
                    dataJsonObject.putOpt("PX21217", motionArray);
                    dataJsonObject.putOpt("PX21224", if (callSession.policy.detectionPolicy.allowTouchDetection) PayloadConstant.TRUE_VALUE.value else PayloadConstant.FALSE_VALUE.value );
                    // PX21221 is true only when both touch and motion detection are allowed, so
                    // disabling touch also reports motion as off.
                    dataJsonObject.putOpt("PX21221", if (callSession.policy.detectionPolicy.allowTouchDetection && callSession.policy.detectionPolicy.allowDeviceMotionDetection) PayloadConstant.TRUE_VALUE.value else PayloadConstant.FALSE_VALUE.value );
                 
                    // Reachability ordinal 0 maps to WIFI and 1 to CELLULAR, and any other ordinal
                    // throws. A null reachability is reported as NOT_AVAILABLE.
                    it.networkReachability?.let { reach ->
                        if (dataJsonObject.putOpt("PX317", when (reach.ordinal) {
                                0 -> PayloadConstant.WIFI.value
                                1 -> PayloadConstant.CELLULAR.value
                                else -> throw NoWhenBranchMatchedException()
                            }) == null) {
                            dataJsonObject.putOpt("PX317", PayloadConstant.NOT_AVAILABLE.value)
                        }
                    } ?: run {
                        dataJsonObject.putOpt("PX317", PayloadConstant.NOT_AVAILABLE.value)
                    }

                    // A null device id is replaced by ERROR_MISSING_VALUE, so PX344 is always
                    // present when a device is known.
                    dataJsonObject.putOpt("PX344", it.deviceId ?: PayloadConstant.ERROR_MISSING_VALUE.value);

                    var sourceArr = arrayListOf<String>();
                    // An empty id type becomes ERROR_MISSING_VALUE. Either way PX347 holds a
                    // one-element array serialized to text, such as "[\"x\"]".
                    if (it.deviceIdType.isEmpty()) {
                        sourceArr.add(PayloadConstant.ERROR_MISSING_VALUE.value);
                    } else {
                        sourceArr.add(it.deviceIdType);
                    }
                    dataJsonObject.putOpt("PX347", JSONArray(sourceArr).toString());
                    // Network
                    it.networkType?.let { netCode ->
                        if (dataJsonObject.putOpt("PX343", when (netCode) {
                                // The TelephonyManager codes are grouped into 4G, 3G, 2G and 5G
                                // labels. Any other code, and a null network type, is reported as
                                // NETWORK_UNKNOWN.
                                TelephonyManager.NETWORK_TYPE_LTE -> {
                                    PayloadConstant.NETWORK_4G.value;
                                }
                                TelephonyManager.NETWORK_TYPE_UMTS, TelephonyManager.NETWORK_TYPE_EVDO_0,
                                TelephonyManager.NETWORK_TYPE_EVDO_A, TelephonyManager.NETWORK_TYPE_HSDPA,
                                TelephonyManager.NETWORK_TYPE_HSUPA, TelephonyManager.NETWORK_TYPE_HSPA,
                                TelephonyManager.NETWORK_TYPE_EVDO_B, TelephonyManager.NETWORK_TYPE_EHRPD,
                                TelephonyManager.NETWORK_TYPE_HSPAP -> {
                                    PayloadConstant.NETWORK_3G.value;
                                }
                                TelephonyManager.NETWORK_TYPE_GPRS, TelephonyManager.NETWORK_TYPE_EDGE,
                                TelephonyManager.NETWORK_TYPE_CDMA, TelephonyManager.NETWORK_TYPE_1xRTT,
                                TelephonyManager.NETWORK_TYPE_IDEN -> {
                                    PayloadConstant.NETWORK_2G.value;
                                }
                                TelephonyManager.NETWORK_TYPE_NR -> {
                                    PayloadConstant.NETWORK_5G.value;
                                }
                                else -> {
                                    PayloadConstant.NETWORK_UNKNOWN.value;
                                }
                            }) == null) {
                            dataJsonObject.putOpt("PX343", PayloadConstant.NETWORK_UNKNOWN.value);
                        }
                    } ?: run {
                        dataJsonObject.putOpt("PX343", PayloadConstant.NETWORK_UNKNOWN.value);
                    }
                    it.batteryInfo?.let {
                        // The level is sent as given, while health, plugged and status are
                        // translated from BatteryManager codes to payload constants.
                        dataJsonObject.put("PX415", it.level);
                        var health = when (it.health) {
                            BatteryManager.BATTERY_HEALTH_UNKNOWN -> PayloadConstant.BATTERY_HEALTH_UNKNOWN
                            BatteryManager.BATTERY_HEALTH_GOOD -> PayloadConstant.BATTERY_HEALTH_GOOD
                            BatteryManager.BATTERY_HEALTH_OVERHEAT -> PayloadConstant.BATTERY_HEALTH_OVERHEAT
                            BatteryManager.BATTERY_HEALTH_DEAD -> PayloadConstant.BATTERY_HEALTH_DEAD
                            BatteryManager.BATTERY_HEALTH_OVER_VOLTAGE -> PayloadConstant.BATTERY_HEALTH_OVER_VOLTAGE
                            BatteryManager.BATTERY_HEALTH_UNSPECIFIED_FAILURE -> PayloadConstant.BATTERY_HEALTH_UNSPECIFIED_FAILURE
                            BatteryManager.BATTERY_HEALTH_COLD -> PayloadConstant.BATTERY_HEALTH_COLD
                            else -> PayloadConstant.BATTERY_HEALTH_MISSING
                        };
                        dataJsonObject.putOpt("PX413", health.value);
                        var plugged = when (it.plugged) {
                            BatteryManager.BATTERY_PLUGGED_AC -> PayloadConstant.BATTERY_PLUGGED_AC
                            BatteryManager.BATTERY_PLUGGED_USB -> PayloadConstant.BATTERY_PLUGGED_USB
                            BatteryManager.BATTERY_PLUGGED_WIRELESS -> PayloadConstant.BATTERY_PLUGGED_WIRELESS
                            else -> PayloadConstant.BATTERY_PLUGGED_MISSING
                        };
                        dataJsonObject.putOpt("PX416", plugged.value);
                        var status = when (it.status) {
                            BatteryManager.BATTERY_STATUS_UNKNOWN -> PayloadConstant.BATTERY_STATUS_UNKNOWN
                            BatteryManager.BATTERY_STATUS_CHARGING -> PayloadConstant.BATTERY_STATUS_CHARGING
                            BatteryManager.BATTERY_STATUS_DISCHARGING -> PayloadConstant.BATTERY_STATUS_DISCHARGING
                            BatteryManager.BATTERY_STATUS_NOT_CHARGING -> PayloadConstant.BATTERY_STATUS_NOT_CHARGING
                            BatteryManager.BATTERY_STATUS_FULL -> PayloadConstant.BATTERY_STATUS_FULL
                            else -> PayloadConstant.BATTERY_STATUS_UNKNOWN
                        };
                        dataJsonObject.putOpt("PX414", status.value);
                        it.technology?.let {
                            dataJsonObject.putOpt("PX419", it);
                        };
                        // Scales the raw readings, so a temperature of 315 becomes 31.5 and a
                        // voltage of 3850 becomes 3.85.
                        dataJsonObject.put("PX418", (it.temperature.toFloat() / 10));
                        dataJsonObject.put("PX420", (it.voltage.toFloat() / 1000));
                    }
                };

                // Flattens the device group into the internals object. The copy loops below repeat
                // this for each group, so their order decides which value wins on a duplicate key.
                var keysToCopy = dataJsonObject.keys();
                while (keysToCopy.hasNext()) {
                    val key = keysToCopy.next();
                    jsonInternals.putOpt(key, dataJsonObject.get(key));
                }

                var app = context.detection?.appInfo;
                var appObject = JSONObject();
                app?.let {
                    // Prefixes the version with "v", so a version of 2.3 is sent as "v2.3".
                    appObject.putOpt("PX340", "v" + it.version);
                    appObject.putOpt("PX342", it.identifier);
                    appObject.putOpt("PX341", it.build);
                    appObject.putOpt("PX348", it.buildCode);
                    appObject.put("PX1159", it.binaryHash);
                }

                keysToCopy = appObject.keys();
                while (keysToCopy.hasNext()) {
                    val key = keysToCopy.next();
                    jsonInternals.putOpt(key, appObject.get(key));
                }

                var usage = context.detection?.usage;
                var usageJsonObject = JSONObject();
                usage?.let {
                    usageJsonObject.put("PX345", it.resumeCounter);
                    usageJsonObject.put("PX351", it.durationMillis);
                }
                keysToCopy = usageJsonObject.keys();
                while (keysToCopy.hasNext()) {
                    val key = keysToCopy.next();
                    jsonInternals.putOpt(key, usageJsonObject.get(key));
                }

                var deviceIdObject = JSONObject();
                // Unlike detection, context.device is used without a null check, so it must be
                // present whenever a context is.
                with(context.device) {
                    deviceIdObject.putOpt("PX326", deviceId);
                    deviceIdObject.putOpt("PX327", platformPrefix);
                    deviceIdObject.putOpt("PX328", hashedId);
                }
                keysToCopy = deviceIdObject.keys();
                while (keysToCopy.hasNext()) {
                    val key = keysToCopy.next();
                    jsonInternals.putOpt(key, deviceIdObject.get(key));
                }

                with(context) {
                    var statusCode = statusCode;
                    var configRecord = model;
                    var configObject = JSONObject();

                    // updatedAt is added whenever a model exists, while the label and status code
                    // are each added only when non-null.
                    configRecord?.let {
                        configObject.put("PX259", it.updatedAt);
                    }
                    configRecord?.let {
                        it.label?.let {
                            configObject.putOpt("PX256", it);
                        }
                    }
                    statusCode?.let {
                        // The status code is sent as its string form, for example 200 becomes
                        // "200".
                        configObject.putOpt("PX257", it.toString());
                    }
                    keysToCopy = configObject.keys();
                    while (keysToCopy.hasNext()) {
                        val key = keysToCopy.next();
                        jsonInternals.putOpt(key, configObject.get(key));
                    }
                };
            }

            val data = call.data;
            var requestObject = JSONObject();
            data?.endpoint?.let {
                requestObject.putOpt("PX1163", it);
            };

            val pathSegments = data?.pathSegments;
            // A null pathSegments falls back to an empty list serialized as "[]". Segments
            // ["v1","users"] become the text "[\"v1\",\"users\"]".
            if (pathSegments == null || requestObject.putOpt("PX1208", JSONArray(pathSegments).toString()) == null) {
                var emptyArray = arrayListOf<String>();
                requestObject.putOpt("PX1208", JSONArray(emptyArray).toString());
            }

            val queryParams = data?.queryParams;
            // Query parameters become one JSON object serialized to text. Null parameters give
            // "{}", so PX21219 is present for every call.
            if (queryParams != null) {
                var argsObject = JSONObject();
                queryParams.forEach {
                    argsObject.put(it.key, it.value);
                };

                if (requestObject.putOpt("PX21219", argsObject.toString()) == null) {
                    requestObject.putOpt("PX21219", JSONObject().toString());
                }
            } else {
                requestObject.putOpt("PX21219", JSONObject().toString());
            }

            var requestKeys = requestObject.keys();
            while (requestKeys.hasNext()) {
                val key = requestKeys.next();
                jsonInternals.putOpt(key, requestObject.get(key));
            }

            // Session policy fields are added only for app-config calls, and they are merged last,
            // so they override any earlier key with the same name.
            if (call.params.requestType == ApiRequestType.SEND_APP_CONFIG_ACTIVITY) {
                var session = call.params.session;
                var sessionObj = JSONObject();

                // The enum names are lowercased with Locale.ROOT, so the text does not change with
                // the device locale.
                sessionObj.putOpt("PX21227", session.policy.automaticInterceptorPolicy.interceptorType.toString().lowercase(Locale.ROOT));
                sessionObj.putOpt("PX21228", session.policy.automaticInterceptorPolicy.interceptedDomains(session.appId));

                sessionObj.putOpt("PX21229", session.policy.hybridAppPolicy.allowJavaScriptEvaluation);
                var domainArray = (session.policy.hybridAppPolicy.webRootDomains(session.appId) + session.collectorWebRootDomains);
                sessionObj.putOpt("PX21231", domainArray);

                sessionObj.putOpt("PX21240", session.policy.hybridAppPolicy.supportExternalWebViews);

                sessionObj.putOpt("PX21232", session.policy.detectionPolicy.allowTouchDetection);
                sessionObj.putOpt("PX21233", session.policy.detectionPolicy.allowDeviceMotionDetection);
                sessionObj.putOpt("PX21238", session.policy.storageMethod.toString().lowercase(Locale.ROOT));
                var sessionKeys = sessionObj.keys();
                while (sessionKeys.hasNext()) {
                    val key = sessionKeys.next();
                    jsonInternals.putOpt(key, sessionObj.get(key));
                }
            }

            // Pick the activity type from the request kind and the session state
            var eventFlag = call.data?.endpoint;
            // The branches are tried in a fixed order, and an endpoint takes precedence over the
            // request type. Without an auth token the choice depends only on whether a config
            // model exists. With a token, ordinals 4 to 7 give PX21222, except ordinal 5, which
            // gives PX21223, and all other ordinals give PX325. For example, a call with a token,
            // no endpoint and ordinal 5 yields PX21223.
            var eventType = "";

            if (eventFlag != null) {
                eventType = "PX1204";
            } else {
                if (call.params.requestType == ApiRequestType.SEND_APP_CONFIG_ACTIVITY) {
                    eventType = "PX21226";
                } else {
                    if (call.params.session.authToken == null) {
                        var config = call.context?.model;
                        eventType = if (config == null) "PX315" else "PX329";
                    } else {
                        var ordinal = call.params.requestType.ordinal;
                        if (ordinal != 4 && ordinal != 5 && ordinal != 6 && ordinal != 7) {
                            eventType = "PX325";
                        } else {
                            eventType = if (ordinal == 5) "PX21223" else "PX21222";
                        }
                    }
                }
            }
            // The result has exactly two top-level entries: the event type and the flattened
            // internals.
            jsonObject.putOpt(PayloadConstant.TYPE.value, eventType)
            jsonObject.putOpt(PayloadConstant.DATA.value, jsonInternals)
            return jsonObject;
        }
    }

    /**
     * Sends one request through the shared transport and returns its HSHTTPResponse.
     */
    suspend fun send(
        url: String,
        method: HttpMethod,
        headers: HashMap<String, String>,
        body: String?,
        retry: Boolean
    ): HSHTTPResponse {
        // With retry set, the lambda receives the current start time, a delay of 10000 and an
        // interval of 300000. Without retry it gets an empty map.
        val params = if (retry) {
            mapOf(
                RequestKey.REQUEST_START_TIME.value to System.currentTimeMillis(),
                RequestKey.REQUEST_RETRY_DELAY.value to 10000L,
                RequestKey.REQUEST_RETRY_INTERVAL.value to 300000L
            )
        } else {
            mapOf()
        }

        // The when has no else branch, so adding an HttpMethod entry stops this compiling until
        // the new method is handled.
        return when (method) {
            HttpMethod.GET -> transport.executeWithFallback(
                GetRequestLambda(
                    url,
                    headers,
                    params
                )
            )

            // POST callers must pass a non-null body, because a null body throws
            // NullPointerException here.
            HttpMethod.POST -> transport.executeWithFallback(
                PostRequestLambda(
                    url,
                    headers,
                    body!!,
                    params
                )
            )
        }
    }

}
