// Stand-in for Flutter's engine and its DartExecutor, which no registry serves: it holds the
// messenger that the channels of both sides share. No Dart runs.
package io.flutter.embedding.engine

import io.flutter.plugin.common.BinaryMessenger

class FlutterEngine {
    val dartExecutor = DartExecutor()
}

class DartExecutor {
    val binaryMessenger = BinaryMessenger()
}
