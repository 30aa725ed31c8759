package app.media

import android.os.Looper
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodChannel
import java.time.Duration
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Does a Flutter engine's part: attaches the three plugins to one binding and sends them calls. */
class FlutterHost {
  private val messenger = BinaryMessenger()
  private val binding =
      FlutterPlugin.FlutterPluginBinding(RuntimeEnvironment.getApplication(), messenger)
  private val plugins = listOf<FlutterPlugin>(VideoProbePlugin(), VideoTranscodePlugin(), VoskPlugin())

  init {
    plugins.forEach { it.onAttachedToEngine(binding) }
  }

  fun detach() = plugins.forEach { it.onDetachedFromEngine(binding) }

  fun listen(channel: String, onEvent: (Any?) -> Unit) = messenger.listen(channel, null, onEvent)

  /** Delivers the call and returns at once; its answers gather in the Reply. */
  fun send(channel: String, method: String, args: Map<String, Any?> = emptyMap()) =
      Reply().also { messenger.invokeMethod(channel, method, args, it) }

  fun call(channel: String, method: String, args: Map<String, Any?> = emptyMap()) =
      await(send(channel, method, args))

  /** Runs the main looper, moving the clock on, until the reply's first answer or 60 s pass. */
  fun await(reply: Reply): Any? {
    val deadline = System.currentTimeMillis() + 60_000
    while (reply.answers.isEmpty() && System.currentTimeMillis() < deadline) idle()
    return if (reply.answers.isEmpty()) "no answer" else reply.answers[0]
  }

  fun idle() {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
    Thread.sleep(5)
  }
}

data class Failure(val code: String, val message: String?)

class Reply : MethodChannel.Result {
  /** Each answer: the success value, a Failure, or "not implemented". */
  val answers = mutableListOf<Any?>()

  override fun success(result: Any?) {
    answers += result
  }

  override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
    answers += Failure(errorCode, errorMessage)
  }

  override fun notImplemented() {
    answers += "not implemented"
  }
}
