// Stand-in for the BLE earbud (a plain device stand-in on Robolectric's Bluetooth shadows). It
// advertises a "DeepSound" name and BleConst.PRIMARY_SERVICE_UUID to the phone's active scans
// (callback scans get onScanResult, PendingIntent scans get the system's broadcast with the
// scan-result extras), accepts the GATT connection, offers BleConst's services (taking one
// descriptor write at a time, as the Bluetooth stack does), answers each 0xAA
// command frame with a 0xBB frame built from its own state, sends 0xCC reports when told, and
// while a codec is open streams Opus packets of a tone it encodes itself (Concentus), one packet
// each 20 ms. Frame layout (from BleService.sendCommand / processDeviceResponse /
// processDeviceNotification): header, cmd, data length, data, CRC-8 (poly 0x31, init 0, MSB
// first) over all bytes before it; a reply with no data (4 bytes, length 0) is the failure reply.
// Everything the phone sees is delivered on the main looper a few milliseconds after the cause,
// as the Bluetooth stack would; nothing reaches a GATT client the app has closed.
package standin

import android.Manifest
import android.app.Application
import android.app.PendingIntent
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import com.peltelin.ble_service.BleConst
import io.github.jaredmdobson.concentus.OpusApplication
import io.github.jaredmdobson.concentus.OpusEncoder
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBluetoothGatt
import org.robolectric.shadows.ShadowBluetoothLeScanner
import java.nio.ByteBuffer
import java.util.IdentityHashMap
import kotlin.math.PI
import kotlin.math.sin

class Earbud private constructor(private val context: Context, val address: String, val name: String) {
    /** A way to spoil the next 0xBB reply (see [breakNextReply]). */
    enum class Fault { CRC, LENGTH, FAIL, SILENT }

    // --- the earbud's own state (settable) ---
    /** Firmware version; the 0x01 reply is 4 bytes, the parts padded in front with 0xFF. */
    var version = "1.0.7"
    /** Product id; the 0x02 reply is its 2 bytes, big-endian (0xA001 → "160.1"). */
    var productId = BleConst.PRODUCT_ID
    var colorId = 1
    /** Battery levels 0..100 and charging flags; sent as level | 0x80 when charging. */
    var leftBattery = 80
    var rightBattery = 76
    var caseBattery = 55
    var leftCharging = false
    var rightCharging = false
    var caseCharging = true
    /** How long the earbud takes to answer a command. */
    var replyDelayMs = 5L
    /** Sine tone it streams while a codec is open (left channel; the right is 1.5 times higher). */
    var toneHz = 440.0
    /** How long the tone lasts after a codec opens (the wearer speaking), then silence; negative: throughout. */
    var toneMs = -1L
    var rssi = -52
    /** Time between advertising events, and how often one scan sees the earbud again. */
    var advertisingIntervalMs = 100L
    var rescanMs = 1000L
    /** False: the earbud is away; no scan sees it and connection attempts time out. */
    var inRange = true

    // --- what it has seen and done (read-only for tests) ---
    /** Every frame written to its command characteristic, in order. */
    val commands: MutableList<ByteArray> = java.util.concurrent.CopyOnWriteArrayList()
    /** Status byte of the 0x05 codec command in force: 0x00 closed, 0xA1, 0xB1 or 0xA2. */
    var codecStatus = BleConst.CODEC_CONTROL_CLOSE; private set
    var channelMode = BleConst.AUDIO_CHANNEL_RIGHT; private set
    var a2dpPlaying = false; private set
    var packetsSent = 0; private set
    var isAdvertising = false; private set
    val isConnected get() = link != null
    val isStreaming get() = streamStart >= 0
    /** The app has turned on notifications of the command-reply characteristic (so it hears replies). */
    val isSubscribed get() = link?.enabled?.contains(BleConst.NOTIFY_CHAR_UUID) == true

