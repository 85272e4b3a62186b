/*
 * Gathers a one-shot snapshot of device, build, network, battery, storage and sensor state into a
 * DeviceInfo. When the detection options enable them and a session exists, it also adds touch and
 * motion samples drained for the session's app ID. collectDeviceInfo calls getDeviceId first and
 * then reads each source on its own. Most reads sit in try blocks, so a failure yields a default
 * (0, false, null or an empty list) instead of aborting the snapshot. Besides the constructor
 * arguments, the only field is the battery receiver, which each call registers and unregisters at
 * once. getDeviceId prefers the system Android ID and otherwise keeps a random UUID in
 * LocalDataStore, so later calls return the same value.
 */
package com.dalvitro.mobile_sdk.detections.device

import android.Manifest
import android.app.ActivityManager
import android.hardware.Sensor
import android.hardware.SensorManager
import android.media.AudioManager
import android.os.Environment
import android.os.StatFs
import android.os.SystemClock
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.content.res.Resources
import android.os.BatteryManager
import android.os.Build
import android.provider.Settings
import android.telephony.TelephonyManager
import android.util.DisplayMetrics
import androidx.core.app.ActivityCompat
import com.dalvitro.mobile_sdk.detections.device.motion_interception.MotionInterceptor
import com.dalvitro.mobile_sdk.detections.device.motion_interception.SampleDrainer
import com.dalvitro.mobile_sdk.detections.device.touch_interception.DrainTouchesCoroutine
import com.dalvitro.mobile_sdk.detections.device.touch_interception.TouchInterceptor
import com.dalvitro.mobile_sdk.local_data.LocalDataKey
import com.dalvitro.mobile_sdk.local_data.LocalDataStore
import com.dalvitro.mobile_sdk.reachability.Reachability
import com.dalvitro.mobile_sdk.session.SessionState
import kotlinx.coroutines.withContext
import java.util.TimeZone
import java.util.UUID

/**
 * With a null session, both the touch list and the motion list stay empty, whatever the options
 * say.
 */
