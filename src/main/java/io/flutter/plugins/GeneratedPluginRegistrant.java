/*
 * Adds four plugins to the engine in a fixed order: ble_service, classic_bluetooth, jl_opus and
 * azure_speech. Each add sits in its own try, so if one plugin's construction or registration
 * throws, the error is logged under that plugin's name and the plugins after it are still added.
 */
package io.flutter.plugins;

import android.util.Log;
import io.flutter.embedding.engine.FlutterEngine;

/**
 * Registers the app's plugins on the engine that FlutterActivity makes, as Flutter's generated
 * registrant does.
 */
public final class GeneratedPluginRegistrant {
  private static final String TAG = "GeneratedPluginRegistrant";

  public static void registerWith(FlutterEngine flutterEngine) {
    try {
      flutterEngine.getPlugins().add(new com.peltelin.ble_service.BleServicePlugin());
    } catch (Exception e) {
      Log.e(TAG, "Error registering plugin ble_service, com.peltelin.ble_service.BleServicePlugin", e);
    }
    try {
      flutterEngine.getPlugins().add(new com.peltelin.classic_bluetooth.ClassicBluetoothPlugin());
    } catch (Exception e) {
      Log.e(TAG, "Error registering plugin classic_bluetooth, com.peltelin.classic_bluetooth.ClassicBluetoothPlugin", e);
    }
    try {
      flutterEngine.getPlugins().add(new com.peltelin.jl_opus.JlOpusPlugin());
    } catch (Exception e) {
      Log.e(TAG, "Error registering plugin jl_opus, com.peltelin.jl_opus.JlOpusPlugin", e);
    }
    try {
      flutterEngine.getPlugins().add(new com.peltelin.azure_speech.AzureSpeechPlugin());
    } catch (Exception e) {
      Log.e(TAG, "Error registering plugin azure_speech, com.peltelin.azure_speech.AzureSpeechPlugin", e);
    }
  }
}
