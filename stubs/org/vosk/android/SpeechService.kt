// Replacement for vosk-android's SpeechService, which no registry serves; written from VoskPlugin's
// calls. On its own thread it reads 16-bit mono PCM from the microphone and feeds the Recognizer.
package org.vosk.android

import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import java.io.IOException
import org.vosk.Recognizer

class SpeechService(private val recognizer: Recognizer, sampleRate: Float) {
  // A read of 0.2 s of 16-bit samples.
  private val bufferSize = Math.round(sampleRate * 0.2f) * 2
  private val recorder =
      AudioRecord(
          MediaRecorder.AudioSource.VOICE_RECOGNITION,
          sampleRate.toInt(),
          AudioFormat.CHANNEL_IN_MONO,
          AudioFormat.ENCODING_PCM_16BIT,
          bufferSize,
      )
  @Volatile private var listening = false
  private var thread: Thread? = null

  init {
    if (recorder.state == AudioRecord.STATE_UNINITIALIZED) {
      recorder.release()
      throw IOException("microphone not available")
    }
  }

  fun startListening(listener: RecognitionListener): Boolean {
    if (thread != null) return false
    listening = true
    thread = Thread { read(listener) }.also { it.start() }
    return true
  }

  /** Ends the reading; the thread then reports the final result. */
  fun stop(): Boolean {
    val t = thread ?: return false
    listening = false
    t.join()
    thread = null
    return true
  }

  fun shutdown() {
    stop()
    recorder.release()
  }

  private fun read(listener: RecognitionListener) {
    val buffer = ByteArray(bufferSize)
    try {
      recorder.startRecording()
      while (listening) {
        val n = recorder.read(buffer, 0, buffer.size)
        if (n < 0) throw IOException("microphone read failed: $n")
        if (recognizer.acceptWaveForm(buffer, n)) listener.onResult(recognizer.result)
        else listener.onPartialResult(recognizer.partialResult)
      }
      recorder.stop()
      listener.onFinalResult(recognizer.finalResult)
    } catch (e: Exception) {
      listening = false
      listener.onError(e)
    }
  }
}
