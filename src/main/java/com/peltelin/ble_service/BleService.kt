/*
 * Acts as the app's single Bluetooth Low Energy central for a device that reports left-ear,
 * right-ear and case batteries: it scans with service-UUID filters, connects over LE, resolves a
 * command service and an audio service, and turns on notifications for both. Commands go out as
 * frames of header, command, length, data and a CRC-8, with at most one awaiting a reply; later
 * ones wait in commandQueue until a reply or a one-second timeout opens the gate. Frames arriving
 * on the notify characteristic are sorted into replies and unsolicited reports, parsed into maps
 * and handed to every registered Callback. Audio notifications pass through audioDataQueue and a
 * worker thread into an OpusManager decode stream, while PCM given to writeExternalAudioData is
 * encoded, cut into 120-byte chunks and written by a paced sender thread. initialize must run
 * first, because context and the other lateinit fields are set there.
 */
package com.peltelin.ble_service

import android.Manifest
import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.ParcelUuid
import android.util.Log
import androidx.annotation.RequiresApi
import androidx.lifecycle.MutableLiveData
import com.jieli.jl_audio_decode.exceptions.OpusException
import com.jieli.jl_audio_decode.opus.OpusManager
import com.jieli.jl_audio_decode.opus.model.OpusOption
import kotlin.jvm.internal.Ref
import java.util.LinkedList
import java.util.Queue
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/**
 * One instance per process holds all BLE state. That state is touched from the GATT callback
 * thread, the main looper (timeouts, statistics, audio writes) and two worker threads, so the
 * command gate and queue are guarded by this object's monitor.
 */
object BleService {
    private const val TAG = "BleService"
    /**
     * Set only in initialize; any method that reaches it before initialize has run throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var context: Context
    /**
     * Readable from outside but written only by initialize and reinitializeBle.
     */
    var bluetoothAdapter: BluetoothAdapter? = null
        private set
    private var bluetoothLeScanner: BluetoothLeScanner? = null
    private lateinit var bluetoothManager: BluetoothManager
    /**
     * Assigned by connect(address) as soon as connectGatt returns and set back to null by
     * disconnectGatt, so a non-null value does not mean the link is up.
     */
    var bluetoothGatt: BluetoothGatt? = null
    /**
     * notifyChar and writeChar come from the primary service and audioChar from the audio service,
     * all resolved in onServicesDiscovered and cleared in disconnectGatt.
     */
    private var notifyChar: BluetoothGattCharacteristic? = null
    private var writeChar: BluetoothGattCharacteristic? = null
    private var audioChar: BluetoothGattCharacteristic? = null
    /**
     * Target of sendAudioChunk; while it is null every audio chunk is dropped at the readiness
     * check.
     */
    private var callWriteChar: BluetoothGattCharacteristic? = null
    /**
     * Holds complete framed packets that sendCommand built while a reply was still outstanding;
     * FIFO, touched only under this object's lock, and emptied by disconnectGatt.
     */
    private val commandQueue: Queue<ByteArray> = LinkedList()
    /**
     * Command byte of the last reply that passed the length and CRC checks; it stays 0xFF until
     * the first such reply arrives.
     */
    var cmdReplyType: Int = 0xFF
    /**
     * Results kept from the current scan, at most one per address; startScan empties it, and
     * scanCallback adds only devices whose name matches one of its two fixed substrings.
     */
    private val scanResults = ArrayList<ScanResult>()
    /**
     * Volatile because startScan and stopScan run on the caller's thread while the scan callback
     * and the timeout run elsewhere.
     */
    @Volatile
    private var isScanning = false
    /**
     * Holds a BluetoothProfile state or BleConst.STATE_ERROR; it is only ever updated with
     * postValue, so reading .value right after a change can still return the old state.
     */
    val connectionState = MutableLiveData(BluetoothProfile.STATE_DISCONNECTED)
    /**
     * Copy-on-write list, so each notify method iterates a snapshot and adding or removing a
     * callback during dispatch cannot throw ConcurrentModificationException.
     */
    private val callbacks = CopyOnWriteArrayList<Callback>()
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Runs on the main looper and only carries the scan timeout, which lets stopScan drop all of
     * its pending messages with removeCallbacksAndMessages(null).
     */
    private lateinit var scanHandler: Handler
    /**
     * Gate for initialize; cleanup sets it back to false so the next initialize rebuilds
     * everything.
     */
    private var initialized = false

   /**
    * On API 31 and later scanning needs BLUETOOTH_SCAN; below that it needs ACCESS_FINE_LOCATION.
    * True only when the permission for the running version is granted.
    */
   private fun hasBluetoothScanPermission() : Boolean {
       val sdkVersion = Build.VERSION.SDK_INT
       if (sdkVersion >= 31){
           if (context.checkSelfPermission(Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_GRANTED){
               return true
           }
       } else {
           if (context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED){
               return true
           }
       }
       return false
    }

    /**
     * Idempotent: a second call returns true right away. An Opus setup failure is logged but not
     * fatal, leaving opusManager null so every encode and decode path returns early. Any other
     * exception returns false with initialized still false, so a later call tries again.
     */
    @SuppressLint("MissingPermission")
    fun initialize(appContext: Context): Boolean {
        return if (initialized) true
        else {
            try {
                // The application context is stored rather than the caller's, so an Activity
                // passed in is not held by this singleton.
                context = appContext.applicationContext
                bluetoothManager = context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
                bluetoothAdapter = bluetoothManager.adapter
                bluetoothLeScanner = bluetoothAdapter?.bluetoothLeScanner
                scanHandler = Handler(Looper.getMainLooper())
                // The processor thread starts now and blocks on audioDataQueue.take() until the
                // first audio packet is queued.
                startAudioQueueProcessing()
                
                // 初始化OpusManager
                try {
                    // OpusOption is created alongside the manager; startOpusStreamDecoding fills
                    // it in before each decode run.
                    opusManager = OpusManager()
                    option = OpusOption()
                    Log.d(TAG, "OpusManager初始化成功")
                } catch (e: OpusException) {
                    Log.e(TAG, "OpusManager初始化失败: ${e.message}", e)
                }

                // 初始化录音文件管理器
                recordfile = RecordingFile(context)
                // recordfile receives the raw audio notification bytes (processAudioData) and
                // recordfile1 the decoded mono PCM (the decode callback).
                recordfile!!.fileName = "不拆分"
                recordfile1 = RecordingFile(context)
                recordfile1!!.fileName = "重新压缩"
                // BleRecord is registered as an ordinary Callback, so it sees every scan, state,
                // audio and device-info event the other listeners see.
                bleRecord = BleRecord.getInstance(context)
                bleRecord?.let { addCallback(it) }
                initialized = true
                Log.d(TAG, "BLE服务初始化成功")
                true
            } catch (e: Exception) {
                Log.e(TAG, "BLE服务初始化失败: ${e.message}", e)
                false
            }
        }
    }

    /**
     * Duplicates are decided by equals; returns true when the callback was added and false when it
     * was already registered.
     */
    fun addCallback(callback: Callback) = if (!callbacks.contains(callback)) {
        callbacks.add(callback).also { 
            Log.d(TAG, "已添加BLE回调, 当前回调数: ${callbacks.size}")
        }
    } else {
        false
    }

    /**
     * Returns whether the callback was registered; the log line is written only when something was
     * removed.
     */
    fun removeCallback(callback: Callback) = 
        callbacks.remove(callback).also { 
            if (it) Log.d(TAG, "已移除BLE回调, 当前回调数: ${callbacks.size}")
        }

    fun clearCallbacks() {
        callbacks.clear()
        Log.d(TAG, "已清除所有BLE回调")
    }

    // 添加写入音频数据的公共方法，支持外部传入音频数据
    fun writeExternalAudioData(data: ByteArray) {
        if (opusManager == null) {
            Log.e(TAG, "opusManager 未初始化")
            return
        }
        
        if (opusManager?.isEncodeStream() == true) {
            Log.d(TAG, "正在进行Opus编码流，写入音频数据")
            opusManager?.writeEncodeStream(data)
        } else {
            Log.w(TAG, "Opus编码流未启动，无法写入音频数据")
        }
    }

    @SuppressLint("MissingPermission")
    fun reinitializeBle() {
        val manager = context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
        bluetoothAdapter = manager.adapter
        bluetoothLeScanner = bluetoothAdapter?.bluetoothLeScanner
    }

    @SuppressLint("MissingPermission")
    fun startScan(uuids: List<String>, timeout: Long = 15000): Boolean {
        // 1. 初始化检查
        if (!initialized) {
            Log.e(TAG, "BLE服务未初始化")
            return false
        }

        // 2. 检查权限
        if (!hasBluetoothScanPermission()) {
            Log.e(TAG, "开始扫描失败: 缺少 BLUETOOTH_SCAN 权限")
            return false
        }

        // 3. 检查扫描器
        val scanner = bluetoothLeScanner
        if (scanner == null) {
             Log.e(TAG, "bluetoothLeScanner == null，尝试重启蓝牙")
            reinitializeBle()
            return false
        }

        // 4. 检查重复调用
        if (isScanning) return false

        Log.i(TAG, "开始主动扫描BLE设备...")
        // Emptying the list here means getDeviceInfo and getDeviceInfos only see devices found
        // during this scan.
        scanResults.clear()
        val filters = mutableListOf<ScanFilter>()
        for (uuid in uuids) {
            try {
                // 梳理uuid格式
                val parseUuid = if (uuid.length == 4) {
                    // 短格式，拼成标准UUID
                    UUID.fromString("0000${uuid}-0000-1000-8000-00805f9b34fb")
                } else if (uuid.length == 36) {
                    // 标准格式
                    UUID.fromString(uuid)
                } else {
                    Log.w(TAG, "无效的UUID格式: $uuid")
                    // Leaving this entry with continue skips building a filter; non-hex text of
                    // the right length throws instead and lands in the catch below.
                    continue
                }
                val serviceData = ParcelUuid(parseUuid)
                val filter = ScanFilter.Builder().setServiceUuid(serviceData).build()
                filters.add(filter)
                Log.d(TAG, "添加扫描过滤器UUID: $parseUuid")
            } catch (e: IllegalArgumentException) {
                Log.e(TAG, "构造UUID失败: $uuid", e)
            }
        }
        // Low-power mode, a callback for every matching advertisement, and a report delay of 0 so
        // results arrive one by one instead of in batches.
        val settings = ScanSettings.Builder()
            .setScanMode(ScanSettings.SCAN_MODE_LOW_POWER)
            .setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES)
            .setReportDelay(0)
            .build()
        return try {
            // isScanning is set only after startScan returns; if it throws, the flag stays false
            // and the method returns false.
            scanner.startScan(filters, settings, scanCallback)
            isScanning = true
            // Posts the timeout (15000 ms by default); an earlier stopScan removes it, so a stale
            // timeout cannot end a later scan.
            scanHandler.postDelayed({
                Log.d(TAG, "扫描超时，停止扫描")
                stopScan()
            }, timeout)
            Log.i(TAG, "已启动BLE扫描，过滤器数量: ${filters.size}")
            true
        } catch (e: Exception) {
            Log.e(TAG, "启动扫描失败: ${e.message}", e)
            isScanning = false
            false
        }
    }

