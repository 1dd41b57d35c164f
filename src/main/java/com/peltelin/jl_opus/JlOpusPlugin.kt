/*
 * Bridges a Flutter method channel and event channel to an Opus decoder on Android. Method calls
 * create or release one shared OpusManager, decode a whole file to an output path, or run a stream
 * session in which encoded chunks are written in and decoded bytes come back as events. Decoder
 * callbacks may arrive off the main thread, so events and deferred replies go through helpers that
 * post to the main looper. initOpusDecoder must run before decodeOpusFile or startDecodeStream,
 * which otherwise reply NOT_INITIALIZED. dispose and engine detach stop any active stream and
 * release the decoder.
 */
package com.peltelin.jl_opus

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log

import com.jieli.jl_audio_decode.callback.OnDecodeStreamCallback
import com.jieli.jl_audio_decode.callback.OnStateCallback
import com.jieli.jl_audio_decode.opus.OpusManager
import com.jieli.jl_audio_decode.opus.model.OpusOption

import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result

import java.io.File

class JlOpusPlugin: FlutterPlugin, MethodCallHandler {
  /// The MethodChannel that will the communication between Flutter and native Android
  ///
  /// This local reference serves to register the plugin with the Flutter Engine and unregister it
  /// when the Flutter Engine is detached from the Activity
  private lateinit var channel : MethodChannel
  private lateinit var context: Context

  // 解码回调用于转发事件到Flutter
  private var streamSink: EventChannel.EventSink? = null
  private lateinit var eventChannel: EventChannel

  /**
   * The single decoder used by every call. It is null before initOpusDecoder and after dispose or
   * detach, and each branch that uses it allows for that null.
   */
  private var opusManager: OpusManager? = null

  // 主线程Handler，用于安全地从后台线程发送事件
  private val mainHandler = Handler(Looper.getMainLooper())

  /**
   * The channel names must match the names the Dart side uses to open its channels, or its calls
   * and subscriptions reach no handler.
   */
  companion object {
    private const val CHANNEL_NAME = "com.peltelin.jl_opus"
    private const val EVENT_CHANNEL_NAME = "com.peltelin.jl_opus/events"
    private const val TAG = "JlOpusPlugin"
  }

  /**
   * Both channels use the same binary messenger, and method calls are routed to this object's
   * onMethodCall.
   */
  override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
    context = flutterPluginBinding.applicationContext

    // 注册方法通道
    channel = MethodChannel(flutterPluginBinding.binaryMessenger, CHANNEL_NAME)
    channel.setMethodCallHandler(this)