    private val handler = Handler(Looper.getMainLooper())
    private val adapter: BluetoothAdapter =
        (context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
    val device: BluetoothDevice = adapter.getRemoteDevice(address)
    private var link: Link? = null
    private var fault: Fault? = null
    private val lastSeen = IdentityHashMap<ShadowBluetoothLeScanner.ScanParams, Long>()

    init {
        shadowOf(device).setName(name)
        shadowOf(device).setGattConnectionInterceptor { gatt -> accept(gatt) }
    }

    /** The advertisement as the phone's scanner reports it. */
    fun scanResult(): ScanResult {
        val u = BleConst.PRIMARY_SERVICE_UUID
        val uuid = ByteBuffer.allocate(16).putLong(u.mostSignificantBits).putLong(u.leastSignificantBits).array()
        val nameBytes = name.toByteArray()
        // Advertising data: flags, the primary service's short form 0xABC0 as a 16-bit UUID (the
        // form BleService.startScan expands a 4-character uuid to), the complete 128-bit service
        // list (little-endian on air); scan response: the complete local name.
        val bytes = byteArrayOf(2, 0x01, 0x06, 3, 0x03, uuid[3], uuid[2], 17, 0x07) + uuid.reversedArray() +
            byteArrayOf((nameBytes.size + 1).toByte(), 0x09) + nameBytes
        return ScanResult(device, ScanRecord.parseFromBytes(bytes), rssi, SystemClock.elapsedRealtimeNanos())
    }

    // --- advertising and the system's scans ---
    fun advertise() {
        if (isAdvertising) return
        isAdvertising = true
        lastSeen.clear()
        handler.post(advertisingEvent)
    }

    fun stopAdvertising() {
        isAdvertising = false
        handler.removeCallbacks(advertisingEvent)
    }

    private val advertisingEvent: Runnable = object : Runnable {
        override fun run() {
            if (!isAdvertising) return
            val scanner: BluetoothLeScanner? = adapter.bluetoothLeScanner
            if (scanner != null && inRange) {
                val now = SystemClock.uptimeMillis()
                for (scan in shadowOf(scanner).activeScans.toList()) {
                    if (lastSeen[scan]?.let { now - it < rescanMs } == true) continue
                    val result = scanResult()
                    if (!matches(scan, result)) continue
                    lastSeen[scan] = now
                    deliverScan(scan, result)
                }
            }
            handler.postDelayed(this, advertisingIntervalMs)
        }
    }

    private fun matches(scan: ShadowBluetoothLeScanner.ScanParams, result: ScanResult) =
        scan.scanFilters().isNullOrEmpty() || scan.scanFilters().any { it.matches(result) }

    private fun deliverScan(scan: ShadowBluetoothLeScanner.ScanParams, result: ScanResult) {
        val type = scan.scanSettings()?.callbackType ?: ScanSettings.CALLBACK_TYPE_ALL_MATCHES
        scan.scanCallback()?.onScanResult(type, result)
        scan.pendingIntent()?.let { sendScanBroadcast(it, type, result) }
    }

    private fun sendScanBroadcast(intent: PendingIntent, type: Int, result: ScanResult) {
        val fillIn = Intent().putExtra(BluetoothLeScanner.EXTRA_CALLBACK_TYPE, type)
            .putParcelableArrayListExtra(BluetoothLeScanner.EXTRA_LIST_SCAN_RESULT, arrayListOf(result))
        try {
            intent.send(context, 0, fillIn)
        } catch (e: PendingIntent.CanceledException) {
            Log.w(TAG, "scan PendingIntent cancelled")
        }
    }

    // --- the GATT link ---
    /** One accepted connection: the app's GATT client, its callback and the earbud's services. */
    private inner class Link(val gatt: BluetoothGatt, val app: BluetoothGattCallback) {
        val shadow: ShadowBluetoothGatt = shadowOf(gatt)
        val writeChar = BluetoothGattCharacteristic(BleConst.WRITE_CHAR_UUID,
            BluetoothGattCharacteristic.PROPERTY_WRITE or BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
            BluetoothGattCharacteristic.PERMISSION_WRITE)
        val notifyChar = notifying(BleConst.NOTIFY_CHAR_UUID)
        val audioChar = notifying(BleConst.RECEIVE_AUDIO_CHAR_UUID)
        val enabled = HashSet<java.util.UUID>()
        var dropStatus = BluetoothGatt.GATT_SUCCESS
        /** A descriptor write whose callback the app has not had yet; the stack refuses another meanwhile. */
        var descriptorPending = false

        private fun notifying(uuid: java.util.UUID) = BluetoothGattCharacteristic(uuid,
            BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ).apply {
            addDescriptor(BluetoothGattDescriptor(BleConst.CLIENT_CHAR_CONFIG_UUID,
                BluetoothGattDescriptor.PERMISSION_READ or BluetoothGattDescriptor.PERMISSION_WRITE))
        }

        /** Hands [call] to the app a moment later, unless it has closed this client by then. */
        fun toApp(delayMs: Long = LATENCY_MS, call: BluetoothGattCallback.() -> Unit) {
            handler.postDelayed({ if (!shadow.isClosed) app.call() }, delayMs)
        }
    }

    private fun accept(gatt: BluetoothGatt) {
        val shadow = shadowOf(gatt)
        val app = shadow.gattCallback
        val l = Link(gatt, app)
        l.shadow.addDiscoverableService(BluetoothGattService(BleConst.PRIMARY_SERVICE_UUID,
            BluetoothGattService.SERVICE_TYPE_PRIMARY).apply {
            addCharacteristic(l.writeChar); addCharacteristic(l.notifyChar)
        })
        l.shadow.addDiscoverableService(BluetoothGattService(BleConst.AUDIO_SERVICE_UUID,
            BluetoothGattService.SERVICE_TYPE_PRIMARY).apply { addCharacteristic(l.audioChar) })
        l.shadow.allowCharacteristicNotification(l.notifyChar)
        l.shadow.allowCharacteristicNotification(l.audioChar)
        // The shadow calls this callback synchronously; the earbud looks at each call, then the
        // app gets it later, as from the Bluetooth stack.
        shadow.setGattCallback(object : BluetoothGattCallback() {
            override fun onConnectionStateChange(g: BluetoothGatt, status: Int, newState: Int) {
                if (newState == BluetoothProfile.STATE_CONNECTED) {
                    link = l
                    stopAdvertising()
                    Log.i(TAG, "connected to the phone")
                    l.toApp { onConnectionStateChange(g, status, newState) }
                } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    linkEnded(l)
                    val s = if (l.dropStatus != BluetoothGatt.GATT_SUCCESS) l.dropStatus else status
                    l.toApp { onConnectionStateChange(g, s, newState) }
                }
            }
            override fun onServicesDiscovered(g: BluetoothGatt, status: Int) = l.toApp { onServicesDiscovered(g, status) }
            override fun onPhyRead(g: BluetoothGatt, tx: Int, rx: Int, status: Int) = l.toApp { onPhyRead(g, tx, rx, status) }
            override fun onPhyUpdate(g: BluetoothGatt, tx: Int, rx: Int, status: Int) = l.toApp { onPhyUpdate(g, tx, rx, status) }
            override fun onMtuChanged(g: BluetoothGatt, mtu: Int, status: Int) = l.toApp { onMtuChanged(g, mtu, status) }
            override fun onDescriptorWrite(g: BluetoothGatt, d: BluetoothGattDescriptor, status: Int) {
                if (l.descriptorPending) {
                    Log.w(TAG, "descriptor write refused: another is pending")
                    return
                }
                l.descriptorPending = true
                if (d.uuid == BleConst.CLIENT_CHAR_CONFIG_UUID) {
                    val uuid = d.characteristic.uuid
                    if (d.value.contentEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) l.enabled.add(uuid)
                    else l.enabled.remove(uuid)
                    if (uuid == BleConst.RECEIVE_AUDIO_CHAR_UUID) updateStream()
                }
                l.toApp { l.descriptorPending = false; onDescriptorWrite(g, d, status) }
            }
            override fun onCharacteristicWrite(g: BluetoothGatt, c: BluetoothGattCharacteristic, status: Int) {
                val value = c.value?.copyOf() ?: ByteArray(0)
                l.toApp { onCharacteristicWrite(g, c, status) }
                if (c.uuid == BleConst.WRITE_CHAR_UUID) received(value)
            }
        })
        if (!inRange) {
            // Nobody answers: the attempt ends as the stack's connection timeout.
            l.toApp(CONNECT_TIMEOUT_MS) { onConnectionStateChange(gatt, GATT_CONNECTION_TIMEOUT, BluetoothProfile.STATE_DISCONNECTED) }
            return
        }
        handler.postDelayed({ if (!l.shadow.isClosed) l.shadow.notifyConnection(address) }, LATENCY_MS)
    }

