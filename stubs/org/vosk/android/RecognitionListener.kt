// Replacement for vosk-android's listener, which no registry serves; written from VoskPlugin's calls.
package org.vosk.android

interface RecognitionListener {
  fun onPartialResult(hypothesis: String?)

  fun onResult(hypothesis: String?)

  fun onFinalResult(hypothesis: String?)

  fun onError(exception: Exception?)

  fun onTimeout()
}
