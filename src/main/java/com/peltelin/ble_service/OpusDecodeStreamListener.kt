/*
 * Splits decoded Opus PCM by the channel count in BleService.option and forwards it to BleService:
 * mono buffers pass straight through, and stereo buffers are split into separate left and right
 * arrays. onStart sets the shared BooleanRef so the holder can tell that decoding began, while
 * completion and errors are only logged. BleService.option must be set before data arrives,
 * because both channel checks dereference it with !!.
 */
package com.peltelin.ble_service

import android.util.Log
import com.jieli.jl_audio_decode.callback.OnDecodeStreamCallback
import kotlin.jvm.internal.Ref

/**
 * OPUS解码数据流回调监听器
 * 处理OPUS编码数据流的实时解码
 * 
 * @property streamStartedSuccessfully 用于标记流是否成功启动的引用
 */
class OpusDecodeStreamListener(
    private val streamStartedSuccessfully: Ref.BooleanRef,
) : OnDecodeStreamCallback {
    
    /**
     * 数据流解码回调
     * 实时处理解码后的音频数据
     * 
     * @param data 解码后的数据
     */
    override fun onDecodeStream(data: ByteArray?) {
        // A null buffer is skipped and nothing is forwarded.
        data?.let {
            // 处理双声道立体声数据
            if (BleService.option!!.channel == 2) {
                // 立体声模式：左右声道交错存储
                val sampleCount = data.size / 4 // 每个样本4字节（左右声道各2字节）
                // Each frame is 4 bytes, a 2-byte left sample followed by a 2-byte right sample.
                // For a 10-byte buffer sampleCount is 2: left gets bytes 0,1,4,5, right gets
                // 2,3,6,7, and the trailing bytes 8 and 9 are dropped.
                val leftData = ByteArray(sampleCount * 2) // 左声道数据
                val rightData = ByteArray(sampleCount * 2) // 右声道数据
                for (i in 0 until sampleCount) {
                    val srcIndex = i * 4
                    val dstIndex = i * 2
                    
                    // 左声道数据
                    leftData[dstIndex] = data[srcIndex]
                    leftData[dstIndex + 1] = data[srcIndex + 1]
                    
                    // 右声道数据
                    rightData[dstIndex] = data[srcIndex + 2]
                    rightData[dstIndex + 1] = data[srcIndex + 3]
                }
                
                // 分别通知左右声道的音频数据
                BleService.notifyAudioDataReceived(rightData) // 右声道
                BleService.notifyLeftAudioDataReceived(leftData) // 左声道
            } 
            // 处理单声道音频数据
            else if (BleService.option!!.channel == 1) {
                BleService.notifyAudioDataReceived(data)
            } else {
                Log.e(TAG, "Opus解码数据错误: ${data.size} bytes")
            }
        }
    }

    /**
     * 流解码启动回调
     * 当数据流解码开始时调用，标记流已成功启动
     */
    override fun onStart() {
        streamStartedSuccessfully.element = true
        Log.i(TAG, "Opus数据流解码已开始")
    }

    /**
     * 数据流解码完成回调
     * 当数据流解码完成时调用
     * 
     * @param outPath 输出文件路径
     */
    override fun onComplete(outPath: String?) {
        Log.i(TAG, "Opus数据流解码完成: $outPath (通常流式解码不会调用此方法)")
    }

    /**
     * 数据流解码错误回调
     * 当解码过程中发生错误时调用
     * 
     * @param code 错误代码
     * @param message 错误信息
     */
    override fun onError(code: Int, message: String?) {
        Log.e(TAG, "Opus数据流解码错误: [$code] $message")
    }

    companion object {
        private const val TAG = "BleService"
    }
}
