package com.torlelor.lotame

import com.facebook.react.JsSide
import com.lotame.android.CrowdControl
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LotameModuleTest {
  @Test
  fun behavioursSentAfterInitializeClientComeBackAsTheAudience() {
    CrowdControl.sent.clear()
    val js = JsSide()
    js.play(
      "Lotame.getAudienceData []",
      "Lotame.addBehaviorData [\"genre\", \"dropped\"]",
      "Lotame.sendBehaviorData []",
      "Lotame.initializeNetwork []",
      "Lotame.getAudienceData []",
    )
    js.audienceAnswers(2)
    js.play(
      "Lotame.initializeClient []",
      "Lotame.addBehaviorData [\"genre\", \"jazz\"]",
      "Lotame.initializeClient []",
      "Lotame.sendBehaviorData []",
      "Lotame.initializeNetwork []",
      "Lotame.getAudienceData []",
    )
    assertEquals(
      listOf(
        "Lotame.getAudienceData rejected E_GET_AUDIENCE_ERROR: Lotame is not initialized - Android",
        "Lotame.getAudienceData rejected E_GET_AUDIENCE_ERROR: audienceJSON is empty",
        "Lotame.getAudienceData resolved \"{\\\"clientId\\\":12097,\\\"audiences\\\":[{\\\"type\\\":\\\"genre\\\",\\\"value\\\":\\\"jazz\\\"}]}\"",
      ),
      js.audienceAnswers(3),
    )
  }

  /** The audience requests run on the module's worker thread: waits for their answers. */
  private fun JsSide.audienceAnswers(count: Int): List<String> {
    var answers = emptyList<String>()
    for (i in 0 until 50) {
      answers = play().filter { "getAudienceData" in it }
      if (answers.size >= count) break
      Thread.sleep(100)
    }
    return answers
  }
}