    // 注册事件通道用于解码回调
    eventChannel = EventChannel(flutterPluginBinding.binaryMessenger, EVENT_CHANNEL_NAME)
    eventChannel.setStreamHandler(object : EventChannel.StreamHandler {
      override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
        // Only the latest subscriber gets events: a new listen replaces the sink, and cancel
        // clears it so sendEventOnMainThread drops events until the next listen.
        streamSink = events
      }

      override fun onCancel(arguments: Any?) {
        streamSink = null
      }
    })
  }

  /**
   * 安全地从任意线程发送事件到Flutter
   * 确保在主线程执行
   */
  private fun sendEventOnMainThread(event: Map<String, Any?>) {
    // Returning early avoids posting work when nobody listens. The posted block reads the sink
    // again because a cancel may clear it before the block runs.
    if (streamSink == null) return
    if (Looper.myLooper() == Looper.getMainLooper()) {
      streamSink?.success(event)
    } else {
      mainHandler.post {
        streamSink?.success(event)
      }
    }
  }

  /**
   * 安全地从任意线程发送结果到Flutter
   */
  private fun sendResultOnMainThread(result: Result, value: Any?) {
    // Flutter replies must be made on the platform main thread, so a reply from a decoder worker
    // thread is posted, while one already on the main thread is sent at once.
    if (Looper.myLooper() == Looper.getMainLooper()) {
      result.success(value)
    } else {
      mainHandler.post {
        result.success(value)
      }
    }
  }

  /**
   * 安全地从任意线程发送错误到Flutter
   */
  private fun sendErrorOnMainThread(result: Result, errorCode: String, errorMessage: String?, errorDetails: Any?) {
    // Same main-thread rule as sendResultOnMainThread, applied to error replies.
    if (Looper.myLooper() == Looper.getMainLooper()) {
      result.error(errorCode, errorMessage, errorDetails)
    } else {
      mainHandler.post {
        result.error(errorCode, errorMessage, errorDetails)
      }
    }
  }

  /**
   * Branches that start decoding reply later from decoder callbacks; all other branches reply
   * before returning.
   */
  override fun onMethodCall(call: MethodCall, result: Result) {
    when (call.method) {

      // 文件解码
      "decodeOpusFile" -> {
        val inPath = call.argument<String>("inPath")
        val outPath = call.argument<String>("outPath")
        // Absent arguments fall back to no header, one channel, 16000 Hz and packet size 40. For
        // example, a call with only inPath and outPath decodes as mono 16 kHz.
        val hasHeader = call.argument<Boolean>("hasHeader") ?: false
        val channel = call.argument<Int>("channel") ?: 1
        val sampleRate = call.argument<Int>("sampleRate") ?: 16000
        val packetSize = call.argument<Int>("packetSize") ?: 40

        if (inPath == null || outPath == null) {
          result.error("INVALID_ARGS", "输入或输出路径不能为空", null)
          return
        }

        // 检查输入文件是否存在
        if (!File(inPath).exists()) {
          result.error("FILE_NOT_FOUND", "输入文件不存在: $inPath", null)
          return
        }

        if (opusManager == null) {
          result.error("NOT_INITIALIZED", "解码器未初始化", null)
          return
        }

        val option = OpusOption()
          .setHasHead(hasHeader)
          .setChannel(channel)
          .setSampleRate(sampleRate)
          .setPacketSize(packetSize)

        Log.d(TAG, "开始解码文件, 参数: ${option}, 输入: $inPath, 输出: $outPath")

        // The reply is deferred to the callback. onComplete answers with the output path and
        // onError with DECODE_ERROR, and each first emits the matching event tagged with type
        // file.
        opusManager?.decodeFile(inPath, outPath, option, object : OnStateCallback {
          override fun onStart() {
            Log.d(TAG, "文件解码开始")
            sendEventOnMainThread(mapOf(
              "event" to "onStart",
              "type" to "file"
            ))
          }

          override fun onComplete(outFilePath: String?) {
            Log.d(TAG, "文件解码完成: $outFilePath")
            sendEventOnMainThread(mapOf(
              "event" to "onComplete",
              "type" to "file",
              "filePath" to outFilePath
            ))
            sendResultOnMainThread(result, outFilePath)
          }

          override fun onError(code: Int, message: String?) {
            Log.e(TAG, "文件解码错误: [$code] $message")
            sendEventOnMainThread(mapOf(
              "event" to "onError",
              "type" to "file",
              "code" to code,
              "message" to message
            ))
            sendErrorOnMainThread(result, "DECODE_ERROR", "解码出错: [$code] $message", null)
          }
        })
      }

      // 开始数据流解码
      "startDecodeStream" -> {
        val hasHeader = call.argument<Boolean>("hasHeader") ?: false
        val channel = call.argument<Int>("channel") ?: 1
        val sampleRate = call.argument<Int>("sampleRate") ?: 16000
        val packetSize = call.argument<Int>("packetSize") ?: 40

        if (opusManager == null) {
          result.error("NOT_INITIALIZED", "解码器未初始化", null)
          return
        }

        // 先停止已有的数据流解码
        opusManager?.takeIf { it.isDecodeStream() }?.stopDecodeStream()

        val option = OpusOption()
          .setHasHead(hasHeader)
          .setChannel(channel)
          .setSampleRate(sampleRate)
          .setPacketSize(packetSize)

        Log.d(TAG, "开始解码数据流, 参数: $option")

        // The method result only confirms the start; decoded audio is delivered through events,
        // not through result.
        opusManager?.startDecodeStream(option, object : OnDecodeStreamCallback {
          // The call is answered once: by onStart, or by onError when the stream fails before it.
          private var answered = false

          override fun onStart() {
            Log.d(TAG, "数据流解码开始")
            sendEventOnMainThread(mapOf(
              "event" to "onStart",
              "type" to "stream"
            ))
            answered = true
            sendResultOnMainThread(result, true)
          }

          override fun onDecodeStream(data: ByteArray?) {
            // 解码后的数据，转发给Flutter层
            if (data != null) {
              sendEventOnMainThread(mapOf(
                "event" to "onDecodeStream",
                "data" to data
              ))
            }
          }

          override fun onComplete(outPath: String?) {
            Log.d(TAG, "数据流解码完成: $outPath")
            // The stream completion event does not carry the path that the callback receives.
            sendEventOnMainThread(mapOf(
              "event" to "onComplete",
              "type" to "stream"
            ))
          }

          override fun onError(code: Int, message: String?) {
            Log.e(TAG, "数据流解码错误: [$code] $message")
            sendEventOnMainThread(mapOf(
              "event" to "onError",
              "type" to "stream",
              "code" to code,
              "message" to message
            ))
            if (!answered) {
              answered = true
              sendErrorOnMainThread(result, "DECODE_STREAM_ERROR", "数据流解码出错: [$code] $message", null)
            }
          }
        })
      }

      // 写入编码音频数据到解码流
      "writeAudioStream" -> {
        val data = call.argument<ByteArray>("data")
        if (data != null) {
          // When no decoder exists, the safe call yields null, which is not true, so that case is
          // also rejected with NOT_DECODING.
          if (opusManager?.isDecodeStream() == true) {
            opusManager?.writeAudioStream(data)
            result.success(true)
          } else {
            result.error("NOT_DECODING", "当前没有处于解码状态", null)
          }
        } else {
          result.error("INVALID_ARGS", "音频数据不能为空", null)
        }
      }

      // 停止数据流解码
      "stopDecodeStream" -> {
        // When nothing is streaming, this answers false instead of an error, so a repeated stop
        // simply returns false.
        if (opusManager?.isDecodeStream() == true) {
          opusManager?.stopDecodeStream()
          result.success(true)
        } else {
          result.success(false)
        }
      }

      // 检查是否正在解码
      "isDecoding" -> {
        // A missing decoder counts as not decoding.
        val isDecoding = opusManager?.isDecodeStream() ?: false
        result.success(isDecoding)
      }

      // 初始化OpusManager
      "initOpusDecoder" -> {
        // writeAudioStream, stopDecodeStream and isDecoding report not decoding until this has
        // run. A decoder from an earlier call is stopped and released before it is replaced.
        opusManager?.takeIf { it.isDecodeStream() }?.stopDecodeStream()
        opusManager?.release()
        opusManager = OpusManager()
        Log.i("TAG", "OpusManager初始化成功")
        result.success(true)
      }

      // 释放资源
      "dispose" -> {
        // An active stream is stopped before release. Clearing the field afterwards makes later
        // decode calls answer NOT_INITIALIZED until initOpusDecoder runs again.
        opusManager?.let {
          if (it.isDecodeStream()) {
            it.stopDecodeStream()
          }
          it.release()
        }
        opusManager = null
        result.success(true)
      }

      else -> {
        result.notImplemented()
      }
    }
  }

  /**
   * Handlers are cleared first so no new calls or subscriptions arrive. The decoder is then
   * stopped and released in the same order as dispose.
   */
  override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
    channel.setMethodCallHandler(null)
    eventChannel.setStreamHandler(null)
    opusManager?.let {
      if (it.isDecodeStream()) {
        it.stopDecodeStream()
      }
      it.release()
    }
    opusManager = null
  }
}
