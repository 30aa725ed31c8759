// Stand-in for the Flutter engine's plugin API, which no registry serves: only what the plugins
// here use. The host (the engine, or the example and tests) makes the binding and attaches plugins.
package io.flutter.embedding.engine.plugins

import android.content.Context
import io.flutter.plugin.common.BinaryMessenger

interface FlutterPlugin {
  fun onAttachedToEngine(binding: FlutterPluginBinding)

  fun onDetachedFromEngine(binding: FlutterPluginBinding)

  class FlutterPluginBinding(val applicationContext: Context, val binaryMessenger: BinaryMessenger)
}
