package start

import android.os.Looper
import com.facebook.react.JsCallPlayer
import com.facebook.react.ReactApplication
import com.torlelor.android.plus.MainActivity
import kotlin.system.exitProcess
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The start command (build/start.sh): MainApplication, then MainActivity, then JS calls from standard input. */
@RunWith(RobolectricTestRunner::class)
class StartApp {
  @Test fun play() {
    val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    val host = (activity.application as ReactApplication).reactHost!!
    JsCallPlayer(host, activity, System.out).play(System.`in`.bufferedReader()) {
      shadowOf(Looper.getMainLooper()).idle()
    }
  }
}

fun main() {
  val result = JUnitCore().run(StartApp::class.java)
  result.failures.forEach { System.err.println(it.trace) }
  exitProcess(if (result.wasSuccessful()) 0 else 1)
}
