// Replacement for the JieLi audio-decode SDK: how an Opus stream or file is laid out.
package com.jieli.jl_audio_decode.opus.model

class OpusOption {
    private var head = false
    private var channels = 1
    private var rate = 16000
    private var packetBytes = 40

    val hasHead: Boolean get() = head
    val channel: Int get() = channels
    val sampleRate: Int get() = rate
    val packetSize: Int get() = packetBytes

    fun setHasHead(hasHead: Boolean): OpusOption = apply { head = hasHead }
    fun setChannel(channel: Int): OpusOption = apply { channels = channel }
    fun setSampleRate(sampleRate: Int): OpusOption = apply { rate = sampleRate }
    fun setPacketSize(packetSize: Int): OpusOption = apply { packetBytes = packetSize }

    override fun toString() =
        "OpusOption(hasHead=$head, channel=$channels, sampleRate=$rate, packetSize=$packetBytes)"
}