    /** The link is lost (out of range, switched off): the app sees DISCONNECTED with status 8. */
    fun dropConnection() {
        val l = link ?: return
        l.dropStatus = GATT_CONN_TIMEOUT
        l.shadow.notifyDisconnection(address)
    }

    private fun linkEnded(l: Link) {
        if (link !== l) return
        link = null
        setCodec(BleConst.CODEC_CONTROL_CLOSE, channelMode)
        a2dpPlaying = false
        Log.i(TAG, "link to the phone ended")
    }

    // --- commands and replies ---
    private fun received(frame: ByteArray) {
        commands.add(frame)
        Log.d(TAG, "command ${hex(frame)}")
        if (frame.size < 4 || frame[0] != BleConst.APP_REQUEST_HEADER || frame.size != 4 + (frame[2].toInt() and 0xFF)
            || crc8(frame, frame.size - 1) != frame.last()) {
            Log.w(TAG, "bad command frame ignored: ${hex(frame)}")
            return
        }
        val cmd = frame[1].toInt() and 0xFF
        val data = frame.copyOfRange(3, frame.size - 1)
        val answer: ByteArray? = when (cmd) {
            BleConst.CMD_GET_VERSION -> versionBytes()
            BleConst.CMD_GET_PRODUCT_ID -> byteArrayOf((productId shr 8).toByte(), productId.toByte())
            BleConst.CMD_GET_COLOR_ID -> byteArrayOf(colorId.toByte())
            BleConst.CMD_GET_BATTERY_INFO -> batteryBytes()
            BleConst.CMD_CONTROL_CODEC -> {
                val status = data.getOrNull(0)?.toInt()?.and(0xFF)
                if (data.size == 2 && status in CODEC_STATUSES) {
                    setCodec(status!!, data[1].toInt() and 0xFF)
                    byteArrayOf(codecStatus.toByte(), channelMode.toByte())
                } else null
            }
            BleConst.CMD_PLAY_A2DP -> { a2dpPlaying = true; byteArrayOf(1) }
            else -> null
        }
        val reply = frame(BleConst.DEVICE_RESPONSE_HEADER, cmd, answer ?: ByteArray(0))
        val spoilt = when (fault.also { fault = null }) {
            Fault.CRC -> reply.also { it[it.size - 1] = (it.last() + 1).toByte() }
            Fault.LENGTH -> reply + reply.last()
            Fault.FAIL -> frame(BleConst.DEVICE_RESPONSE_HEADER, cmd, ByteArray(0))
            Fault.SILENT -> return
            null -> reply
        }
        send(spoilt, replyDelayMs)
    }

