package app.media

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

// prepare is never given a real path: vosk's native library loads on x86-64 only.
@RunWith(RobolectricTestRunner::class)
class VoskPluginTest {
  private val host = FlutterHost()

  private fun call(method: String, args: Map<String, Any?> = emptyMap()) = host.call("rent_agent/vosk", method, args)

  @Test
  fun prepareNeedsModelPath() {
    assertEquals("bad_args", (call("prepare", mapOf("modelPath" to "")) as Failure).code)
  }

  @Test
  fun withoutModel() {
    assertEquals(false, call("isReady"))
    assertEquals("no_model", (call("start") as Failure).code)
    assertEquals("", call("stop"))
  }
}