    @SuppressLint("MissingPermission")
    fun stopScan(): Boolean {
        val scanner = bluetoothLeScanner ?: return false
        if (!isScanning) return false
        Log.i(TAG, "停止主动扫描")
        return try {
            scanner.stopScan(scanCallback)
            scanHandler.removeCallbacksAndMessages(null)
            isScanning = false
            true
        } catch (e: Exception) {
            Log.e(TAG, "停止扫描失败: ${e.message}", e)
            isScanning = false
            false
        }
    }

    @SuppressLint("MissingPermission")
    fun getDeviceInfo(address: String): Map<String, Any>? {
        val idx = scanResults.indexOfFirst { it.device.address == address }
        Log.d(TAG, "获取设备信息:$address idx:$idx")
        return if (idx >= 0) {
            // 找到设备，停止扫描
            stopScan()
            // 打印设备信息
            val result = scanResults[idx]
            return printDeviceInfo(result)
        } else {
            null
        }
    }

    @SuppressLint("MissingPermission")
    fun getDeviceInfos(deviceName:String): List<Map<String, Any>> {
        val filteredResults = this.scanResults.filter { it.device.name == deviceName }

        Log.d(TAG, "找到 ${filteredResults.size} 个名称为 $deviceName 的设备")
        val res = mutableListOf<Map<String, Any>>()
        if (filteredResults.isNotEmpty()) {
            filteredResults.forEach { result ->
                printDeviceInfo(result)?.let{res.add(it)}
            }
        } else {
            this.scanResults.forEach { result ->
                printDeviceInfo(result)?.let{res.add(it)}
            }
        }
        return  res
    }


    /**
     * 打印ScanResult中的设备信息
     */
    @SuppressLint("MissingPermission")
    private fun printDeviceInfo(result: ScanResult): Map<String, Any>? {
        val device = result.device
        val serviceUuids = result.scanRecord?.serviceUuids
        val uuidList = serviceUuids?.joinToString(", ") { it.uuid.toString() } ?: "无"

        Log.d(TAG, "jdoe---------" +
                " 扫描到设备: " +
                "名称=${device.name ?: "未知"}, " +
                "地址=${device.address}, " +
                "RSSI=${result.rssi}, " +
                "服务UUID=[$uuidList]"
        )

        var deviceInfo : MutableMap<String, Any> = mutableMapOf(
            "name" to (device.name ?: "未知"),
            "address" to device.address,
        )
        
        // 添加广播数据的十六进制表示
        val scanRecord = result.scanRecord?.bytes
        if (scanRecord != null) {
            // Java's formatter adds 256 to a negative Byte for %X, so each byte becomes exactly
            // two characters; bytes 0x02, 0x01, 0xFF give "0201FF".
            val hexString = scanRecord.joinToString("") { byte -> "%02X".format(byte) }
            deviceInfo["hex"] = hexString
            // 解析服务数据
            result.scanRecord?.serviceData?.forEach { (uuid, data) ->
                val dataHex = data.joinToString("") { byte -> "%02X".format(byte) }
            }
        }
        return deviceInfo
    }

    @SuppressLint("MissingPermission")
    fun connect() {
        try {
            val companionManager = BleCompanionManager(context)
            // 获取已配对设备信息
            val pairedMacAddress = companionManager.getPairedMacAddress()
            if (pairedMacAddress.isNullOrEmpty()) {
                Log.w(TAG, "未找到已配对的设备 MAC 地址")
                return
            }
            
            if (!isEnterOta) {
                Log.i(TAG, "检测到已配对设备，MAC: $pairedMacAddress，尝试连接")
                connect(pairedMacAddress)
            }
            
        } catch (e: Exception) {
            Log.e(TAG, "自动连接已配对设备失败: ${e.message}", e)
            updateConnectionState(BleConst.STATE_ERROR)
        }
    }

    @SuppressLint("MissingPermission")
    fun connect(address: String) {
        val currentState = connectionState.value
        if (currentState == BluetoothProfile.STATE_CONNECTED) {
            Log.w(TAG, "已经连接中，忽略连接请求")
            return
        }
        val adapter = bluetoothAdapter ?: run {
            updateConnectionState(BleConst.STATE_ERROR)
            return
        }
        disconnectGatt()
        try {
            val device = adapter.getRemoteDevice(address)
            updateConnectionState(BluetoothProfile.STATE_CONNECTING)
            // The GATT handle is stored at once; the outcome arrives later in
            // gattCallback.onConnectionStateChange.
            bluetoothGatt = device.connectGatt(context, false, gattCallback,BluetoothDevice.TRANSPORT_LE)
        } catch (e: Exception) {
            Log.e(TAG, "连接设备失败: ${e.message}", e)
            updateConnectionState(BleConst.STATE_ERROR)
        }
    }

    @SuppressLint("MissingPermission")
    fun disconnect() {
        bluetoothGatt?.disconnect()
        updateConnectionState(BluetoothProfile.STATE_DISCONNECTING)
    }

    @Synchronized
    @SuppressLint("MissingPermission")
    private fun disconnectGatt() {
        bluetoothGatt?.apply {
            try {
                disconnect()
                close()
            } catch (e: Exception) {
                Log.e(TAG, "关闭GATT连接异常: ${e.message}", e)
            }
            // 清理状态
            stopBytesStatistics()
            // Opening the gate keeps the next connection from queuing every command behind a reply
            // the old link will never deliver.
            isReply = true
            commandQueue.clear()
            bluetoothGatt = null
            // Clearing writeChar makes checkConn false, so sendCommand refuses commands until
            // services are discovered again.
            notifyChar = null
            writeChar = null
            audioChar = null
            callWriteChar = null
        }
    }

    /**
     * The LiveData gets the state through postValue, but the callbacks run at once on the calling
     * thread, often the GATT callback thread.
     */
    private fun updateConnectionState(state: Int) {
        connectionState.postValue(state)
        notifyConnectionStateChanged(state)
    }

    /**
     * Resets the counters and posts statisticsRunnable, which then reposts itself every second.
     */
    private fun startBytesStatistics() {
        bytesReceivedInCurrentSecond = 0
        lastStatisticsTime = System.currentTimeMillis()
        // 开始定时任务
        statisticsHandler.post(statisticsRunnable)
        Log.i(TAG, "开始统计每秒接收字节数")
    }

    private fun stopBytesStatistics() {
        // 停止定时任务
        statisticsHandler.removeCallbacks(statisticsRunnable)
        Log.i(TAG, "停止统计每秒接收字节数")
    }

