/*
 * Starts the real app in Robolectric and replays JS-style module calls through JsCallPlayer,
 * capturing what it prints.
 */
package com.facebook.react

import android.os.Looper
import com.torlelor.android.plus.MainActivity
import java.io.BufferedReader
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.io.StringReader
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** Boots the app (MainApplication, MainActivity) and plays JS calls on it, as the start command does. */
class JsSide {
  private val printed = ByteArrayOutputStream()
  private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
  /**
   * The PrintStream flushes on every line, so printed holds each result as soon as it is written.
   */
  private val player = JsCallPlayer((activity.application as ReactApplication).reactHost, activity, PrintStream(printed, true))

  /** Plays the lines ("Module.method [JSON args]"), running the main looper after each; returns all printed so far. */
  fun play(vararg lines: String): List<String> {
    player.play(BufferedReader(StringReader(lines.joinToString("\n")))) { shadowOf(Looper.getMainLooper()).idle() }
    // printed is never reset, so each call also returns every line from this instance's earlier
    // calls.
    return printed.toString().lines().filter { it.isNotEmpty() }
  }
}
