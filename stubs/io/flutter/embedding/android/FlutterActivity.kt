// Stand-in for the Flutter engine's FlutterActivity (the engine can't be had here): a plain
// Activity, which is all the app's Kotlin side uses of it.
package io.flutter.embedding.android

import android.app.Activity

open class FlutterActivity : Activity()
