/*
 * Drives the transcode channel through FlutterHost. The thumbnail tests read a frame registered in
 * ShadowMediaMetadataRetriever at 500 000 µs. The transcodeAvc tests use an input that never
 * exists, so each export that gets taken ends in transcode_failed. Together they check the busy
 * flag across send, cancel and failure, the first progress event, and bad_args for blank strings.
 * Native graphics mode lets the written JPEG be decoded back to read its size.
 */
package app.media

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowMediaMetadataRetriever

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class VideoTranscodePluginTest {
  private val host = FlutterHost()
  @get:Rule val tmp = TemporaryFolder()
  /**
   * Lazy, so the folder is read inside a test, after the rule has created it, not when the class
   * is constructed.
   */
  private val dir by lazy { tmp.root }
  private val channel = "rent_agent/video_transcode"

  /**
   * The default input names a file in the empty temporary folder, so it does not exist; the
   * output's out subfolder is not created here.
   */
  private fun transcodeArgs(input: String = File(dir, "missing.mp4").path) =
      mapOf("input" to input, "output" to File(dir, "out/small.mp4").path)

  @Test
  fun thumbnailScalesFrameToJpeg() {
    val frame = Bitmap.createBitmap(1280, 720, Bitmap.Config.ARGB_8888)
    ShadowMediaMetadataRetriever.addFrame("/clips/c.mp4", 500_000, frame)
    val out = File(dir, "new/thumb.jpg").path
    // The answer is the out path itself, though its parent folder new did not exist beforehand.
    assertEquals(out, host.call(channel, "thumbnail", mapOf("path" to "/clips/c.mp4", "out" to out)))
    val bytes = File(out).readBytes()
    assertEquals(listOf(0xFF.toByte(), 0xD8.toByte()), bytes.take(2))
    val jpeg = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
    // The 1280x720 frame is expected at width 720 with the ratio kept: 720 * 720 / 1280 = 405.
    assertEquals(listOf(720, 405), listOf(jpeg.width, jpeg.height))
  }

  @Test
  fun thumbnailWithoutFrameAnswersNull() {
    val out = File(dir, "none.jpg")
    assertEquals(null, host.call(channel, "thumbnail", mapOf("path" to "/clips/d.mp4", "out" to out.path)))
    assertFalse(out.exists())
  }

  @Test
  fun transcodeReportsProgressAndListenerErrorOnce() {
    val progress = mutableListOf<Any?>()
    host.listen("rent_agent/video_transcode_progress") { progress += it }
    // Uses send rather than call, so the same Reply can be checked later for a second answer.
    val reply = host.send(channel, "transcodeAvc", transcodeArgs())
    assertEquals("transcode_failed", (host.await(reply) as Failure).code)
    // Fifty more idles move the looper clock about 0.5 s (10 ms each), giving a late answer time
    // to arrive; only one answer may.
    repeat(50) { host.idle() }
    assertEquals(1, reply.answers.size)
    assertEquals(0, progress.first())
    // The failure cleared busy: the next export is taken and fails on its own.
    assertEquals("transcode_failed", (host.call(channel, "transcodeAvc", transcodeArgs()) as Failure).code)
  }

  @Test
  fun busyUntilCancelled() {
    // The first export is left running, so a second one sent meanwhile is refused with busy.
    val export = host.send(channel, "transcodeAvc", transcodeArgs())
    assertEquals("busy", (host.call(channel, "transcodeAvc", transcodeArgs()) as Failure).code)
    assertEquals(true, host.call(channel, "cancel"))
    // After cancel, the pending export answers cancelled and the next export is taken again.
    assertEquals("cancelled", (host.await(export) as Failure).code)
    assertEquals("transcode_failed", (host.call(channel, "transcodeAvc", transcodeArgs()) as Failure).code)
  }

  @Test
  fun blankArgumentsAnswerBadArgs() {
    val calls =
        listOf(
            "thumbnail" to mapOf("path" to "/clips/c.mp4", "out" to ""),
            "transcodeAvc" to transcodeArgs(input = ""),
            "transcodeAvc" to mapOf("input" to "/clips/c.mp4", "output" to " "),
        )
    // Each blank string, including a single space, gives bad_args.
    for ((method, args) in calls) assertEquals("bad_args", (host.call(channel, method, args) as Failure).code)
  }
}
