package com.peltelin.ble_service

import android.util.Log
import com.jieli.jl_audio_decode.callback.OnEncodeStreamCallback
import kotlin.jvm.internal.Ref

/**
 * OPUS编码流回调监听器
 * 处理编码数据的流式回调，包括启动、数据接收、完成和错误处理
 * 
 * @property streamStartedSuccessfully 用于标记流是否成功启动的引用
 */
//编码数据流监听
class OpusEncodeStreamListener(
    private val streamStartedSuccessfully: Ref.BooleanRef
) :OnEncodeStreamCallback {
    
    /**
     * 编码数据回调
     * 当接收到编码后的数据时调用
     * 
     * @param data 编码后的数据，如果为null表示数据异常
     */
    override fun onEncodeStream(data: ByteArray?) {
        data?.let {//数据不为空时
            // Skips the file write when recordfile1 is null, but the data is still queued for
            // sending.
            BleService.recordfile1?.saveAudioDataToWav(data)
             // 将编码后的数据添加到发送队列
            BleService.addAudioDataToSendQueue(data)
        } ?: run {//数据为空时
            Log.w(TAG, "编码回调收到空数据")
        }
    }

    /**
     * 流编码启动回调
     * 当数据流编码开始时调用，标记流已成功启动
     */
    override fun onStart() {
        // Set through the shared Ref, so the caller can check afterwards whether the stream really
        // started.
        streamStartedSuccessfully.element = true
        Log.i(TAG, "Opus数据流编码已开始")
    }

    /**
     * 数据流编码完成回调
     * 当数据流编码完成时调用
     * 
     * @param outPath 输出文件路径
     */
    override fun onComplete(outPath: String?) {
        Log.i(TAG, "Opus数据流编码完成: $outPath")
    }

    /**
     * 数据流编码错误回调
     * 当编码过程中发生错误时调用
     * 
     * @param code 错误代码
     * @param message 错误信息
     */
    override fun onError(code: Int, message: String?) {
        Log.e(TAG, "Opus数据流编码错误: [$code] $message")
    }

    companion object {
        private const val TAG = "BleService"
    }
}
