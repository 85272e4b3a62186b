package smoke
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
@RunWith(RobolectricTestRunner::class)
@org.robolectric.annotation.Config(application = android.app.Application::class)
class SmokeTest {
  @Test fun res() {
    val c = RuntimeEnvironment.getApplication()
    assertEquals("com.torlelor.android.plus.shared.icon_utility", c.getString(com.torlelor.android.plus.shared.R.string.provider_authority))
    val a = org.robolectric.Robolectric.buildActivity(androidx.appcompat.app.AppCompatActivity::class.java).setup().get()
    a.setContentView(android.widget.TextView(a))
  }
}
