package com.peltelin.ble_service

import com.jieli.jl_audio_decode.callback.OnDecodeStreamCallback
import kotlin.jvm.internal.Ref

/**
 * The decode callback BleService hands to OpusManager: each decoded PCM frame is passed on to
 * [onResult] with its number in the stream. Start, completion and errors are the listener's.
 */
open class DecodeStreamCallback : OnDecodeStreamCallback by OpusDecodeStreamListener(Ref.BooleanRef()) {
    private var frameId = 0

    override fun onDecodeStream(data: ByteArray?) = onResult(frameId++, data)

    open fun onResult(id: Int, data: ByteArray?) {}
}
