package com.peltelin.ble_service

import com.jieli.jl_audio_decode.callback.OnEncodeStreamCallback
import kotlin.jvm.internal.Ref

/**
 * The encode callback BleService hands to OpusManager: each encoded Opus packet is passed on to
 * [onResult] with its number in the stream. Start, completion and errors are the listener's.
 */
open class EncodeStreamCallback : OnEncodeStreamCallback by OpusEncodeStreamListener(Ref.BooleanRef()) {
    private var packetId = 0

    override fun onEncodeStream(data: ByteArray?) = onResult(packetId++, data)

    open fun onResult(id: Int, data: ByteArray?) {}
}
