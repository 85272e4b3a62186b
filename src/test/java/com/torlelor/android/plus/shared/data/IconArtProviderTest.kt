package com.torlelor.android.plus.shared.data

import android.app.Application
import android.net.Uri
import com.squareup.picasso.PicassoProvider
import com.sun.net.httpserver.HttpServer
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileNotFoundException
import java.net.InetSocketAddress
import java.nio.file.Files
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import javax.imageio.ImageIO
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class IconArtProviderTest {
  private val hits = ConcurrentHashMap<String, Int>()
  private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
  private val worker = Executors.newSingleThreadExecutor()
  private val app = RuntimeEnvironment.getApplication()
  private lateinit var provider: IconArtProvider

  @Before fun serve() {
    val png = ByteArrayOutputStream().also { ImageIO.write(BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "png", it) }.toByteArray()
    server.createContext("/") { exchange ->
      val path = exchange.requestURI.path
      hits.merge(path, 1, Int::plus)
      val body = if (path.startsWith("/art/")) png else ByteArray(0)
      exchange.sendResponseHeaders(if (body.isEmpty()) 404 else 200, if (body.isEmpty()) -1 else body.size.toLong())
      exchange.responseBody.use { it.write(body) }
    }
    server.start()
    // Android creates the manifest's providers when the process starts.
    Robolectric.setupContentProvider(PicassoProvider::class.java)
    provider = Robolectric.setupContentProvider(IconArtProvider::class.java)
  }

  @After fun stop() {
    server.stop(0)
    worker.shutdownNow()
  }

  private fun url(path: String) = "http://127.0.0.1:${server.address.port}$path"

  // A content resolver call arrives on a binder thread, never on the main thread.
  private fun <T> offMain(block: () -> T): T = worker.submit(block).get()

  private fun readAll(uri: Uri) = offMain { app.contentResolver.openInputStream(uri)!!.use { it.readBytes() } }

  @Test fun downloadsOnceFallsBackAndRefusesOthers() {
    val uri = IconArtProvider.mapUri(Uri.parse(url("/art/show/icon.png")), null)
    assertEquals("content://com.torlelor.android.plus.shared.icon_utility/art%3Ashow%3Aicon.png", uri.toString())
    assertTrue(readAll(uri).isNotEmpty())
    assertTrue(readAll(uri).isNotEmpty())
    assertEquals(1, hits["/art/show/icon.png"])
    assertTrue(File(app.cacheDir, "art:show:icon.png").length() > 0)

    // The remote image is gone: the fallback is served instead.
    val broken = IconArtProvider.mapUri(Uri.parse(url("/gone/icon.png")), Uri.parse(url("/art/fallback.png")))
    assertTrue(readAll(broken).isNotEmpty())
    assertEquals(1, hits["/gone/icon.png"])
    assertEquals(1, hits["/art/fallback.png"])

    // With no image from the remote or its fallback, nothing is cached and the open fails.
    for (fallback in listOf(null, Uri.parse(url("/gone/fallback.png")))) {
      val missing = IconArtProvider.mapUri(Uri.parse(url("/gone/missing.png")), fallback)
      assertTrue(runCatching { readAll(missing) }.exceptionOrNull()?.cause is FileNotFoundException)
    }
    assertFalse(File(app.cacheDir, "gone:missing.png").exists())

    val unknown = Uri.parse("content://com.torlelor.android.plus.shared.icon_utility/never%3Amapped.png")
    assertTrue(runCatching { readAll(unknown) }.exceptionOrNull()?.cause is FileNotFoundException)

    // A cached name that resolves outside the cache folder is refused.
    val escaping = IconArtProvider.mapUri(Uri.parse(url("/art/escape.png")), null)
    Files.createSymbolicLink(File(app.cacheDir, "art:escape.png").toPath(), Files.createTempFile("outside", ".png"))
    assertNull(offMain { provider.openFile(escaping, "r") })
    assertEquals(null, hits["/art/escape.png"])
  }

  @Test fun bitmapsComeFromTheUrlOrTheDrawable() {
    val downloaded = offMain { url("/art/cover.png").getDownloadedBitmap(android.R.drawable.star_on) }
    assertEquals(512, downloaded!!.width)
    assertEquals(1, hits["/art/cover.png"])
    val fromDrawable = offMain { url("/gone/cover.png").getDownloadedBitmap(android.R.drawable.star_on) }
    assertNotNull(fromDrawable)
    assertEquals(512, offMain { "".getDownloadedBitmap(android.R.drawable.star_on) }!!.height)
  }
}
