package app.media

import android.graphics.Bitmap
import android.media.MediaFormat
import java.io.File
import org.jcodec.api.FrameGrab
import org.jcodec.common.io.NIOUtils
import org.jcodec.common.model.ColorSpace
import org.jcodec.common.model.Picture
import org.jcodec.containers.mp4.demuxer.AbstractMP4DemuxerTrack
import org.jcodec.containers.mp4.demuxer.MP4Demuxer
import org.jcodec.scale.ColorUtil
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.util.DataSource

/**
 * The engine's part, inside Robolectric: attaches the three plugins, prints the events of their
 * event channels and sends the calls of -Dcalls ('CHANNEL METHOD key=value ...', split by ';').
 * It also stands in for the device's media stack: before a call that names a file, it registers
 * the tracks and the 0.5 s frame that jcodec reads from that file in Robolectric's shadows.
 * Run: mvn -q test -Dtest=FlutterHostExample -Dcalls='rent_agent/video_probe probe path=clip.mp4'
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class FlutterHostExample {
  private val registered = HashSet<String>()

  @Test
  fun run() {
    val host = FlutterHost()
    for (channel in listOf("rent_agent/video_transcode_progress", "rent_agent/vosk_events")) {
      host.listen(channel) { println("event $channel: $it") }
    }
    for (call in System.getProperty("calls", "").split(';').filter { it.isNotBlank() }) {
      val words = call.trim().split(Regex("\\s+"))
      val args =
          words.drop(2).associate {
            val value = it.substringAfter('=')
            it.substringBefore('=') to (value.toIntOrNull() ?: value)
          }
      listOf("path", "input").forEach { key -> (args[key] as? String)?.let(::registerMedia) }
      val answer = host.call(words[0], words.getOrElse(1) { "" }, args)
      val text = if (answer is Failure) "error ${answer.code}: ${answer.message}" else answer
      println("${call.trim()} -> $text")
    }
    host.detach()
  }

  private fun registerMedia(path: String) {
    val file = File(path)
    if (!file.isFile || !registered.add(path)) return
    val source = DataSource.toDataSource(path)
    try {
      NIOUtils.readableChannel(file).use { channel ->
        val demuxer = MP4Demuxer.createMP4Demuxer(channel)
        demuxer.videoTracks.forEach { addTrack(source, it as AbstractMP4DemuxerTrack, "video/") }
        demuxer.audioTracks.forEach { addTrack(source, it as AbstractMP4DemuxerTrack, "audio/") }
      }
      ShadowMediaMetadataRetriever.addFrame(
          source, 500_000, toBitmap(FrameGrab.getFrameAtSec(file, 0.5)))
    } catch (e: Exception) {
      println("media: $path: $e")
    }
  }

  /** The MIME type from the track's fourcc (jcodec knows no codec for hvc1), the size from tkhd. */
  private fun addTrack(source: DataSource, track: AbstractMP4DemuxerTrack, kind: String) {
    val format = MediaFormat()
    format.setString(
        MediaFormat.KEY_MIME,
        when (track.fourcc) {
          "avc1", "avc3" -> MediaFormat.MIMETYPE_VIDEO_AVC
          "hvc1", "hev1" -> MediaFormat.MIMETYPE_VIDEO_HEVC
          "mp4a" -> MediaFormat.MIMETYPE_AUDIO_AAC
          else -> kind + track.fourcc
        },
    )
    if (kind == "video/") {
      format.setInteger(MediaFormat.KEY_WIDTH, track.box.trackHeader.width.toInt())
      format.setInteger(MediaFormat.KEY_HEIGHT, track.box.trackHeader.height.toInt())
    }
    ShadowMediaExtractor.addTrack(source, format, ByteArray(0))
  }

  private fun toBitmap(picture: Picture): Bitmap {
    val rgb = Picture.create(picture.width, picture.height, ColorSpace.RGB)
    ColorUtil.getTransform(picture.color, ColorSpace.RGB).transform(picture, rgb)
    val w = picture.croppedWidth
    val data = rgb.getPlaneData(0)
    val pixels =
        IntArray(w * picture.croppedHeight) {
          val at = ((it / w) * rgb.width + it % w) * 3
          (0xff shl 24) or ((data[at] + 128) shl 16) or ((data[at + 1] + 128) shl 8) or
              (data[at + 2] + 128)
        }
    return Bitmap.createBitmap(pixels, w, picture.croppedHeight, Bitmap.Config.ARGB_8888)
  }
}
