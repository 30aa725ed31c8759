/*
 * Checks the video probe channel inside Robolectric. Each test registers tracks for a path with
 * ShadowMediaExtractor, calls probe through FlutterHost with that path, and compares the answered
 * map or the Failure code. Every value the tests expect, such as width, height and MIME, is one
 * that addTrack put into the shadow.
 */
package app.media

import android.media.MediaFormat
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.util.DataSource

@RunWith(RobolectricTestRunner::class)
class VideoProbePluginTest {
  private val host = FlutterHost()

  /**
   * A null mime or a size that is not positive leaves that key out of the format, so a test can
   * model a track with no MIME or no size.
   */
  private fun addTrack(path: String, mime: String?, width: Int = 0, height: Int = 0) {
    val format = MediaFormat()
    mime?.let { format.setString(MediaFormat.KEY_MIME, it) }
    if (width > 0) format.setInteger(MediaFormat.KEY_WIDTH, width)
    if (height > 0) format.setInteger(MediaFormat.KEY_HEIGHT, height)
    ShadowMediaExtractor.addTrack(DataSource.toDataSource(path), format, ByteArray(0))
  }

  private fun probe(path: String) = host.call("rent_agent/video_probe", "probe", mapOf("path" to path))

  @Test
  fun probesAvcInUpperCaseMp4() {
    // The upper-case .MP4 suffix is part of the case: the full map is still expected.
    addTrack("/clips/a.MP4", MediaFormat.MIMETYPE_VIDEO_AVC, 1920, 1080)
    addTrack("/clips/a.MP4", MediaFormat.MIMETYPE_AUDIO_AAC)
    val expected =
        mapOf(
            "videoMime" to "video/avc",
            "audioMime" to "audio/mp4a-latm",
            "width" to 1920,
            "height" to 1080,
            "isAvc" to true,
            "isHevc" to false,
            "skipReencode" to true,
        )
    assertEquals(expected, probe("/clips/a.MP4"))
  }

  @Test
  fun hevcNeverSkipsAndTracksWithoutMimeAreSkipped() {
    // The first track has no MIME, so the expected answer takes its fields from the second, HEVC
    // track: 1280, not 640.
    addTrack("/clips/b.mp4", null, 640, 360)
    addTrack("/clips/b.mp4", MediaFormat.MIMETYPE_VIDEO_HEVC, 1280, 720)
    val map = probe("/clips/b.mp4") as Map<*, *>
    val fields = listOf(map["videoMime"], map["width"], map["isHevc"], map["skipReencode"])
    assertEquals(listOf("video/hevc", 1280, true, false), fields)
  }

  @Test
  fun errors() {
    // A blank path gives bad_args, and a method the channel does not know answers not implemented.
    assertEquals("bad_args", (probe(" ") as Failure).code)
    assertEquals("not implemented", host.call("rent_agent/video_probe", "probeAll"))
  }
}
