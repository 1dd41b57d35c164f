/*
 * Hosts the Flutter app, using FlutterActivity's default behaviour unchanged.
 */
package com.peltelin.echomeet

import io.flutter.embedding.android.FlutterActivity

class MainActivity: FlutterActivity() {
}
