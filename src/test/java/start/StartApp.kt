package start

import android.content.ContentProvider
import android.content.pm.PackageManager
import android.os.Looper
import com.dalvitro.collector.CollectorServer
import com.facebook.react.JsCallPlayer
import com.facebook.react.ReactApplication
import com.torlelor.android.plus.MainActivity
import kotlin.system.exitProcess
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The start command (build/start.sh): the collector replacement (knowing app ids PXapp1 to PXapp3), MainApplication,
 * the manifest's content providers, then MainActivity, then JS calls from standard input.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
  @Test fun play() {
    CollectorServer.start("PXapp1", "PXapp2", "PXapp3")
    // A process start installs the providers that the manifest declares (ProcessLifecycleOwner's among them); Robolectric doesn't.
    val app = RuntimeEnvironment.getApplication()
    app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_PROVIDERS).providers.forEach {
      @Suppress("UNCHECKED_CAST") Robolectric.setupContentProvider(Class.forName(it.name) as Class<ContentProvider>)
    }
    val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    val host = (activity.application as ReactApplication).reactHost!!
    // After each call, and longer after the last, the main looper runs what the SDK's threads post meanwhile.
    JsCallPlayer(host, activity, System.out).play(System.`in`.bufferedReader()) { settle(1_000) }
    settle(3_000)
  }

  private fun settle(ms: Long) {
    val end = System.currentTimeMillis() + ms
    do {
      shadowOf(Looper.getMainLooper()).idle()
      Thread.sleep(20)
    } while (System.currentTimeMillis() < end)
  }
}

fun main() {
  val result = JUnitCore().run(StartApp::class.java)
  result.failures.forEach { System.err.println(it.trace) }
  exitProcess(if (result.wasSuccessful()) 0 else 1)
}