    @SuppressLint("MissingPermission")
    private fun setupNotifications(g: BluetoothGatt, characteristic: BluetoothGattCharacteristic?) {
        if (characteristic != null && (characteristic.properties and BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
            g.setCharacteristicNotification(characteristic, true)
            characteristic.getDescriptor(BleConst.CLIENT_CHAR_CONFIG_UUID)?.apply {
                value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
            }.also { g.writeDescriptor(it) }
        } else {
            Log.w(TAG, "特征不支持通知功能: ${characteristic?.uuid}")
        }
    }

    // 使用阻塞队列来缓存音频数据
    private val audioDataQueue = LinkedBlockingQueue<ByteArray>()
    /**
     * The thread started by startAudioQueueProcessing; cleanup interrupts it and clears this
     * reference.
     */
    private var audioQueueProcessorThread: Thread? = null

    /**
     * Methods are called on whatever thread raised the event, mostly the GATT callback thread, not
     * necessarily the main thread.
     */
    interface Callback {
        /**
         * Each advertisement is delivered as a one-element list with keys id, name, rssi and
         * uuids.
         */
        fun onScanResult(devices: List<Map<String, Any>>)
        fun onConnectionStateChanged(state: Int)
        fun onAudioDataReceived(data: ByteArray)
        fun onLeftAudioDataReceived(data: ByteArray)
        fun onWakeupSignalReceived()
        /**
         * infoType is the command byte of the frame; the map always carries success, command and
         * rawData, plus parsed fields for known commands.
         */
        fun onDeviceInfoReceived(infoType: Int, infoData: Map<String, Any>)
    }

    /**
     * Data is used only while an Opus decode stream runs: it goes into recordfile and then into
     * the queue for the processor thread. Otherwise the packet is dropped silently.
     */
    private fun processAudioData(data: ByteArray) {
        try {
            // 只在Opus解码器活动时进行处理
            if (opusManager?.isDecodeStream() == true) {
                // 保存到WAV文件
                recordfile?.saveAudioDataToWav(data)
                // 将音频数据放入队列，由处理线程负责写入Opus解码流
                audioDataQueue.offer(data)
            } 
        } catch (e: Exception) {
            Log.e(TAG, "处理音频数据异常: ${e.message}", e)
        }
    }

    /**
     * Handles 0xBB-headed replies. Only a frame whose size equals 4 plus its length byte and whose
     * last byte matches the CRC is accepted; for example a length byte of 3 requires a 7-byte
     * frame. A 3-byte frame passes the first check but then fails the length check.
     */
    private fun processDeviceResponse(data: ByteArray) {

        Log.d(TAG, "收到设备响应: ${data.joinToString(", ") { "0x${it.toUByte().toString(16)}" }}")

        // BB命令格式: 0xBB + CMD + DataLen + Data + CRC
        if (data.size < 3) {
            Log.e(TAG, "设备响应数据格式错误：数据长度过短")
            return
        }
        var startIdx =0
        val head = data[startIdx++] // BB
        val cmd = data[startIdx++].toInt() and 0xFF
        // Any 4-byte frame whose third byte is 0x00 is reported here as a failed command, before
        // the length and CRC checks. It still answers the command, so like any reply it reopens
        // isReply, cancels the reply timeout and sends the next queued command.
        if (data.size == 4 && data[startIdx].toInt() and 0xFF == 0x00) {
            Log.w(TAG, "命令 0x${cmd.toString(16)} 执行失败")
            synchronized(this) {
                isReply = true
                replyTimeoutHandler.removeCallbacks(replyTimeoutRunnable)
                processNextCommand()
            }
            val infoData = mapOf(
                "success" to false,
                "command" to cmd,
                "rawData" to byteArrayOf()
            )
            notifyDeviceInfoReceived(cmd,infoData)
            return
        }
        // Masked with 0xFF, so the length byte reads 0 to 255 and never goes negative.
        val dataLen = data[startIdx++].toInt() and 0xFF
        // 验证数据包长度
        val expectedTotalLength = 4 + dataLen // TAG(1) + CMD(1) + Length(1) + Data(n) + CRC(1)
        if (data.size != expectedTotalLength) {
            Log.e(TAG, "设备响应数据长度不匹配: 期望=$expectedTotalLength, 实际=${data.size}")
            return
        }
        // The CRC covers header, command, length and data, that is, everything except the last
        // byte.
        val dataToCheck = data.sliceArray(0 until (data.size - 1))
        val calculatedCrc = crc8Maxim(dataToCheck, dataToCheck.size)
        val receivedCrc = data[data.size - 1].toInt() and 0xFF
        if (calculatedCrc.toInt() and 0xFF != receivedCrc) {
            Log.e(TAG, "设备响应CRC校验失败: 计算=${calculatedCrc.toInt() and 0xFF}, 接收=$receivedCrc")
            return
        }
        // 提取实际数据部分
        val dataStartIdx = 3 // TAG(1) + CMD(1) + Length(1)
        val responseData = if (dataLen > 0) ByteArray(dataLen) else ByteArray(0)
        if (dataLen > 0) {
            System.arraycopy(data, dataStartIdx, responseData, 0, dataLen)
        }
        Log.d(TAG, "收到设备响应: CMD=0x${cmd.toString(16)}, 数据=${responseData.joinToString(", ") { "0x${it.toUByte().toString(16)}" }}")
        // Frames rejected above return before this block, so the gate stays closed until the
        // one-second timeout. Accepted replies open it before parsing, so the next queued command
        // goes out without waiting for the parse.
        synchronized(this) {
            isReply = true
            cmdReplyType = cmd
            replyTimeoutHandler.removeCallbacks(replyTimeoutRunnable)
            // 处理队列中的下一个命令
            processNextCommand()
        }
        // 根据命令类型存储设备信息
        when (cmd) {
            // An empty payload yields a map without a version key.
            BleConst.CMD_GET_VERSION -> {
                // 获取版本信息的响应
                val infoData = mutableMapOf(
                    "success" to true,
                    "command" to "versionInfo",
                    "rawData" to responseData
                )
                if (responseData.isNotEmpty()) {
                    var haveGetTarget = false
                    // Leading 0xFF bytes are dropped; after the first other byte every later byte
                    // is kept, 0xFF included. Bytes FF 01 02 FF give "1.2.255".
                    val targetVersion = responseData.map { it.toInt() and 0xFF }.filter { hex ->
                        if (haveGetTarget) true
                        else if (hex == 0xFF) false
                        else {
                            haveGetTarget = true
                            true
                        }
                    }.joinToString(".") { it.toString() }
                    infoData["version"] = targetVersion
                    Log.i(TAG, "接收到目标版本号: $targetVersion")
                }
                notifyDeviceInfoReceived(cmd,infoData)
            }
            BleConst.CMD_GET_PRODUCT_ID -> { // 获取耳机产品ID的响应
                val infoData = mutableMapOf(
                    "success" to true,
                    "command" to "productId",
                    "rawData" to responseData
                )
                if (responseData.isNotEmpty()) {
                    // Each byte is printed as unsigned decimal and joined with dots, so 0x12 0x34
                    // gives "18.52".
                    val productId = responseData.joinToString(".") { (it.toInt() and 0xFF).toString() }
                    infoData["productId"] = productId
                    Log.i(TAG, "接收到产品ID: $productId")
                }
                notifyDeviceInfoReceived(cmd,infoData)
            }
            BleConst.CMD_GET_COLOR_ID -> { // 获取耳机颜色ID的响应
                val infoData = mutableMapOf(
                    "success" to true,
                    "command" to "colorInfo",
                    "rawData" to responseData
                )
                if (responseData.isNotEmpty()) {
                    // Only the first byte is used, stored as a decimal string.
                    val colorId = responseData[0].toInt() and 0xFF
                    infoData["colorId"] = colorId.toString()
                    Log.i(TAG, "接收到耳机颜色ID: $colorId")
                }
                notifyDeviceInfoReceived(cmd,infoData)
            }
            BleConst.CMD_GET_BATTERY_INFO -> { // 获取耳机电量信息的响应
                val infoData = mutableMapOf(
                    "success" to true,
                    "command" to "batteryInfo",
                    "rawData" to responseData
                )
                // Fewer than 3 bytes leaves only rawData. Each byte holds a level in its low 7
                // bits and a charging flag in bit 7; 0xE4 decodes as level 100, charging.
                // batteryLevel repeats the left-ear value.
                if (responseData.size >= 3) {
                    // 第0字节：左耳电量(bit0~6) + 左耳充电状态(bit7, 0=不充电 1=充电)
                    val leftEarInfo = responseData[0].toInt() and 0xFF
                    val leftEarBattery = leftEarInfo and 0x7F // bit0~6: 电量(0-127)
                    val leftEarCharging = (leftEarInfo and 0x80) != 0 // bit7: 0=不充电 1=充电
                    // 第1字节：右耳电量(bit0~6) + 右耳充电状态(bit7, 0=不充电 1=充电)
                    val rightEarInfo = if (responseData.size > 1) responseData[1].toInt() and 0xFF else 0
                    val rightEarBattery = if (responseData.size > 1) rightEarInfo and 0x7F else 0 // bit0~6: 电量(0-127)
                    val rightEarCharging = if (responseData.size > 1) (rightEarInfo and 0x80) != 0 else false // bit7: 0=不充电 1=充电
                    // 第2字节：充电仓电量(bit0~6) + 充电仓充电状态(bit7, 0=不充电 1=充电)
                    val caseInfo = if (responseData.size > 2) responseData[2].toInt() and 0xFF else 0
                    val caseBattery = if (responseData.size > 2) caseInfo and 0x7F else 0 // bit0~6: 电量(0-127)
                    val caseCharging = if (responseData.size > 2) (caseInfo and 0x80) != 0 else false // bit7: 0=不充电 1=充电
                    infoData["leftEarBattery"] = leftEarBattery
                    infoData["leftEarCharging"] = leftEarCharging
                    infoData["rightEarBattery"] = rightEarBattery
                    infoData["rightEarCharging"] = rightEarCharging
                    infoData["caseBattery"] = caseBattery
                    infoData["caseCharging"] = caseCharging
                    infoData["batteryLevel"] = leftEarBattery

                    Log.i(TAG, "接收到电量信息: 左耳=$leftEarBattery% (${if(leftEarCharging)"充电中" else "未充电"}), 右耳=$rightEarBattery% (${if(rightEarCharging)"充电中" else "未充电"}), 充电仓=$caseBattery% (${if(!caseCharging)"未充电" else "充电中"})")
                }
                notifyDeviceInfoReceived(cmd,infoData)
            }

            // With 2 or more bytes the first is the codec status and the second the channel mode.
            // Decode-on, encode-on and A2DP-play close and recreate both recording files while the
            // description is built, and close closes both. A single 0x00 byte turns the result
            // into success=false with command "Error".
            BleConst.CMD_CONTROL_CODEC -> {
                val infoData = mutableMapOf(
                    "success" to true,
                    "command" to cmd,
                    "rawData" to responseData
                )
                // 编解码控制响应 - 2字节响应（编码/解码状态 + 声道模式）
                if (responseData.size >= 2) {
                    val codecStatus = responseData[0].toInt() and 0xFF
                    val channelMode = responseData[1].toInt() and 0xFF

                    // 编解码状态描述
                    val statusDesc = when (codecStatus) {
                        BleConst.CODEC_CONTROL_CLOSE -> {
                            "已关闭编解码"

                        }
                        BleConst.CODEC_CONTROL_DECODE_ON -> {
                            // 重新创建录音文件
                            recordfile1!!.closeFile()
                            recordfile1!!.creatingFiles()

                            recordfile!!.closeFile()
                            recordfile!!.creatingFiles()
                            "已打开解码"
                        }
                        BleConst.CODEC_CONTROL_ENCODE_ON -> {

                            // 重新创建录音文件
                            recordfile1!!.closeFile()
                            recordfile1!!.creatingFiles()

                            recordfile!!.closeFile()
                            recordfile!!.creatingFiles()
                            "已打开编码"
                        }
                        BleConst.CODEC_CONTROL_A2DP_PLAY -> {

                            // 重新创建录音文件
                            recordfile1!!.closeFile()
                            recordfile1!!.creatingFiles()

                            recordfile!!.closeFile()
                            recordfile!!.creatingFiles()
                            "A2DP播放模式"
                        }
                        else -> "未知状态($codecStatus)"
                    }
                    // A close status closes both files a second time after the when above; only
                    // the files are affected.
                    if (codecStatus == BleConst.CODEC_CONTROL_CLOSE ){
                        recordfile!!.closeFile()
                        recordfile1!!.closeFile()
                    }

                    // 声道模式描述
                    Log.d(TAG, "收到设备响应,channelMode: $channelMode")
                    val channelDesc = when (channelMode) {
                        BleConst.AUDIO_CHANNEL_LEFT -> "左声道"
                        BleConst.AUDIO_CHANNEL_RIGHT -> "右声道"
                        BleConst.AUDIO_CHANNEL_STEREO -> "立体声"
                        else -> "未知声道($channelMode)"
                    }

                    // 构建响应信息
                    infoData["codecStatus"] = codecStatus
                    infoData["channelMode"] = channelMode
                    infoData["statusDesc"] = statusDesc
                    infoData["channelDesc"] = channelDesc
                    Log.i(TAG, "编解码控制响应: $statusDesc, $channelDesc")
                } else if (responseData.size == 1){
                    val codecStatus = responseData[0].toInt() and 0xFF
                    if (codecStatus == 0x00 ){
                        Log.d(TAG, "收到设备响应:失败,codecStatus: $codecStatus")
                        infoData.putAll(mutableMapOf(
                            "success" to false,
                            "command" to "Error",
                            "rawData" to responseData
                        ))
                    }
                }
                notifyDeviceInfoReceived(cmd,infoData)
            }

            else -> { // 未知命令
                // Unknown commands still reach the callbacks, with the raw payload and
                // isUnknown=true.
                val infoData = mapOf(
                    "success" to true,
                    "command" to cmd,
                    "rawData" to responseData,
                    "isUnknown" to true
                )

                Log.d(TAG, "收到未知命令响应: 0x${cmd.toString(16)}")
                notifyDeviceInfoReceived(cmd,infoData)
            }
        }
    }

    /**
     * Handles 0xCC-headed reports, using the same length and CRC rules as replies. Reports leave
     * isReply, the timeout and commandQueue alone, so they never release a queued command, and
     * there is no 4-byte failure shortcut here.
     */
    private fun processDeviceNotification(data: ByteArray) {
        Log.d(TAG, "收到设备主动上报: ${data.joinToString(", ") { "0x${it.toUByte().toString(16)}" }}")
        // CC命令格式: 0xCC + 通知类型 + DataLen + Data + CRC
        // CC命令最小包长4字节：0xCC + CMD + DataLen + CRC
        if (data.size < 3) {
            Log.e(TAG, "设备主动上报数据格式错误：数据长度过短")
            return
        }
        var startIdx =0
        val head = data[startIdx++] // CC
        val cmd = data[startIdx++].toInt() and 0xFF
        val dataLen = data[startIdx++].toInt() and 0xFF
        // 验证数据包长度
        val expectedTotalLength = 4 + dataLen // TAG(1) + CMD(1) + Length(1) + Data(n) + CRC(1)
        if (data.size != expectedTotalLength) {
            Log.e(TAG, "设备主动上报数据长度不匹配: 期望=$expectedTotalLength, 实际=${data.size}")
            return
        }

        val dataToCheck = data.sliceArray(0 until (data.size - 1)) // 除了CRC字节的所有数据
        val calculatedCrc = crc8Maxim(dataToCheck, dataToCheck.size)
        val receivedCrc = data[data.size - 1].toInt() and 0xFF // 获取最后一个字节作为CRC
        if (calculatedCrc.toInt() and  0xFF != receivedCrc) {
            Log.e(TAG, "设备主动上报CRC校验失败: 计算=${calculatedCrc.toInt() and 0xFF}, 接收=$receivedCrc")
            return
        }
        val responseData = if (dataLen > 0) ByteArray(dataLen) else ByteArray(0)
        if (dataLen > 0) {
            System.arraycopy(data, 3, responseData, 0, dataLen)
        }
        // 处理设备主动上报
        Log.d(TAG, "收到设备主动上报: 类型=0x${cmd.toString(16)}, 数据=${responseData.joinToString(", ") { "0x${it.toUByte().toString(16)}" }}")
        // Battery reports decode exactly like the battery reply, adding isNotification=true.
        // Wake-up, start, pause and stop reports do not call notifyDeviceInfoReceived.
        when (cmd) {
            BleConst.CMD_GET_BATTERY_INFO -> { // 耳机电量信息上报
                val infoData = mutableMapOf(
                    "success" to true,
                    "command" to cmd,
                    "rawData" to responseData,
                    "isNotification" to true
                )
                if (responseData.size >= 3) {
                    // 第0字节：左耳电量(bit0~6) + 左耳充电状态(bit7, 0=不充电 1=充电)
                    val leftEarInfo = responseData[0].toInt() and 0xFF
                    val leftEarBattery = leftEarInfo and 0x7F // bit0~6: 电量(0-127)
                    val leftEarCharging = (leftEarInfo and 0x80) != 0 // bit7: 0=不充电 1=充电
                    // 第1字节：右耳电量(bit0~6) + 右耳充电状态(bit7, 0=不充电 1=充电)
                    val rightEarInfo = if (responseData.size > 1) responseData[1].toInt() and 0xFF else 0
                    val rightEarBattery = if (responseData.size > 1) rightEarInfo and 0x7F else 0 // bit0~6: 电量(0-127)
                    val rightEarCharging = if (responseData.size > 1) (rightEarInfo and 0x80) != 0 else false // bit7: 0=不充电 1=充电
                    // 第2字节：充电仓电量(bit0~6) + 充电仓充电状态(bit7, 0=不充电 1=充电)
                    val caseInfo = if (responseData.size > 2) responseData[2].toInt() and 0xFF else 0
                    val caseBattery = if (responseData.size > 2) caseInfo and 0x7F else 0 // bit0~6: 电量(0-127)
                    val caseCharging = if (responseData.size > 2) (caseInfo and 0x80) != 0 else false // bit7: 0=不充电 1=充电
                    infoData["leftEarBattery"] = leftEarBattery
                    infoData["leftEarCharging"] = leftEarCharging
                    infoData["rightEarBattery"] = rightEarBattery
                    infoData["rightEarCharging"] = rightEarCharging
                    infoData["caseBattery"] = caseBattery
                    infoData["caseCharging"] = caseCharging
                    infoData["batteryLevel"] = leftEarBattery
                    Log.i(TAG, "收到主动上报电量信息: 左耳=$leftEarBattery% (${if (leftEarCharging) "充电中" else "未充电"}), 右耳=$rightEarBattery% (${if (rightEarCharging) "充电中" else "未充电"}), 充电仓=$caseBattery% (${if (!caseCharging) "未充电" else "充电中"})")
                }
                notifyDeviceInfoReceived(cmd, infoData)
            }
            BleConst.CMD_WAKE_UP -> { // 唤醒词识别成功
                Log.i(TAG, "收到唤醒指令")
                notifyWakeupSignalReceived()
            }
            BleConst.CMD_START_RECORD -> { // 开始录音0x21
                // GlobalScope.launch with no dispatcher runs on Dispatchers.Default, so posting to
                // the main handler first only delays the start; toggleBleRecording itself runs off
                // the main thread.
                mainHandler.post {
                    GlobalScope.launch {
                        toggleBleRecording()
                    }
                }
                Log.i(TAG, "收到开始录音指令")
            }
            BleConst.CMD_PAUSE_RECORD -> { // 暂停录音0x22
                Log.i(TAG, "收到暂停录音指令")
            }
            BleConst.CMD_STOP_RECORD -> { // 停止录音0x23
                // Same hand-off as the start report, but calling saveBleRecording.
                mainHandler.post {
                    GlobalScope.launch {
                        saveBleRecording()
                    }
                }
                Log.i(TAG, "收到停止录音指令")
            }

            else -> { // 未知主动上报类型
                val infoData = mapOf(
                    "success" to true,
                    "command" to cmd,
                    "rawData" to responseData,
                    "isUnknown" to true,
                    "isNotification" to true
                )

                Log.d(TAG, "收到未知主动上报类型: 0x${cmd.toString(16)}")
                notifyDeviceInfoReceived(cmd,infoData)
            }
        }
    }

    /**
     * Returns false only when opusManager is null. A running decode stream is stopped and the PCM
     * buffer emptied before the options are set, so PCM from the previous session is not mixed
     * into the new one. The callback captures channel: mono PCM goes to recordfile1 and
     * writePcmData, anything else to writePcmData1.
     */
    private fun startOpusStreamDecoding(
        hasHeader: Boolean = false,
        channel: Int = 1,
        sampleRate: Int = 16000,
        packetSize: Int = 40
    ): Boolean {
        return if (opusManager == null) {
            Log.e(TAG, "OpusManager未初始化，无法开始解码")
            false
        } else {
            if (opusManager?.isDecodeStream() == true) {
                opusManager?.stopDecodeStream()
                Log.d(TAG, "已停止正在进行的Opus解码流")
            }
            // 清空音频数据缓冲区
            synchronized(audioDataBuffer) {
                audioDataBuffer.clear()
                Log.d(TAG, "开始解码前已清理音频数据缓存")
            }
            option!!.setHasHead(hasHeader)
            option!!.setChannel(channel)
            option!!.setSampleRate(sampleRate)
            option!!.setPacketSize(packetSize)
            Log.d(TAG, "准备开始Opus数据流解码, 参数: $option")
            val decodeCallback = object : DecodeStreamCallback(){
                override fun onResult(id: Int, data: ByteArray?) {
                    super.onResult(id, data)
                    if (channel == 1 ){
                        data?.let { recordfile1?.saveAudioDataToWav(it) }
                        writePcmData(data)
                    } else {
                        Log.d(TAG, "解码回调通知右声道收到音频数据，channel=$channel, id=$id")
                        writePcmData1(data)
                    }
                    synchronized(audioDataBuffer) {
                        // 缓存到音频数据缓冲区（PCM格式）
                        data?.let { pcmData ->
                            audioDataBuffer.addAll(pcmData.toList())
                            // 限制缓冲区大小，避免内存占用过大
                            while (audioDataBuffer.size >= AUDIO_CHUNK_SIZE) {
                                // PCM is handed on in 120-byte chunks, and any remainder waits for
                                // the next frame. A 320-byte PCM frame yields two chunks, with 80
                                // bytes left in the buffer.
                                val dataToSend = audioDataBuffer.take(AUDIO_CHUNK_SIZE)
                                // take copies the first 120 bytes and the subList clear removes
                                // them, so each pass through the loop shrinks the buffer by
                                // exactly one chunk.
                                audioDataBuffer.subList(0, AUDIO_CHUNK_SIZE).clear()

                                // 发送音频数据
                                if (channel == 2) {
                                    // Only a two-channel session dispatches chunks; with channel 1
                                    // they are removed from the buffer without being sent
                                    // anywhere.
                                    notifyAudioDataReceived(dataToSend.toByteArray())
                                }
                            }
                        }
                    }

                }
            }
            opusManager?.startDecodeStream(option, decodeCallback)
            true
        }
    }

    /**
     * Returns true only when a decode stream was running; the PCM buffer is cleared in that case
     * alone.
     */
    private fun stopOpusStreamDecoding(): Boolean {
        return if (opusManager != null && opusManager?.isDecodeStream() == true) {
            // 停止解码流
            opusManager?.stopDecodeStream()

            // 清空音频数据缓冲区
            synchronized(audioDataBuffer) {
                audioDataBuffer.clear()
                Log.d(TAG, "已清理音频数据缓存")
            }
            Log.i(TAG, "已停止Opus数据流解码")
            true
        } else {
            Log.d(TAG, "Opus数据流未在解码或OpusManager未初始化")
            false
        }
    }

    /**
     * Returns true without restarting anything when the encode stream already runs. Otherwise the
     * sender thread is started before the encode stream, so encoded output has a consumer from the
     * first frame.
     */
    private fun startOpusEncodeStream(): Boolean {
        return if (opusManager == null) {
            Log.e(TAG, "OpusManager未初始化，无法开始编码")
            false
        } else if (opusManager?.isEncodeStream() == true) {
            Log.d(TAG, "Opus编码流已在运行")
            true
        } else {
            // 启动编码发送线程
            startAudioSendThread()
            val encodeCallback = object : EncodeStreamCallback() {
                override fun onResult(id: Int, data: ByteArray?) {
                    data?.let {
                        // 将编码后的音频数据添加到发送队列
                        addAudioDataToSendQueue(it)
                    }
                }
            }
            opusManager?.startEncodeStream(encodeCallback)
            true
        }
    }
    
    /**
     * 停止Opus数据流编码
     * @return 是否成功停止
     */
    private fun stopOpusEncodeStream(): Boolean {
        // Stops the encoder first and then the sender thread; stopping the thread clears the send
        // queue and byte buffer, so chunks not yet written are dropped.
        return if (opusManager != null && opusManager?.isEncodeStream() == true) {
            // 停止编码流
            opusManager?.stopEncodeStream()
            
            // 停止发送线程
            stopAudioSendThread()
            
            Log.i(TAG, "已停止Opus数据流编码")
            true
        } else {
            Log.d(TAG, "Opus数据流未在编码或OpusManager未初始化")
            false
        }
    }
    
    /**
     * Encoded bytes accumulate until at least 120 are present, then whole 120-byte chunks are
     * queued; 100 bytes and then another 100 give one chunk, with 80 bytes left waiting.
     */
    internal fun addAudioDataToSendQueue(data: ByteArray) {
        try {
            // 将编码后的音频数据添加到缓冲区
            audioBuffer.addAll(data.toList())
            
            // 当缓冲区达到一定大小时，准备发送
            while (audioBuffer.size >= AUDIO_CHUNK_SIZE) {
                val chunk = ByteArray(AUDIO_CHUNK_SIZE)
                for (i in 0 until AUDIO_CHUNK_SIZE) {
                    // Each byte is taken from the front of the list, so the remainder moves down
                    // and the next chunk starts at index 0.
                    chunk[i] = audioBuffer.removeAt(0)
                }
                
                // 添加到发送队列
                if (!audioSendQueue.offer(chunk)) {
                    Log.w(TAG, "音频发送队列已满，丢弃数据块")
                    break
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "处理音频数据异常: ${e.message}", e)
        }
    }
    
    /**
     * Only one live sender thread at a time. poll waits at most 100 ms, so the flag is re-read at
     * least that often; after each sent chunk the thread sleeps 60 ms, capping the rate at one
     * 120-byte chunk per 60 ms, i.e. 2000 bytes per second. An interrupt during poll or sleep ends
     * the loop.
     */
    private fun startAudioSendThread() {
        if (audioSendThread?.isAlive == true) {
            Log.d(TAG, "音频发送线程已在运行")
            return
        }
        isAudioSending.set(true)
        audioSendThread = Thread {
            Log.i(TAG, "音频发送线程已启动")
            while (isAudioSending.get() && !Thread.currentThread().isInterrupted) {
                try {
                    // 从队列中获取音频数据块
                    val chunk = audioSendQueue.poll(100, TimeUnit.MILLISECONDS)
                    if (chunk != null) {
                        // 发送音频数据
                        sendAudioChunk(chunk)
                        // 控制发送间隔
                        Thread.sleep(AUDIO_SEND_INTERVAL)
                    }
                } catch (e: InterruptedException) {
                    Log.d(TAG, "音频发送线程被中断")
                    break
                } catch (e: Exception) {
                    Log.e(TAG, "音频发送线程异常: ${e.message}", e)
                }
            }
            Log.i(TAG, "音频发送线程已停止")
        }.apply {
            name = "AudioSendThread"
            start()
        }
    }
    
    /**
     * Does not wait for the thread to finish; it exits on its next flag check or at the interrupt.
     */
    private fun stopAudioSendThread() {
        isAudioSending.set(false)
        audioSendThread?.interrupt()
        audioSendQueue.clear()
        audioBuffer.clear()
        Log.i(TAG, "音频发送线程已停止，队列和缓冲区已清空")
    }
    
    @SuppressLint("MissingPermission")
    private fun sendAudioChunk(chunk: ByteArray, retryCount: Int = 0) {
        try {
            // 检查蓝牙连接状态
            if (callWriteChar == null || bluetoothGatt == null) {
                Log.e(TAG, "蓝牙连接或特征值未准备就绪")
                return
            }
            
            // 在主线程中发送，使用Handler确保线程安全
            audioSendHandler.post {
                try {
                    // 发送数据
                    callWriteChar?.value = chunk
                    val success = bluetoothGatt?.writeCharacteristic(callWriteChar) == true
                    if (success) {
                        // Counts only writes the stack accepted; statisticsRunnable zeroes the
                        // count once a second.
                        bytesSentInCurrentSecond += chunk.size
                        Log.d(TAG, "成功发送音频数据块，大小: ${chunk.size} 字节")
                    } else {
                        Log.e(TAG, "发送音频数据块失败，大小: ${chunk.size} 字节")
                        // 详细诊断失败原因
                        val errorMsg = StringBuilder("发送音频数据块失败，大小: ${chunk.size} 字节")
                        
                        // 检查BluetoothGatt状态
                        if (bluetoothGatt == null) {
                            errorMsg.append(" - 原因: BluetoothGatt为空")
                        } else {
                            // 检查连接状态
                            val connectionState = bluetoothManager.getConnectionState(bluetoothGatt!!.device, BluetoothProfile.GATT)
                            when (connectionState) {
                                BluetoothGatt.STATE_DISCONNECTED -> errorMsg.append(" - 原因: 设备已断开连接")
                                BluetoothGatt.STATE_CONNECTING -> errorMsg.append(" - 原因: 设备正在连接中")
                                BluetoothGatt.STATE_CONNECTED -> {
                                    // 检查特征值状态
                                    if (callWriteChar == null) {
                                        errorMsg.append(" - 原因: 写入特征值为空")
                                    } else {
                                        val charProperties = callWriteChar!!.properties
                                        val canWrite = charProperties and BluetoothGattCharacteristic.PROPERTY_WRITE != 0
                                        val canWriteNoResponse = charProperties and BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE != 0
                                        
                                        if (!canWrite && !canWriteNoResponse) {
                                            errorMsg.append(" - 原因: 特征值不支持写入操作")
                                        } else {
                                            // 检查数据大小
                                            if (chunk.size > 512) {
                                                errorMsg.append(" - 原因: 数据块过大 (${chunk.size} > 512字节)")
                                            } else {
                                                // 其他可能的失败原因
                                                errorMsg.append(" - 原因: 未知错误，可能是设备忙碌或缓冲区满")
                                            }
                                        }
                                    }
                                }
                                BluetoothGatt.STATE_DISCONNECTING -> errorMsg.append(" - 原因: 设备正在断开连接")
                                else -> errorMsg.append(" - 原因: 未知连接状态($connectionState)")
                            }
                        }
                        
                        // 检查蓝牙适配器状态
                        if (bluetoothAdapter?.isEnabled != true) {
                            errorMsg.append(" - 蓝牙适配器未启用")
                        }
                        
                        Log.e(TAG, errorMsg.toString())
                    }
                } catch (e: Exception) {
                    Log.e(TAG, "发送音频数据块异常: ${e.message}", e)
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "发送音频数据块异常: ${e.message}", e)
        }
    }

    @SuppressLint("MissingPermission")
    fun getDeviceVersion(): Boolean {
        Log.i(TAG, "获取耳机版本号...")
        return sendCommand(BleConst.CMD_GET_VERSION.toByte(), byteArrayOf(0xFF.toByte()))
    }

    @SuppressLint("MissingPermission")
    fun getProductId(): Boolean {
        Log.i(TAG, "获取耳机产品ID...")
        return sendCommand(BleConst.CMD_GET_PRODUCT_ID.toByte(), byteArrayOf(0xFF.toByte()))
    }

    @SuppressLint("MissingPermission")
    fun getColorId(): Boolean {
        Log.i(TAG, "获取耳机颜色ID...")
        return sendCommand(BleConst.CMD_GET_COLOR_ID.toByte(), byteArrayOf(0xFF.toByte()))
    }

    @SuppressLint("MissingPermission")
    fun getBatteryInfo(): Boolean {
        Log.i(TAG, "获取耳机电量信息...")
        return sendCommand(BleConst.CMD_GET_BATTERY_INFO.toByte(), byteArrayOf(0xFF.toByte()))
    }

    @SuppressLint("MissingPermission")
    fun closeCodec(): Boolean {
        Log.i(TAG, "关闭编解码...")
        return sendCommand(BleConst.CMD_CONTROL_CODEC.toByte(), byteArrayOf(BleConst.CODEC_CONTROL_CLOSE.toByte(), BleConst.AUDIO_CHANNEL_RIGHT.toByte()))
    }

    /**
     * While true, connect() without an address does nothing; connect(address) is not affected.
     */
    @SuppressLint("MissingPermission")
    var isEnterOta: Boolean = false

    /**
     * The local mono decoder (16 kHz, packet size 40) starts before the command, because
     * processAudioData drops audio that arrives while no decode stream runs. The return value
     * reflects only sendCommand.
     */
    fun openDecoder(): Boolean {
        // 启动Opus数据流解码
        startOpusStreamDecoding(
            false,
            1,  // 音频通道数
            16000,  // 采样率
            40  // 包大小
        )
        Log.i(TAG, "打开解码0xA1")
        return sendCommand(BleConst.CMD_CONTROL_CODEC.toByte(), byteArrayOf(BleConst.CODEC_CONTROL_DECODE_ON.toByte(), BleConst.AUDIO_CHANNEL_RIGHT.toByte()))
    }

    @SuppressLint("MissingPermission")
    fun openA2DPDecoder(): Boolean {
        Log.i(TAG, "打开编码 0xA2")
        startOpusEncodeStream()
        startOpusStreamDecoding(
            false,
            2,  // 音频通道数
            16000,  // 采样率
            80 // 包大小
        )
        return sendCommand(BleConst.CMD_CONTROL_CODEC.toByte(), byteArrayOf(BleConst.CODEC_CONTROL_A2DP_PLAY.toByte(), BleConst.AUDIO_CHANNEL_RIGHT.toByte()))
    }

    @SuppressLint("MissingPermission")
    fun playA2DP(): Boolean {
        Log.i(TAG, "切换至A2DP播放模式...")
        return sendCommand(BleConst.CMD_PLAY_A2DP.toByte())
    }

    @SuppressLint("MissingPermission")
    fun openEncoder(): Boolean {
        Log.i(TAG, "打开编码0xB1")
        startOpusStreamDecoding(
            false,
            1,  // 音频通道数
            16000,  // 采样率
            40  // 包大小
        )
        return sendCommand(BleConst.CMD_CONTROL_CODEC.toByte(), byteArrayOf(BleConst.CODEC_CONTROL_ENCODE_ON.toByte(), BleConst.AUDIO_CHANNEL_RIGHT.toByte()))
    }

    @SuppressLint("MissingPermission")
    fun setChannelMode(channelMode: Int): Boolean {
        when (channelMode) {
            BleConst.AUDIO_CHANNEL_LEFT -> Log.i(TAG, "设置左声道模式...")
            BleConst.AUDIO_CHANNEL_RIGHT -> Log.i(TAG, "设置右声道模式...")
            BleConst.AUDIO_CHANNEL_STEREO -> Log.i(TAG, "设置立体声模式...")
            else -> {
                Log.e(TAG, "无效的声道模式: $channelMode")
                return false
            }
        }
        val channelData = channelMode.toByte()
        return sendCommand(BleConst.CMD_CONTROL_CODEC.toByte(), byteArrayOf(BleConst.CODEC_CONTROL_DECODE_ON.toByte(),channelData ))
    }


    @SuppressLint("MissingPermission")
    fun volumeUp(): Boolean {
        Log.i(TAG, "设备音量增加...")
        return sendCommand(BleConst.CMD_VOLUME_UP.toByte())
    }

    @SuppressLint("MissingPermission")
    fun volumeDown(): Boolean {
        Log.i(TAG, "设备音量减小...")
        return sendCommand(BleConst.CMD_VOLUME_DOWN.toByte())
    }

    /**
     * Based on the LiveData only, so it turns true as soon as CONNECTED is posted, before services
     * are discovered and while commands still fail in checkConn.
     */
    val isConnected: Boolean get() = connectionState.value == BluetoothProfile.STATE_CONNECTED
    /**
     * Commands need the GATT, a resolved write characteristic and a CONNECTED state; until
     * onServicesDiscovered finds writeChar, sendCommand returns false.
     */
    private fun checkConn() = bluetoothGatt != null && writeChar != null && connectionState.value == BluetoothProfile.STATE_CONNECTED

    // 获取当前连接的设备地址
    fun getConnectedDeviceAddress(): String? {
        return if (bluetoothGatt != null) {
            bluetoothGatt?.device?.address
        } else {
            null
        }
    }

    /**
     * Tears down in order: scanning, GATT, the processor thread, the sender thread and buffers,
     * the encode and decode streams, then OpusManager and BleRecord; clearing initialized lets
     * initialize build everything again. Registered callbacks stay until removeCallback or
     * clearCallbacks.
     */
    fun cleanup() {
        stopScan()
        scanHandler.removeCallbacksAndMessages(null)
        disconnectGatt()
        audioQueueProcessorThread?.interrupt()
        audioQueueProcessorThread = null
        audioDataQueue.clear()
        stopAudioSendThread()
        synchronized(audioDataBuffer) {
            audioDataBuffer.clear()
            Log.d(TAG, "已清理音频数据缓存")
        }
        Log.d(TAG, "音频解码线程和队列处理线程已清理")
        stopOpusEncodeStream()
        // 停止Opus数据流解码
        stopOpusStreamDecoding()
        // 释放OpusManager资源
        opusManager?.release()
        opusManager = null
        option = null
        Log.d(TAG, "OpusManager已释放")
        bleRecord?.cleanup()
        bleRecord = null
        initialized = false
    }

    @Synchronized
    private fun sendCommand(cmdType: Byte, cmdData: ByteArray = byteArrayOf()): Boolean {
        if (!checkConn()) {
            Log.e(TAG, "发送命令失败: 设备未连接")
            return false
        }
        return try {
            val dataLength = cmdData.size
            val commandPacket = ByteArray(4 + dataLength)
            commandPacket[0] = BleConst.APP_REQUEST_HEADER // 帧头
            commandPacket[1] = cmdType // 命令类型
            // The length is a single byte, so data longer than 255 bytes would wrap in this field.
            commandPacket[2] = dataLength.toByte() // 数据长度
            if (dataLength > 0) {
                System.arraycopy(cmdData, 0, commandPacket, 3, dataLength)
            }
            // 计算CRC（包含帧头、命令、长度和数据）
            val dataToCheck = commandPacket.sliceArray(0 until (3 + dataLength))
            val crc = crc8Maxim(dataToCheck, dataToCheck.size)
            commandPacket[3 + dataLength] = crc
            Log.d(TAG, "发送命令: CMD=0x${cmdType.toUByte().toString(16)}, 长度=$dataLength, 数据=${cmdData.joinToString(", ") { "0x${it.toUByte().toString(16)}" }}, CRC=0x${crc.toUByte().toString(16)}")
            writeChar!!.value = commandPacket
            if (isReply) {
                // writeChar uses WRITE_TYPE_NO_RESPONSE, so true means only that the stack
                // accepted the write; the device's reply frame is what closes the gate.
                if (bluetoothGatt?.writeCharacteristic(writeChar) == true) {
                    isReply = false
                    // If no valid reply comes within 1000 ms, replyTimeoutRunnable reopens the
                    // gate and sends the next queued frame.
                    replyTimeoutHandler.postDelayed(replyTimeoutRunnable, 1000)
                    true
                }  else {
                    commandQueue.remove(commandPacket)
                    false
                }
            } else {
                commandQueue.offer(commandPacket)
                true
            }
        } catch (e: Exception) {
            Log.e(TAG, "发送命令异常: ${e.message}", e)
            false
        }
    }

    @Synchronized
    @SuppressLint("MissingPermission")
    private fun processNextCommand() {
        if (commandQueue.isNotEmpty()) {
            val commandPacket = commandQueue.poll()
            writeChar!!.value = commandPacket
            if (bluetoothGatt?.writeCharacteristic(writeChar) == true) {
                isReply = false
                replyTimeoutHandler.postDelayed(replyTimeoutRunnable, 1000)
                Log.d(TAG, "发送队列中的下一个命令")
            }
        }
    }

    /**
     * MSB-first CRC-8 with polynomial 0x31, initial value 0 and no final XOR, over the first
     * length bytes. The single byte 0x01 shifts left seven times to 0x80, and the eighth shift
     * XORs in the polynomial, giving 0x31.
     */
    private fun crc8Maxim(data: ByteArray, length: Int): Byte {
        var crc = 0x00
        for (i in 0 until length) {
            crc = crc xor (data[i].toInt() and 0xFF)
            for (j in 0 until 8) {
                crc = if ((crc and 0x80) != 0) {
                    ((crc shl 1) xor 0x31) and 0xFF
                } else {
                    (crc shl 1) and 0xFF
                }
            }
        }
        return crc.toByte()
    }
    
    /**
     * Each callback is wrapped in its own try, so one that throws does not stop the rest; every
     * notify method below follows the same pattern.
     */
    private fun notifyScanResult(devices: List<Map<String, Any>>) {
        callbacks.forEach { callback ->
            try {
                callback.onScanResult(devices)
            } catch (e: Exception) {
                Log.e(TAG, "分发扫描结果回调异常", e)
            }
        }
    }

    private fun notifyConnectionStateChanged(state: Int) {
        callbacks.forEach { callback ->
            try {
                callback.onConnectionStateChanged(state)
            } catch (e: Exception) {
                Log.e(TAG, "分发连接状态回调异常", e)
            }
        }
    }
    // Decoded PCM goes on through OpusDecodeStreamListener: mono as it is, two-channel split into
    // the right channel (onAudioDataReceived) and the left (onLeftAudioDataReceived).
    private val pcmListener = OpusDecodeStreamListener(Ref.BooleanRef())
    /**
     * Both forwarders pass the PCM, possibly null, to the same listener.
     */
    private fun writePcmData(data: ByteArray?) = pcmListener.onDecodeStream(data)
    private fun writePcmData1(data: ByteArray?) = pcmListener.onDecodeStream(data)

    /**
     * Internal so the listener can reach it; the decode callback calls it with 120-byte chunks
     * only in a two-channel session.
     */
    internal fun notifyAudioDataReceived(data: ByteArray) {
        callbacks.forEach { callback ->
            try {
                callback.onAudioDataReceived(data)
            } catch (e: Exception) {
                Log.e(TAG, "分发音频数据回调异常", e)
            }
        }
    }
    /**
     * Counterpart of notifyAudioDataReceived for left-channel PCM.
     */
    internal fun notifyLeftAudioDataReceived(data: ByteArray) {
        callbacks.forEach { callback ->
            try {
                callback.onLeftAudioDataReceived(data)
            } catch (e: Exception) {
                Log.e(TAG, "分发音频数据回调异常", e)
            }
        }
    }

    /**
     * With isWakeup true every callback gets the signal; with it false only callbacks whose class
     * simple name equals one fixed string do, so renaming that class changes who is notified.
     */
    private fun notifyWakeupSignalReceived() {
        callbacks.forEach { callback ->
            try {
                if (isWakeup){
                    callback.onWakeupSignalReceived()
                } else { //两个只处理一个
                    if (callback.javaClass.simpleName == "BleServicePlugin") {
                        callback.onWakeupSignalReceived()
                    }
                }

            } catch (e: Exception) {
                Log.e(TAG, "分发唤醒信号回调异常", e)
            }
        }

    }
    private fun notifyDeviceInfoReceived(infoType: Int, infoData: Map<String, Any>) {
        callbacks.forEach { callback ->
            try {
                callback.onDeviceInfoReceived(infoType, infoData)
            } catch (e: Exception) {
                Log.e(TAG, "分发设备信息回调异常", e)
            }
        }
    }
    /**
     * Values 1, 2 and 3 are the BluetoothDevice LE PHY constants for 1M, 2M and Coded.
     */
    private fun getPhyString(phy: Int): String {
        return when (phy) {
            1 -> "1M"
            2 -> "2M"
            3 -> "Coded"
            else -> "Unknown($phy)"
        }
    }

    /**
     * Created in initialize and closed or recreated by codec-control replies; those replies
     * dereference both with !!, so they must not be set to null while a session runs.
     */
    var recordfile: RecordingFile? = null
    var recordfile1: RecordingFile? = null
    /**
     * Set from BleRecord.getInstance in initialize; cleanup calls its cleanup and drops the
     * reference.
     */
    internal var bleRecord: BleRecord? = null
    /**
     * 启动音频队列处理线程
     * 负责从队列中获取音频数据并写入Opus编解码
     */
    private fun startAudioQueueProcessing() {
        // Takes queued audio packets in arrival order and writes each to OpusManager, keeping
        // decoding off the GATT callback thread. While opusManager is null the packets are
        // discarded; an interrupt, sent by cleanup, ends the loop.
        audioQueueProcessorThread = Thread {
            while (!Thread.currentThread().isInterrupted) {
                try {
                    // 从队列中获取音频数据
                    val audioData = audioDataQueue.take()

                    // 写入Opus编解码流
                    opusManager?.writeAudioStream(
                        audioData,
                    )
                } catch (e: InterruptedException) {
                    Log.d(TAG, "音频队列处理线程被中断")
                    break
                } catch (e: Exception) {
                    Log.e(TAG, "音频队列处理异常: ${e.message}", e)
                }
            }
        }.apply {
            name = "AudioQueueProcessor"
            start()
        }
    }
    /**
     * Null until initialize succeeds and again after cleanup; every Opus path checks it before
     * use.
     */
    private var opusManager: OpusManager?=null
    // 音频缓冲区，用于收集Opus解码后的PCM数据
    private val audioDataBuffer = mutableListOf<Byte>()
    // 音频数据块大小（字节）
    private const val AUDIO_CHUNK_SIZE = 120
    /**
     * Chooses how notifyWakeupSignalReceived fans out: true for all callbacks, false for the one
     * matching class name.
     */
    var isWakeup = true
    /**
     * True means no command is awaiting a reply. Set false after a command write succeeds, and
     * back to true by a reply, the timeout or disconnectGatt. It and commandQueue are used under
     * BleService's lock: commands come from the caller's thread, replies from the GATT callback
     * thread and the timeout from the main thread.
     */
    var isReply = true

    // Opus编解码参数
    internal var option: OpusOption? = null

    // 音频数据发送相关变量
    private val audioSendQueue = LinkedBlockingQueue<ByteArray>()
    /**
     * Checked with isAlive in startAudioSendThread; it is not cleared when the thread stops.
     */
    private var audioSendThread: Thread? = null
    /**
     * Main-looper handler, so every audio characteristic write runs on the main thread.
     */
    private val audioSendHandler = Handler(Looper.getMainLooper())
    /**
     * Loop flag for the sender thread; stopAudioSendThread clears it together with the interrupt.
     */
    private val isAudioSending = AtomicBoolean(false)
    
    // 音频发送间隔（毫秒）
    private const val AUDIO_SEND_INTERVAL = 60L
    
    // 音频数据缓冲区，用于按固定大小分块发送
    private val audioBuffer = mutableListOf<Byte>()
    
    // 重试相关变量
    private const val MAX_RETRY_COUNT = 1
    private const val RETRY_DELAY = 30L
    
    // 统计相关变量
    private var bytesReceivedInCurrentSecond = 0 // 当前秒接收的字节数
    /**
     * Increased on the main thread by successful audio writes and zeroed by statisticsRunnable.
     */
    private var bytesSentInCurrentSecond = 0 // 当前秒发送的字节数
    /**
     * Start of the current one-second window.
     */
    private var lastStatisticsTime = System.currentTimeMillis() // 上次统计时间
    private val statisticsHandler = Handler(Looper.getMainLooper())
    /**
     * Reposts itself every 1000 ms until stopBytesStatistics removes it; whenever at least 1000 ms
     * have passed since the window start, both counters go back to 0 and a new window begins.
     * Inside this object expression, this is the Runnable itself, which is what postDelayed
     * reposts.
     */
    private val statisticsRunnable = object : Runnable {
        override fun run() {
            val currentTime = System.currentTimeMillis()
            // 每秒更新一次统计数据
            if (currentTime - lastStatisticsTime >= 1000) {
                bytesReceivedInCurrentSecond = 0
                bytesSentInCurrentSecond = 0
                lastStatisticsTime = currentTime
            }
            // 继续定时检查
            statisticsHandler.postDelayed(this, 1000)
        }
    }


    /**
     * Main-looper handler carrying only the reply timeout, which is armed after each command write
     * and removed when a reply arrives.
     */
    private val replyTimeoutHandler = Handler(Looper.getMainLooper())
    /**
     * In this lambda this refers to BleService, so the block takes the same monitor as sendCommand
     * and processNextCommand. It acts only while a reply is still awaited, opening the gate and
     * sending the next queued frame.
     */
    private val replyTimeoutRunnable = Runnable {
        synchronized(this) {
            if (!isReply) {
                Log.w(TAG, "命令响应超时，自动重置 isReply 为 true")
                isReply = true
                processNextCommand()
            }
        }
    }



    /**
     * 扫描结果回调
     */
    private val scanCallback = object : ScanCallback() {
        // Every advertisement is passed to callbacks before any name check. A result is kept only
        // when its address is already in the list (the entry is replaced) or its name contains one
        // of two fixed substrings; either case stops the scan, so a scan ends at its first kept
        // device.
        override fun onScanResult(type: Int, result: ScanResult) {
            val device = result.device ?: return
            // Called for its log line; the returned map is not used here.
            printDeviceInfo(result)

            try {
                // 解析服务UUID
                val data = result.scanRecord?.serviceUuids
                val uuids = data?.map { uuid -> uuid.uuid.toString() } ?: emptyList()
                // 上报结果
                val scanMap = mapOf(
                    "id" to device.address,
                    "name" to (device.name ?: "未知"),
                    "rssi" to result.rssi,
                    "uuids" to uuids
                )
                notifyScanResult(listOf(scanMap))

                // 添加设备到扫描结果（去重）
                val idx = scanResults.indexOfFirst { it.device.address == device.address }
                if (idx >= 0) {
                    scanResults[idx] = result
                    stopScan()
                } else {
                    if (device.name?.contains("DeapSound") == true) {
                        scanResults.add(result)
                        stopScan()
                        Log.d(TAG, "添加目标设备到扫描结果: ${device.name} (${device.address})")
                    } else if (device.name?.contains("DeepSound") == true){
                        scanResults.add(result)
                        stopScan()
                        Log.d(TAG, "添加目标设备到扫描结果: ${device.name} (${device.address})")
                    }
                }
            } catch (e: Exception) {
                Log.e(TAG, "上报扫描结果异常: ${e.message}", e)
            }
        }

        // stopScan can return early or throw, so the flag is cleared again here to let startScan
        // run later.
        override fun onScanFailed(errorCode: Int) {
            Log.e(TAG, "扫描失败 error=$errorCode")
            stopScan()
            isScanning = false
        }
    }

    /**
     * GATT 回调
     */
    private val gattCallback = object : BluetoothGattCallback() {
        // Success with CONNECTED posts CONNECTED, reads the PHY, asks for the 2M PHY in both
        // directions and starts service discovery. Any DISCONNECTED, whatever its status, posts
        // DISCONNECTED and closes the GATT; every other combination posts STATE_ERROR and closes
        // it.
        @SuppressLint("MissingPermission")
        @RequiresApi(Build.VERSION_CODES.O)
        override fun onConnectionStateChange(g: BluetoothGatt, status: Int, newState: Int) {
            if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
                // 更新连接状态为已连接
                updateConnectionState(BluetoothProfile.STATE_CONNECTED)
                
                // 尝试设置2M PHY
                try {
                    // The result arrives in onPhyRead; setPreferredPhy is only a request, and the
                    // outcome is reported in onPhyUpdate.
                    g.readPhy()
                    // 设置首选PHY为2M，如果设备支持
                    g.setPreferredPhy(BluetoothDevice.PHY_LE_2M_MASK, BluetoothDevice.PHY_LE_2M_MASK, BluetoothDevice.PHY_OPTION_NO_PREFERRED)
                    Log.d(TAG, "已请求设置PHY为2M")
                } catch (e: Exception) {
                    Log.w(TAG, "设置PHY失败: ${e.message}，将使用默认1M PHY")
                }
                
                // Discovery runs once per connection; onServicesDiscovered resolves the
                // characteristics and starts the notification setup.
                g.discoverServices()
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                updateConnectionState(BluetoothProfile.STATE_DISCONNECTED)
                disconnectGatt()
            } else {
                // 4: 连接失败
                updateConnectionState(BleConst.STATE_ERROR)
                disconnectGatt()
            }
        }
        
        // 读取PHY状态回调
        override fun onPhyRead(gatt: BluetoothGatt, txPhy: Int, rxPhy: Int, status: Int) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                Log.i(TAG, "当前PHY状态: TX=${getPhyString(txPhy)}, RX=${getPhyString(rxPhy)}")
            } else {
                Log.w(TAG, "读取PHY状态失败: status=$status")
            }
        }
        
        // PHY更新回调
        override fun onPhyUpdate(gatt: BluetoothGatt, txPhy: Int, rxPhy: Int, status: Int){
            if (status == BluetoothGatt.GATT_SUCCESS) {
                Log.i(TAG, "PHY更新成功: TX=${getPhyString(txPhy)}, RX=${getPhyString(rxPhy)}")
            } else {
                when (status) {
                    6 -> Log.w(TAG, "设备不支持PHY更新，将继续使用1M PHY进行通信")
                    133 -> Log.w(TAG, "PHY更新出现一般性错误，可能是设备兼容性问题")
                    else -> Log.w(TAG, "PHY更新失败: status=$status")
                }
            }
        }

        // On failure STATE_ERROR is posted but the GATT stays open. A missing service leaves its
        // characteristics null, which disables commands (no writeChar) or audio notifications (no
        // audioChar).
        override fun onServicesDiscovered(g: BluetoothGatt, status: Int) {
            if (status != BluetoothGatt.GATT_SUCCESS){
                updateConnectionState(BleConst.STATE_ERROR)
                return
            }
            val service = g.getService(BleConst.PRIMARY_SERVICE_UUID)
            notifyChar = service?.getCharacteristic(BleConst.NOTIFY_CHAR_UUID)
            writeChar = service?.getCharacteristic(BleConst.WRITE_CHAR_UUID)
            val audioService = g.getService(BleConst.AUDIO_SERVICE_UUID)
            audioChar = audioService?.getCharacteristic(BleConst.RECEIVE_AUDIO_CHAR_UUID)

            // 开始统计每秒接收字节数
            startBytesStatistics()
            // Command frames are written without waiting for an ATT write response, so the
            // device's reply frame serves as the acknowledgement.
            writeChar?.writeType = BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE
            // 设置音频通知
            if (audioChar != null) {
                setupNotifications(g, audioChar)
                Log.i(TAG, "音频服务特征找到并设置通知")
            } else {
                Log.w(TAG, "音频服务特征未找到")
            }
            // Audio notifications are enabled before the command channel's notifications. Only one
            // descriptor write may be pending, so after the audio one the command channel's follows
            // in onDescriptorWrite.
            if (audioChar == null) setupNotifications(g, notifyChar)
        }

        // Dispatch is by characteristic UUID: audio packets are counted and sent to
        // processAudioData; on the notify characteristic the first byte decides between a reply
        // (0xBB header) and a report (0xCC header); anything else is only logged.
        override fun onCharacteristicChanged(g: BluetoothGatt, c: BluetoothGattCharacteristic) {
            // 只负责接收数据并按特征分发
            val value = c.value ?: return
            when (c.uuid) {
                BleConst.RECEIVE_AUDIO_CHAR_UUID -> {
                    // 音频数据处理
                    bytesReceivedInCurrentSecond += value.size
                    processAudioData(value)
                }

                BleConst.NOTIFY_CHAR_UUID -> {
                    // 类型判断
                    when {
                        value.isNotEmpty() && value[0] == BleConst.DEVICE_RESPONSE_HEADER -> {
                            // ACK响应类型
                            processDeviceResponse(value)
                        }
                        value.isNotEmpty() && value[0] == BleConst.DEVICE_NOTIFY_HEADER -> {
                            // 主动上报类型
                            processDeviceNotification(value)
                        }
                        else -> {
                            Log.d(TAG, "收到未知数据: ${value.joinToString(", ") { "0x%02X".format(it) }}")
                        }
                    }
                }
                else -> {
                    Log.d(TAG, "收到未知特征数据: ${c.uuid}, 数据=${value.joinToString(", ") { "0x%02X".format(it) }}")
                }
            }
        }

        // With no-response writes this only logs; it does not touch the command gate.
        override fun onCharacteristicWrite(g: BluetoothGatt, c: BluetoothGattCharacteristic, status: Int) {
            // 只记录写入结果
            Log.i(TAG, "写入 ${if (status == BluetoothGatt.GATT_SUCCESS) "成功" else "失败"}")
        }

        // Chains the second descriptor write: once the audio characteristic's descriptor
        // completes, successfully or not, the notify characteristic is set up. That second write
        // completes here without further action.
        override fun onDescriptorWrite(g: BluetoothGatt, d: BluetoothGattDescriptor, status: Int) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                Log.i(TAG, "通知描述符写入成功: ${d.characteristic.uuid}")
            }
            if (d.characteristic.uuid == BleConst.RECEIVE_AUDIO_CHAR_UUID) setupNotifications(g, notifyChar)
        }
    }

}