    /** The next reply is spoilt: bad CRC, one byte too many, the failure reply, or none at all. */
    fun breakNextReply(fault: Fault) { this.fault = fault }

    private fun versionBytes(): ByteArray {
        val parts = version.split('.').map { it.toInt().toByte() }
        return ByteArray(maxOf(0, 4 - parts.size)) { 0xFF.toByte() } + parts.toByteArray()
    }

    private fun batteryBytes() = byteArrayOf(
        level(leftBattery, leftCharging), level(rightBattery, rightCharging), level(caseBattery, caseCharging))

    private fun level(percent: Int, charging: Boolean) = ((percent and 0x7F) or if (charging) 0x80 else 0).toByte()

    // --- reports ---
    /** Sets the battery state given and reports the whole state (0xCC 0x04). */
    fun notifyBattery(left: Int = leftBattery, right: Int = rightBattery, case: Int = caseBattery,
                      leftCharging: Boolean = this.leftCharging, rightCharging: Boolean = this.rightCharging,
                      caseCharging: Boolean = this.caseCharging) {
        leftBattery = left; rightBattery = right; caseBattery = case
        this.leftCharging = leftCharging; this.rightCharging = rightCharging; this.caseCharging = caseCharging
        report(BleConst.CMD_GET_BATTERY_INFO, batteryBytes())
    }

