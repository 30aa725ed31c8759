/*
 * Serves two video jobs over a Flutter channel. "thumbnail" grabs one frame, shrinks it so its
 * longest side is at most 720 px and writes it as a JPEG. "transcodeAvc" exports the input through
 * a Media3 Transformer to H.264 video with AAC audio, scaled to a height clamped to 360..1280.
 * Only one export runs at a time. The running flag, the current transformer and the
 * answerCancelled closure are shared by startTranscode, its listener, the 400 ms progress poll and
 * cancelTranscode. All replies and progress events are posted to the main looper.
 */
package app.media

import android.content.Context
import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Handler
import android.os.Looper

import androidx.media3.common.Effect
import androidx.media3.common.MediaItem
import androidx.media3.common.MimeTypes
import androidx.media3.common.audio.AudioProcessor
import androidx.media3.effect.Presentation
import androidx.media3.transformer.Composition
import androidx.media3.transformer.EditedMediaItem
import androidx.media3.transformer.Effects
import androidx.media3.transformer.ExportException
import androidx.media3.transformer.ExportResult
import androidx.media3.transformer.ProgressHolder
import androidx.media3.transformer.Transformer

import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler

import java.io.File
import java.io.FileOutputStream
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Media3 视频转码 + 截帧。
 * - transcodeAvc：转 H.264 MP4（按 maxHeight 缩放，高度限制在 360..1280）。
 * - 进度：通过 EventChannel 推送。
 * - cancel：取消当前转码任务。
 */
class VideoTranscodePlugin : FlutterPlugin, MethodCallHandler, EventChannel.StreamHandler {
  private var channel: MethodChannel? = null
  private var progressChannel: EventChannel? = null
  /**
   * Set while the Dart side listens to the progress stream; while it is null, progress values are
   * dropped.
   */
  private var progressSink: EventChannel.EventSink? = null
  private var context: Context? = null

  /**
   * Bound to the main looper; method replies, progress events and the poll all run here.
   */
  private val handler = Handler(Looper.getMainLooper())
  /**
   * True from the compareAndSet in startTranscode until a finish helper or cancelTranscode resets
   * it; the poll also stops when it turns false.
   */
  private val running = AtomicBoolean(false)
  /**
   * The export in progress; the poll reads it and ends once it is null.
   */
  private var transformer: Transformer? = null
  // Answers the running transcodeAvc call with "cancelled"; cancelTranscode calls it.
  private var answerCancelled: (() -> Unit)? = null

