/*
 * Offline speech recognition with Vosk over a Flutter channel. "prepare" loads a Model on a single
 * background thread. "start" builds a 16 kHz Recognizer and SpeechService on that model and
 * streams recognition events. "stop" ends the session, and "isReady" reports whether a model is
 * loaded. start needs a successful prepare first. The model, modelPath and the current
 * SpeechService are shared between the main thread and the executor. Events reach Dart as maps
 * holding a type and the text taken from Vosk's JSON, posted on the main looper.
 */
package app.media

import android.os.Handler
import android.os.Looper

import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler

import java.util.concurrent.Executors

import org.json.JSONObject
import org.vosk.Model
import org.vosk.Recognizer
import org.vosk.android.RecognitionListener
import org.vosk.android.SpeechService

/**
 * Vosk 离线语音识别本地集成（MethodChannel + EventChannel）。
 */
class VoskPlugin : FlutterPlugin, MethodCallHandler, EventChannel.StreamHandler {
  private var channel: MethodChannel? = null
  private var eventChannel: EventChannel? = null
  /**
   * Set while Dart listens; events sent while it is null are dropped.
   */
  private var eventSink: EventChannel.EventSink? = null

  private val handler = Handler(Looper.getMainLooper())
  /**
   * A single thread runs model loads and stops one at a time, in the order they were submitted.
   */
  private val executor = Executors.newSingleThreadExecutor()

  private var model: Model? = null
  private var speechService: SpeechService? = null
  /**
   * The path of the loaded model, so that a repeated prepare with the same path skips reloading.
   */
  private var modelPath: String? = null

  override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
    channel = MethodChannel(binding.binaryMessenger, "rent_agent/vosk")
    channel?.setMethodCallHandler(this)
    eventChannel = EventChannel(binding.binaryMessenger, "rent_agent/vosk_events")
    eventChannel?.setStreamHandler(this)
  }

  override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
    releaseSpeechService()
    channel?.setMethodCallHandler(null)
    channel = null
    eventChannel?.setStreamHandler(null)
    eventChannel = null
    // The model is closed only after the speech session has been released.
    try { model?.close() } catch (_: Exception) {}
    model = null
    // shutdown lets tasks already queued finish but rejects new ones.
    executor.shutdown()
  }

  override fun onListen(arguments: Any?, events: EventChannel.EventSink) {
    eventSink = events
  }

  override fun onCancel(arguments: Any?) {
    eventSink = null
  }

  override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
    when (call.method) {
      "prepare" -> {
        val path = call.argument<String>("modelPath")
        if (path.isNullOrBlank()) {
          result.error("bad_args", "modelPath required", null)
          return
        }
        // Loading runs off the main thread; the result is answered later through the handler.
        executor.execute { loadModel(path, result) }
      }
      "start" -> {
        val m = model
        if (m == null) {
          result.error("no_model", "请先 prepare 模型", null)
          return
        }
        try {
          // Any earlier session is stopped and shut down first, so only one SpeechService listens
          // at a time.
          releaseSpeechService()
          // The recognizer and the service are given the same 16000 Hz sample rate.
          val rec = Recognizer(m, 16000.0f)
          val svc = SpeechService(rec, 16000.0f)
          svc.startListening(object : RecognitionListener {
            override fun onPartialResult(hypothesis: String?) {
              sendEvent("partial", extractText(hypothesis))
            }

            override fun onResult(hypothesis: String?) {
              sendEvent("result", extractText(hypothesis))
            }

            override fun onFinalResult(hypothesis: String?) {
              sendEvent("final", extractText(hypothesis))
            }

            override fun onError(exception: java.lang.Exception?) {
              sendEvent("error", exception?.message ?: "vosk error")
            }

            override fun onTimeout() {
              sendEvent("timeout", "")
            }
          })
          speechService = svc
          // Success only means listening began; recognized text arrives later as events.
          result.success(true)
        } catch (e: Exception) {
          result.error("start_failed", e.message, null)
        }
      }
      "stop" -> {
        // The session is taken here, so a start that follows at once keeps its new one.
        val svc = speechService
        speechService = null
        // stop and shutdown run on the executor, behind any queued model load.
        executor.execute { stopSpeechService(svc, result) }
      }
      "isReady" -> result.success(model != null)
      else -> result.notImplemented()
    }
  }

  private fun loadModel(path: String, result: MethodChannel.Result) {
    try {
      // Reloads only when no model is loaded or the path differs; the old model is closed before
      // the new one is opened.
      if (model == null || modelPath != path) {
        try { model?.close() } catch (_: Exception) {}
        model = Model(path)
        modelPath = path
      }
      handler.post { result.success(true) }
    } catch (e: Exception) {
      handler.post { result.error("prepare_failed", e.message, null) }
    }
  }

  private fun stopSpeechService(svc: SpeechService?, result: MethodChannel.Result) {
    try {
      svc?.stop()
    } catch (_: Exception) {}
    try {
      svc?.shutdown()
    } catch (_: Exception) {}
    // Replies with an empty string even when there was no session to stop.
    handler.post { result.success("") }
  }

  private fun releaseSpeechService() {
    try { speechService?.stop() } catch (_: Exception) {}
    try { speechService?.shutdown() } catch (_: Exception) {}
    speechService = null
  }

  private fun sendEvent(type: String, text: String) {
    handler.post {
      eventSink?.success(mapOf("type" to type, "text" to text))
    }
  }

  /**
   * For example, {"text":"hello world "} gives "hello world" and {"partial":"hel"} gives "hel".
   * JSON with neither key gives "", and a string that is not JSON is returned trimmed.
   */
  private fun extractText(hypothesis: String?): String {
    if (hypothesis.isNullOrBlank()) return ""
    try {
      val json = JSONObject(hypothesis)
      return when {
        json.has("text") -> json.optString("text", "")
        json.has("partial") -> json.optString("partial", "")
        else -> ""
      }.trim()
    } catch (_: Exception) {
      return hypothesis.trim()
    }
  }
}