    fun notifyWakeup() = report(BleConst.CMD_WAKE_UP)
    fun notifyRecordStart() = report(BleConst.CMD_START_RECORD)
    fun notifyRecordPause() = report(BleConst.CMD_PAUSE_RECORD)
    fun notifyRecordStop() = report(BleConst.CMD_STOP_RECORD)

    /** A 0xCC report; false when not connected or the app has not enabled notifications. */
    fun report(cmd: Int, data: ByteArray = ByteArray(0)) = send(frame(BleConst.DEVICE_NOTIFY_HEADER, cmd, data))

    /** Any bytes as one notification on the command-reply characteristic. */
    fun send(bytes: ByteArray, delayMs: Long = LATENCY_MS): Boolean {
        val l = link ?: return false
        return notify(l, l.notifyChar, bytes, delayMs)
    }

    private fun notify(l: Link, c: BluetoothGattCharacteristic, bytes: ByteArray, delayMs: Long = LATENCY_MS): Boolean {
        if (c.uuid !in l.enabled) {
            Log.w(TAG, "notifications off on ${c.uuid}: ${hex(bytes)} not sent")
            return false
        }
        l.toApp(delayMs) {
            c.value = bytes
            onCharacteristicChanged(l.gatt, c, bytes)
        }
        return true
    }

    // --- audio ---
    private var streamStart = -1L
    private var sentInStream = 0
    private var packets: List<ByteArray> = emptyList()
    private var quiet: List<ByteArray> = emptyList()

    private fun setCodec(status: Int, channel: Int) {
        codecStatus = status
        channelMode = channel
        updateStream()
    }

    /** Streams while a codec is open and the app listens on the audio characteristic. */
    private fun updateStream() {
        val run = codecStatus != BleConst.CODEC_CONTROL_CLOSE && link?.enabled?.contains(BleConst.RECEIVE_AUDIO_CHAR_UUID) == true
        handler.removeCallbacks(streamTick)
        if (!run) {
            streamStart = -1
            return
        }
        packets = tone(if (codecStatus == BleConst.CODEC_CONTROL_A2DP_PLAY) 2 else 1, toneHz)
        quiet = tone(if (codecStatus == BleConst.CODEC_CONTROL_A2DP_PLAY) 2 else 1, 0.0)
        streamStart = SystemClock.uptimeMillis()
        sentInStream = 0
        handler.post(streamTick)
    }

    /** One packet each 20 ms of the looper's clock, from the stream's start. */
    private val streamTick: Runnable = object : Runnable {
        override fun run() {
            val l = link ?: return
            if (streamStart < 0) return
            val loud = toneMs < 0 || sentInStream.toLong() * FRAME_MS < toneMs
            notify(l, l.audioChar, (if (loud) packets else quiet)[sentInStream % packets.size], 0)
            packetsSent++
            sentInStream++
            handler.postAtTime(this, streamStart + sentInStream.toLong() * FRAME_MS)
        }
    }