  override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
    context = binding.applicationContext
    channel = MethodChannel(binding.binaryMessenger, "rent_agent/video_transcode")
    channel?.setMethodCallHandler(this)
    progressChannel = EventChannel(binding.binaryMessenger, "rent_agent/video_transcode_progress")
    progressChannel?.setStreamHandler(this)
  }

  override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
    // Detaching cancels any active export, answers its call and clears the busy flag before the
    // channels go away.
    cancelTranscode()
    channel?.setMethodCallHandler(null)
    channel = null
    progressChannel?.setStreamHandler(null)
    progressChannel = null
    progressSink = null
    context = null
  }

  override fun onListen(arguments: Any?, events: EventChannel.EventSink) {
    progressSink = events
  }

  override fun onCancel(arguments: Any?) {
    progressSink = null
  }

  override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
    when (call.method) {
      "thumbnail" -> {
        val path = call.argument<String>("path")
        val out = call.argument<String>("out")
        if (path.isNullOrBlank() || out.isNullOrBlank()) {
          result.error("bad_args", "path/out required", null)
          return
        }
        try {
          result.success(extractThumbnail(path, out))
        } catch (e: Exception) {
          result.error("thumb_failed", e.message, null)
        }
      }
      "transcodeAvc" -> {
        val input = call.argument<String>("input")
        val output = call.argument<String>("output")
        // When the caller sends no maxHeight, 720 is used.
        val maxHeight = call.argument<Int>("maxHeight") ?: 720
        if (input.isNullOrBlank() || output.isNullOrBlank()) {
          result.error("bad_args", "input/output required", null)
          return
        }
        // No reply is sent here; startTranscode owns the result and answers it either at once or
        // later.
        startTranscode(input, output, maxHeight, result)
      }
      "cancel" -> {
        // Replies true even when no export is running.
        cancelTranscode()
        result.success(true)
      }
      else -> result.notImplemented()
    }
  }

  private fun extractThumbnail(path: String, outPath: String): String? {
    val retriever = MediaMetadataRetriever()
    try {
      retriever.setDataSource(path)
      // First tries the sync frame nearest 500 000 µs (0.5 s); if that gives null, falls back to
      // the retriever's default frame.
      var bitmap = retriever.getFrameAtTime(500_000, MediaMetadataRetriever.OPTION_CLOSEST_SYNC)
      if (bitmap == null) bitmap = retriever.getFrameAtTime()
      // When no frame can be decoded, the call succeeds with null instead of an error.
      if (bitmap == null) return null
      val scaled = scaleBitmap(bitmap, 720)
      val outFile = File(outPath)
      outFile.parentFile?.mkdirs()
      FileOutputStream(outFile).use { fos ->
        scaled.compress(Bitmap.CompressFormat.JPEG, 80, fos)
      }
      // scaleBitmap returns the same object when no scaling is needed, so the copy is recycled
      // only when it is distinct, which avoids recycling one bitmap twice.
      if (scaled != bitmap) scaled.recycle()
      bitmap.recycle()
      return outPath
    } finally {
      try {
        retriever.release()
      } catch (_: Exception) {
      }
    }
  }

  /**
   * Keeps aspect ratio. For example, 1920x1080 with maxSide 720 gives ratio 0.375 and 720x405.
   * coerceAtLeast(1) keeps a very thin side from reaching 0: 4000x2 gives 720x1.
   */
  private fun scaleBitmap(bmp: Bitmap, maxSide: Int): Bitmap {
    val w = bmp.width
    val h = bmp.height
    val longest = maxOf(w, h)
    if (longest <= maxSide) return bmp
    val ratio = maxSide.toFloat() / longest
    val nw = (w * ratio).toInt().coerceAtLeast(1)
    val nh = (h * ratio).toInt().coerceAtLeast(1)
    return Bitmap.createScaledBitmap(bmp, nw, nh, true)
  }

  private fun startTranscode(
      input: String,
      output: String,
      maxHeight: Int,
      result: MethodChannel.Result,
  ) {
    // Context is null before attach and after detach.
    val ctx = context
    if (ctx == null) {
      result.error("no_context", "plugin not attached", null)
      return
    }
    // compareAndSet claims the single slot atomically; a second call gets "busy" and leaves the
    // running export untouched.
    if (!running.compareAndSet(false, true)) {
      result.error("busy", "已有转码任务在进行", null)
      return
    }

    try {
      val outFile = File(output)
      outFile.parentFile?.mkdirs()
      // An existing output file is deleted first so the export writes a fresh one.
      if (outFile.exists()) outFile.delete()

      val mediaItem = MediaItem.fromUri(Uri.fromFile(File(input)))
      // Presentation.createForHeight scales to this height and keeps the aspect ratio. For
      // example, a maxHeight of 2000 becomes 1280 and 240 becomes 360.
      val videoEffect = Presentation.createForHeight(maxHeight.coerceIn(360, 1280))
      // The audio processor list is empty, so audio is only re-encoded to AAC and not otherwise
      // changed.
      val effects = Effects(listOf<AudioProcessor>(), listOf<Effect>(videoEffect))
      val editedItem = EditedMediaItem.Builder(mediaItem).setEffects(effects).build()

      // A MethodChannel.Result may be answered only once, so the first of completion, error or
      // cancel to flip this flag replies and any later callback returns early.
      val finished = AtomicBoolean(false)
      // The closure captures this run's finished flag and result, so a later cancel answers this
      // call and no other.
      answerCancelled = { finishWithError(finished, result, "cancelled", "transcode cancelled") }
      val listener =
          object : Transformer.Listener {
            override fun onCompleted(composition: Composition, exportResult: ExportResult) {
              // Progress 100 is queued on the handler before the path reply, so listeners see it
              // before the call returns.
              reportProgress(100)
              finishWithPath(finished, result, output)
            }

            override fun onError(
                composition: Composition,
                exportResult: ExportResult,
                exportException: ExportException,
            ) {
              finishWithError(finished, result, "transcode_failed", exportException.message)
            }
          }

      // A new Transformer is built for each run with H.264 and AAC targets and this run's listener
      // attached.
      val tf =
          Transformer.Builder(ctx)
              .setVideoMimeType(MimeTypes.VIDEO_H264)
              .setAudioMimeType(MimeTypes.AUDIO_AAC)
              .addListener(listener)
              .build()
      transformer = tf

      val progressHolder = ProgressHolder()
      // 转码进行中每 400ms 轮询一次进度
      val poll =
          object : Runnable {
            override fun run() {
              // The poll stops itself once the transformer is cleared or running is false; no
              // callback removal is needed.
              val t = transformer ?: return
              if (!running.get()) return
              try {
                // Only the available state is reported; other states skip this tick but keep
                // polling.
                if (t.getProgress(progressHolder) == Transformer.PROGRESS_STATE_AVAILABLE) {
                  reportProgress(progressHolder.progress)
                }
              } catch (_: Exception) {
              }
              if (running.get()) handler.postDelayed(this, 400)
            }
          }
      handler.post(poll)
      // Sends 0 so the Dart side gets an initial value before the first poll result.
      reportProgress(0)

      // start returns at once; the method call is answered later from the listener or by cancel,
      // not from here.
      tf.start(editedItem, output)
    } catch (e: Exception) {
      // Resets the shared state so later calls do not get "busy", then replies directly.
      running.set(false)
      transformer = null
      answerCancelled = null
      result.error("transcode_failed", e.message, null)
    }
  }

  /**
   * Works when nothing is running: with no transformer and no closure, only the running flag is
   * reset.
   */
  private fun cancelTranscode() {
    try {
      transformer?.cancel()
    } catch (_: Exception) {
    }
    transformer = null
    running.set(false)
    // Goes through finishWithError, whose finished check makes this a no-op if the export already
    // completed or failed.
    answerCancelled?.invoke()
    answerCancelled = null
  }

  private fun finishWithError(
      finished: AtomicBoolean,
      result: MethodChannel.Result,
      code: String,
      message: String?,
  ) {
    // Both finish helpers clear running and transformer, which also ends the poll at its next
    // tick.
    if (!finished.compareAndSet(false, true)) return
    running.set(false)
    transformer = null
    // The reply is posted to the main thread rather than sent from the listener's thread.
    handler.post { result.error(code, message, null) }
  }

  private fun finishWithPath(
      finished: AtomicBoolean,
      result: MethodChannel.Result,
      path: String,
  ) {
    if (!finished.compareAndSet(false, true)) return
    running.set(false)
    transformer = null
    handler.post { result.success(path) }
  }

  /**
   * The value is clamped, so 105 is sent as 100 and -3 as 0.
   */
  private fun reportProgress(progress: Int) {
    handler.post {
      progressSink?.success(progress.coerceIn(0, 100))
    }
  }
}