internal class DeviceInfoCollector(
    private val session: SessionState?,
    private val interceptionConfig: DetectionOptions
) {

    /**
     * The same receiver instance is reused on every call; it is registered only long enough to
     * fetch the sticky battery intent.
     */
    private val batteryReceiver = BatteryReceiver()

    /**
     * Suspends only while draining touches and motion samples on their interceptors' dispatchers;
     * every other read runs on the caller's dispatcher.
     */
    internal suspend fun collectDeviceInfo(context: Context): DeviceInfo {
        val (deviceId, deviceIdType) = getDeviceId(context)

        // Falls back to a common 1080x1920 screen when the metrics can't be read
        val displayMetrics: DisplayMetrics = try {
            // System resources are not configured for this context, so these metrics do not follow
            // its orientation or configuration.
            val resources: Resources = Resources.getSystem()
            resources.displayMetrics
        } catch (_: Exception) {
            DisplayMetrics().apply {
                widthPixels = 1080
                heightPixels = 1920
                density = 2f
            }
        }

        val screenBrightness = try {
            // Without a default, getInt throws when the setting is missing, and the catch then
            // reports 0.
            Settings.System.getInt(context.contentResolver, "screen_brightness")
        } catch (_: Exception) {
            0
        }

        val carrierName: String? = try {
            val telephonyManager = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
            telephonyManager.networkOperatorName.ifEmpty { null }
        } catch (_: Exception) {
            null
        }

        val hasActiveNetwork: Boolean = try {
            val telephonyManager = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
            // Any SIM state other than absent, including locked or not-ready states, counts as an
            // active network.
            telephonyManager.simState != TelephonyManager.SIM_STATE_ABSENT
        } catch (_: Exception) {
            false
        }

        val networkReachability = Reachability.getReachability(context)

        val networkType = try {
            // Reading the network type needs READ_PHONE_STATE; without that grant the field is
            // null instead of the call being attempted.
            if (ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
                val telephonyManager = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
                telephonyManager.networkType
            } else null
        } catch (_: Exception) {
            null
        }

        val androidVersion = Build.VERSION.RELEASE
        val androidBuildVersion = Build.VERSION.SDK_INT
        // If os.version is unset, an empty string is reported.
        val kernelVersion = System.getProperty("os.version") ?: ""
        val deviceModel = Build.MODEL
        val deviceName = Build.DEVICE
        val deviceManufacturer = Build.MANUFACTURER

        val fingerprint = Build.FINGERPRINT
        val board = Build.BOARD
        val bootloader = Build.BOOTLOADER
        val brand = Build.BRAND
        val display = Build.DISPLAY
        val hardware = Build.HARDWARE
        val time = Build.TIME
        val user = Build.USER

        // Each check goes through hasSystemFeature, so a failing package manager marks only that
        // one feature as unavailable.
        val gpsAvailable = hasSystemFeature(context, PackageManager.FEATURE_LOCATION_GPS)
        val gyroscopeSensorAvailable = hasSystemFeature(context, PackageManager.FEATURE_SENSOR_GYROSCOPE)
        val accelerometerSensorAvailable = hasSystemFeature(context, PackageManager.FEATURE_SENSOR_ACCELEROMETER)
        val ethernetAvailable = hasSystemFeature(context, PackageManager.FEATURE_ETHERNET)
        val touchscreenAvailable = hasSystemFeature(context, PackageManager.FEATURE_TOUCHSCREEN)
        val nfcAvailable = hasSystemFeature(context, PackageManager.FEATURE_NFC)
        val wifiAvailable = hasSystemFeature(context, PackageManager.FEATURE_WIFI)

        // The battery broadcast is sticky, so registering returns its last intent right away
        val batteryInfo: BatteryInfo? = try {
            // Registering returns the current sticky intent, and unregistering right away means
            // the receiver never handles later broadcasts; a null intent makes batteryInfo null.
            val batteryIntent = context.registerReceiver(batteryReceiver, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
            context.unregisterReceiver(batteryReceiver)

            batteryIntent?.let {
                // Absent integer extras read as 0 and an absent technology as null, so a 0 here
                // may mean either a real reading or a missing extra.
                val batteryHealth = it.getIntExtra(BatteryManager.EXTRA_HEALTH, 0)
                val batteryLevel = it.getIntExtra(BatteryManager.EXTRA_LEVEL, 0)
                val batteryPlugged = it.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0)
                val batteryStatus = it.getIntExtra(BatteryManager.EXTRA_STATUS, 0)
                val batteryTechnology = it.extras?.getString(BatteryManager.EXTRA_TECHNOLOGY)
                val batteryTemperature = it.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0)
                val batteryVoltage = it.getIntExtra(BatteryManager.EXTRA_VOLTAGE, 0)

                BatteryInfo(
                    health = batteryHealth,
                    level = batteryLevel,
                    plugged = batteryPlugged,
                    status = batteryStatus,
                    technology = batteryTechnology,
                    temperature = batteryTemperature,
                    voltage = batteryVoltage
                )
            }
        } catch (_: Exception) {
            null
        }

        val timezone = TimeZone.getDefault().id
        val timestamp = System.currentTimeMillis()

        val jailbrokenIndicator = try {
            // If RootCheck throws, the device is reported as not rooted.
            RootCheck.isRooted()
        } catch (e: Exception) {
            false
        }

        val testBuild = try {
            // A test-keys tag marks a system image signed with test keys; a null TAGS value throws
            // here and the catch yields false.
            Build.TAGS.contains("test-keys")
        } catch (e: Exception) {
            false
        }

        // A session and the collectTouches flag are both required; otherwise an empty list is
        // returned and the interceptor is never touched.
        val touches = if (interceptionConfig.collectTouches && this.session != null) {
            // The app ID is read before switching dispatchers. The drain for this app ID
            // then runs on TouchInterceptor.dispatcher.
            val sessionId = this.session.appId
            withContext(TouchInterceptor.dispatcher) {
                DrainTouchesCoroutine(sessionId)()
            }
        } else {
            ArrayList()
        }

        val sensorsEvents = if (interceptionConfig.collectMotion && this.session != null) {
            val sessionId = this.session.appId
            // Follows the touch path: the app ID is read on the caller's dispatcher, then
            // SampleDrainer runs on MotionInterceptor.sensorDispatcher.
            withContext(MotionInterceptor.sensorDispatcher) {
                SampleDrainer(sessionId)()
            }
        } else {
            ArrayList()
        }

        val memoryInfo = try {
            // getMemoryInfo fills the passed object in place, so also returns that same instance,
            // now populated.
            ActivityManager.MemoryInfo().also {
                (context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager).getMemoryInfo(it)
            }
        } catch (_: Exception) {
            null
        }
        val storage = try {
            // Measures the data directory's filesystem; both storage fields become 0 when StatFs
            // cannot be created.
            StatFs(Environment.getDataDirectory().path)
        } catch (_: Exception) {
            null
        }
        val sensorCount = try {
            (context.getSystemService(Context.SENSOR_SERVICE) as SensorManager).getSensorList(Sensor.TYPE_ALL).size
        } catch (_: Exception) {
            0
        }
        val volume = try {
            (context.getSystemService(Context.AUDIO_SERVICE) as AudioManager).getStreamVolume(AudioManager.STREAM_MUSIC)
        } catch (_: Exception) {
            0
        }

        // memory is this process's VM heap limit from maxMemory, while ramTotal and ramFree come
        // from the system memory info. architecture takes the first supported ABI, then os.arch,
        // then an empty string. isEmulator holds if any one test matches: for example, a
        // fingerprint starting with generic is enough even on non-goldfish, non-ranchu hardware.
        return DeviceInfo(
            deviceId = deviceId,
            deviceIdType = deviceIdType,
            screenWidth = displayMetrics.widthPixels,
            screenHeight = displayMetrics.heightPixels,
            screenBrightness = screenBrightness,
            carrierName = carrierName,
            hasActiveNetwork = hasActiveNetwork,
            networkReachability = networkReachability,
            networkType = networkType,
            androidVersion = androidVersion,
            androidBuildVersion = androidBuildVersion,
            kernelVersion = kernelVersion,
            deviceModel = deviceModel,
            deviceName = deviceName,
            deviceManufacturer = deviceManufacturer,
            buildFingerprint = fingerprint,
            buildBoard = board,
            buildBootloader = bootloader,
            buildBrand = brand,
            buildDisplay = display,
            buildHardware = hardware,
            buildTime = time,
            buildUser = user,
            gpsAvailable = gpsAvailable,
            gyroscopeSensorAvailable = gyroscopeSensorAvailable,
            accelerometerSensorAvailable = accelerometerSensorAvailable,
            ethernetAvailable = ethernetAvailable,
            touchscreenAvailable = touchscreenAvailable,
            nfcAvailable = nfcAvailable,
            wiFiAvailable = wifiAvailable,
            batteryInfo = batteryInfo,
            timezone = timezone,
            timestamp = timestamp,
            isRootedDevice = jailbrokenIndicator,
            testBuild = testBuild,
            touches = touches,
            sensorsEvents = sensorsEvents,
            density = displayMetrics.density,
            cpuCores = Runtime.getRuntime().availableProcessors(),
            memory = Runtime.getRuntime().maxMemory(),
            os = "Android",
            serial = Build.ID,
            architecture = Build.SUPPORTED_ABIS.firstOrNull() ?: (System.getProperty("os.arch") ?: ""),
            product = Build.PRODUCT,
            radio = Build.getRadioVersion() ?: "",
            uptime = SystemClock.elapsedRealtime(),
            storageTotal = storage?.totalBytes ?: 0L,
            storageFree = storage?.availableBytes ?: 0L,
            ramTotal = memoryInfo?.totalMem ?: 0L,
            ramFree = memoryInfo?.availMem ?: 0L,
            sensorCount = sensorCount,
            volume = volume,
            isEmulator = Build.FINGERPRINT.startsWith("generic") || Build.HARDWARE.contains("goldfish") || Build.HARDWARE.contains("ranchu"),
        )
    }

    /**
     * Returns the ID paired with its type tag: android_id when the secure settings lookup
     * succeeds, random_id otherwise. Only an exception from that lookup triggers the fallback.
     */
    internal suspend fun getDeviceId(context: Context): Pair<String, String> {
        return try {
            val androidId = Settings.Secure.getString(
                context.contentResolver,
                Settings.Secure.ANDROID_ID
            )
            Pair(androidId, "android_id")
        } catch (e: Exception) {
            // Without an Android ID, use a random UUID persisted across launches
            val existingUUID: String? =
                LocalDataStore.getString(LocalDataKey.DEVICE_FP_UUID, "general_app_id")
            // A UUID saved by an earlier call is reused, so the random ID stays the same across
            // calls.
            if (existingUUID != null) {
                Pair(existingUUID, "random_id")
            } else {
                val uuid = UUID.randomUUID().toString()
                // Stored before returning, so the next call finds it instead of generating a new
                // UUID.
                LocalDataStore.setString(uuid, LocalDataKey.DEVICE_FP_UUID, "general_app_id")
                Pair(uuid, "random_id")
            }
        }
    }

    /**
     * Any exception while querying the package manager reports the feature as absent.
     */
    private fun hasSystemFeature(context: Context, featureName: String): Boolean {
        return try {
            val packageManager = context.packageManager
            packageManager.hasSystemFeature(featureName)
        } catch (e: Exception) {
            false
        }
    }
}