    companion object {
        private const val TAG = "Earbud"
        const val DEFAULT_ADDRESS = "C0:DE:5D:00:00:01"
        const val DEFAULT_NAME = "DeepSound E1"
        const val LATENCY_MS = 5L
        const val CONNECT_TIMEOUT_MS = 1000L
        const val GATT_CONN_TIMEOUT = 8
        const val GATT_CONNECTION_TIMEOUT = 147
        const val SAMPLE_RATE = 16000
        const val FRAME_MS = 20
        const val PACKET_BYTES = 40
        private const val AMPLITUDE = 8000.0
        private const val LOOP_PACKETS = 10
        private val tones = HashMap<Pair<Int, Double>, List<ByteArray>>()
        private val CODEC_STATUSES = setOf(BleConst.CODEC_CONTROL_CLOSE, BleConst.CODEC_CONTROL_DECODE_ON,
            BleConst.CODEC_CONTROL_ENCODE_ON, BleConst.CODEC_CONTROL_A2DP_PLAY)

        /** The earbud installed last (host steps use it). */
        var current: Earbud? = null
            private set

        /**
         * Puts an earbud next to the phone: its Bluetooth is on and the user has granted the app's
         * Bluetooth permissions. The earbud is silent until [advertise].
         */
        fun install(context: Context, address: String = DEFAULT_ADDRESS, name: String = DEFAULT_NAME): Earbud {
            val app = context.applicationContext as Application
            shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
            val adapter = (context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
            shadowOf(adapter).setEnabled(true)
            return Earbud(app, address, name).also { current = it }
        }

        /**
         * The tone as a loop of 10 packets (200 ms; seamless when toneHz is a multiple of 5):
         * 40-byte mono or 80-byte two-channel CBR packets, the right channel 1.5 times higher.
         * Encoding is slow under Robolectric, so the loop is made once (after one loop that
         * settles the encoder) and kept.
         */
        fun tone(channels: Int, toneHz: Double): List<ByteArray> = tones.getOrPut(channels to toneHz) {
            val encoder = OpusEncoder(SAMPLE_RATE, channels, OpusApplication.OPUS_APPLICATION_AUDIO).apply {
                bitrate = PACKET_BYTES * channels * 8 * 1000 / FRAME_MS
                useVBR = false
            }
            val samples = SAMPLE_RATE * FRAME_MS / 1000
            (0 until 2 * LOOP_PACKETS).map { n ->
                val pcm = ShortArray(samples * channels) { k ->
                    val t = (n * samples + k / channels).toDouble() / SAMPLE_RATE
                    (AMPLITUDE * sin(2 * PI * toneHz * (1 + 0.5 * (k % channels)) * t)).toInt().toShort()
                }
                val packet = ByteArray(PACKET_BYTES * channels)
                packet.copyOf(encoder.encode(pcm, 0, samples, packet, 0, packet.size))
            }.drop(LOOP_PACKETS)
        }

        /** A frame as BleService reads and writes them: header, cmd, data length, data, CRC-8. */
        fun frame(header: Byte, cmd: Int, data: ByteArray = ByteArray(0)): ByteArray {
            val f = byteArrayOf(header, cmd.toByte(), data.size.toByte()) + data + 0
            f[f.size - 1] = crc8(f, f.size - 1)
            return f
        }

        /** The earbud installed in [context]'s application, or a new one installed there. */
        fun current(context: Context): Earbud =
            current?.takeIf { it.context === context.applicationContext } ?: install(context)

        /** CRC-8 as BleService checks it: polynomial 0x31, initial 0, MSB first, no final XOR. */
        fun crc8(data: ByteArray, length: Int): Byte {
            var crc = 0
            for (i in 0 until length) {
                crc = crc xor (data[i].toInt() and 0xFF)
                repeat(8) { crc = if (crc and 0x80 != 0) ((crc shl 1) xor 0x31) and 0xFF else (crc shl 1) and 0xFF }
            }
            return crc.toByte()
        }

        fun hex(bytes: ByteArray) = bytes.joinToString("") { "%02X".format(it) }
    }
}
