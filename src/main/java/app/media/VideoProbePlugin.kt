/*
 * Answers the "probe" call by opening the given file with MediaExtractor and returning a map of
 * the first video track's MIME, width and height and the first audio track's MIME. It also returns
 * whether that video is H.264 (AVC) or HEVC. skipReencode is true only when the video is AVC and
 * the path ends in .mp4 or .m4v, in any letter case. The container is judged from the path string
 * alone, not from the file's contents.
 */
package app.media

import android.media.MediaExtractor
import android.media.MediaFormat

import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler

/** Android 本地视频探针：解析容器/轨道信息，判断是否可跳过重编码。 */
class VideoProbePlugin : FlutterPlugin, MethodCallHandler {
  /**
   * Set in onAttachedToEngine and cleared in onDetachedFromEngine, so it is null while detached.
   */
  private var channel: MethodChannel? = null

  override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
    channel = MethodChannel(binding.binaryMessenger, "rent_agent/video_probe")
    channel?.setMethodCallHandler(this)
  }

  override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
    channel?.setMethodCallHandler(null)
    channel = null
  }

  override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
    when (call.method) {
      "probe" -> {
        val path = call.argument<String>("path")
        // A null, empty or whitespace-only path is rejected before any extractor is created.
        if (path.isNullOrBlank()) {
          result.error("bad_args", "path required", null)
          return
        }
        // Any exception from opening or reading the file becomes a "probe_failed" error carrying
        // the exception's message.
        try {
          result.success(probeFile(path))
        } catch (e: Exception) {
          result.error("probe_failed", e.message, null)
        }
      }
      else -> result.notImplemented()
    }
  }

  private fun probeFile(path: String): Map<String, Any?> {
    val extractor = MediaExtractor()
    try {
      extractor.setDataSource(path)
      var videoMime = ""
      var audioMime = ""
      var width = 0
      var height = 0
      for (i in 0 until extractor.trackCount) {
        val format = extractor.getTrackFormat(i)
        // Tracks whose format has no MIME string are skipped.
        val mime = format.getString(MediaFormat.KEY_MIME) ?: continue
        when {
          // The isEmpty guards keep only the first video and first audio track; for two video
          // tracks, the second one's MIME and size are ignored.
          mime.startsWith("video/") && videoMime.isEmpty() -> {
            videoMime = mime
            width = readInt(format, MediaFormat.KEY_WIDTH)
            height = readInt(format, MediaFormat.KEY_HEIGHT)
          }
          mime.startsWith("audio/") && audioMime.isEmpty() ->
            audioMime = mime
        }
      }
      // When no video track exists, videoMime stays empty, so both flags are false and
      // skipReencode is false.
      val isAvc = videoMime == MediaFormat.MIMETYPE_VIDEO_AVC
      val isHevc = videoMime == MediaFormat.MIMETYPE_VIDEO_HEVC
      // For example, "/sdcard/CLIP.MP4" becomes "/sdcard/clip.mp4" and matches.
      val isMp4 = path.lowercase().endsWith(".mp4") || path.lowercase().endsWith(".m4v")
      return mapOf(
        "videoMime" to videoMime,
        "audioMime" to audioMime,
        "width" to width,
        "height" to height,
        "isAvc" to isAvc,
        "isHevc" to isHevc,
        "skipReencode" to (isAvc && isMp4),
      )
    } finally {
      // Errors from release are swallowed so they replace neither the returned map nor an
      // exception already in flight.
      try {
        extractor.release()
      } catch (_: Exception) {
      }
    }
  }

  /**
   * A missing key or a failing getInteger both give 0, so a width or height of 0 means the size is
   * unknown.
   */
  private fun readInt(format: MediaFormat, key: String): Int {
    return try {
      if (format.containsKey(key)) format.getInteger(key) else 0
    } catch (_: Exception) {
      0
    }
  }
}
