/*
 * Keeps one process-wide recorder that captures audio into a WAV file, times the capture and
 * reports each state change to Flutter as a map on an event sink. toggleRecording moves through
 * the timer states: starting creates a timestamped file under filesDir/MeetingAudio, opens the
 * capture and the BleService encoder and starts the timer. Pausing stops microphone capture and
 * the codec, and resuming restarts them, each alongside the timer. saveRecording resets the timer,
 * closes the file, then renames it or moves a marked file into DestAudio, and clears the name and
 * mark state. Audio bytes reach the file through the BleService.Callback method
 * onAudioDataReceived, timer ticks share state with pause, reset and start under the instance
 * lock, and every event reaches the sink on the main thread.
 */
package com.peltelin.ble_service

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.peltelin.ble_service.tools.RecordFile
import com.peltelin.ble_service.tools.SimpleAudioReceiver
import io.flutter.plugin.common.EventChannel
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.Timer
import java.util.TimerTask

/**
 * The private constructor leaves getInstance as the only way to obtain the recorder.
 */
class BleRecord private constructor(private val context: Context) : BleService.Callback {

    /**
     * Bound to the main looper so that sendEvent and timer ticks can hand event delivery to the
     * main thread.
     */
    private val handler = Handler(Looper.getMainLooper())

    // 事件回调
    private var statusEventSink: EventChannel.EventSink? = null

    // 音频相关
    private var audioStream: SimpleAudioReceiver? = null
    /**
     * Base name without the .wav extension of the file being written; readable outside the class
     * but set only here.
     */
    var fileName = DEFAULT_FILE_NAME
        private set
    /**
     * Target name used by saveRecording; when it differs from fileName, the file is renamed on
     * save.
     */
    private var newName = DEFAULT_FILE_NAME
    /**
     * True from a successful start until save; a save while false only resets the timer and closes
     * the codec.
     */
    private var isRecording = false
    /**
     * Selects moving the file into DestAudio instead of renaming it; saveRecording clears it.
     */
    private var isMarked = false

    /**
     * Wall-clock start of the current running span; null while paused or stopped.
     */
    private var lastStartTime: Long? = null

    // 持续时长计时相关
    private var seconds = 0
    private var timer: Timer? = null
    /**
     * Running time summed across all spans, so a resume continues from where the pause left off.
     */
    private var elapsedMilliseconds: Long = 0
    /**
     * Also serves as the recording state that toggleRecording switches on.
     */
    private var timerStatus = TimerStatus.STOPPED

    companion object {
        private const val TAG = "BleRecord"
        private const val DEFAULT_FILE_NAME = "liveRecording"
        private const val AUDIO_DIR = "MeetingAudio"
        private const val DEST_DIR = "DestAudio"

        /**
         * Volatile lets the unlocked first read in getInstance see an instance published by
         * another thread.
         */
        @Volatile
        private var instance: BleRecord? = null

        fun getInstance(context: Context): BleRecord {
            return instance ?: synchronized(this) {
                // Checks again under the lock so that two racing first calls build only one
                // instance; the first caller's application context is kept and later contexts are
                // ignored.
                instance ?: BleRecord(context.applicationContext).also { instance = it }
            }
        }
    }

    /**
     * 设置事件通道
     */
    fun setEventSink(eventSink: EventChannel.EventSink?) {
        // With a null sink, sendEvent drops every event.
        this.statusEventSink = eventSink
    }

    /**
     * 切换标记状态
     */
    fun toggleMarked() {
        // Can be toggled at any time, even before a recording starts, and the value stays until
        // saveRecording resets it.
        isMarked = !isMarked
        val flutterData = mapOf(
            "type" to "bleRecord",
            "isMarked" to isMarked
        )
        sendEvent(
            statusEventSink,
            flutterData,
            "发送bleRecord数据异常"
        )
    }

    /**
     * 设置保存时使用的新文件名
     */
    fun setNewName(name: String) {
        // startRecording overwrites newName, so only a name set after the recording starts takes
        // effect at save.
        newName = name
    }

    /**
     * 切换录音状态
     */
    suspend fun toggleRecording() {
        try {
            // Repeated calls run start, pause, resume, pause and so on; only saveRecording returns
            // the state to STOPPED.
            when (timerStatus) {
                TimerStatus.STOPPED -> startRecording()
                TimerStatus.RUNNING -> {
                    pauseRecording()
                }
                TimerStatus.PAUSED -> {
                    resumeRecording()
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error toggling recording", e)
        }
    }

    /**
     * 开始录音
     */
    private suspend fun startRecording() {
        try {
            // 准备录音目录
            val directory = File(context.filesDir, AUDIO_DIR)
            if (!directory.exists()) {
                directory.mkdirs()
            }

            // 生成录音文件名
            val dateFormat = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US)
            val timestamp = dateFormat.format(Date())
            val recordingFileName = "${DEFAULT_FILE_NAME}_${timestamp}"

            // 设置录音路径并开始录音
            enableRecord("${directory.path}/${recordingFileName}.wav")
            // fileName and newName start out equal, so saveRecording leaves an unmarked file alone
            // unless setNewName supplied a different name afterwards.
            fileName = recordingFileName
            newName = recordingFileName
            isRecording = true

            // 开启硬件服务
            startHardwareServices()

            // 启动计时器
            startTimer()

            // 发送录音状态更新通知
            val flutterData = mapOf(
                "type" to "bleRecord",
                "isRecording" to isRecording
            )
            sendEvent(
                statusEventSink,
                flutterData,
                "发送bleRecord数据异常"
            )

            Log.d(TAG, "Recording started: $recordingFileName")
        } catch (e: Exception) {
            Log.e(TAG, "Error starting recording", e)
        }
    }

    /**
     * 启动录音
     */
    private fun enableRecord(
        filePath: String,
        audioDataCallback: SimpleAudioReceiver.AudioDataCallback? = null
    ) {
        Log.i(TAG, "开启录音:$filePath")

        // 初始化音频流
        if (audioStream == null) {
            // The receiver is created and initialised once, then reused for every later recording
            // because nothing resets audioStream.
            audioStream = SimpleAudioReceiver(context)
            audioStream!!.initAudioRecord()
        }
        if (audioStream!!.recordfile == null) {
            audioStream!!.recordfile = RecordFile()
        }

        // 开始录音
        audioStream!!.startAudioRecord(audioDataCallback)
        // Capture is started first, then the existing RecordFile is closed and pointed at the new
        // path.
        audioStream!!.recordfile!!.closeFile(true)
        audioStream!!.recordfile!!.creatingFiles(filePath)
    }

    /**
     * 开启硬件服务
     */
    private fun startHardwareServices() {
        audioStream?.recordfile?.setAudioConfig(16000, 1)
        BleService.openEncoder()
    }

    /**
     * 暂停录音
     */
    private suspend fun pauseRecording() {
        try {
            // 停止连续录音
            pauseRecord()

            // 停止计时器
            pauseTimer()

            Log.d(TAG, "Recording paused")
        } catch (e: Exception) {
            Log.e(TAG, "Error pausing recording", e)
        }
    }

    /**
     * 暂停录音
     */
    private fun pauseRecord() {
        Log.i(TAG, "停止连续录音:")

        // Without a RecordFile, neither capture nor codec is touched, but pauseRecording still
        // pauses the timer.
        if (audioStream!!.recordfile == null) {
            return
        }
        // 暂停录音
        audioStream!!.stopMicrophoneCapture()

        // 关闭编解码器
        BleService.closeCodec()
    }

    /**
     * 恢复录音
     */
    private suspend fun resumeRecording() {
        try {
            // 继续录音
            resumeRecord()

            // 启动计时器
            startTimer()

            Log.d(TAG, "Recording resumed")
        } catch (e: Exception) {
            Log.e(TAG, "Error resuming recording", e)
        }
    }

    /**
     * 恢复录音
     */
    private fun resumeRecord() {
        // Counterpart of pauseRecord; resumeRecording calls startTimer afterwards, which continues
        // from the preserved elapsedMilliseconds.
        Log.i(TAG, "继续录音:")

        if (audioStream!!.recordfile == null) {
            return
        }
        // 继续录音
        audioStream!!.resumeRecord()

        // 开启编码器
        BleService.openEncoder()
    }

    /**
     * 保存录音
     */
    public suspend fun saveRecording() {
        try {
            // 重置计时器
            resetTimer()

            // 关闭编解码器
            BleService.closeCodec()

            // 如果未在录音状态，直接返回
            if (!isRecording) {
                return
            }

            // 停止录音
            stopRecord()

            // 处理重命名或移动存档
            if (isMarked || fileName != newName) {
                val sourceDir = File(context.filesDir, AUDIO_DIR)

                if (isMarked) {
                    // 创建目标目录
                    val destDir = File(context.filesDir, DEST_DIR)
                    if (!destDir.exists()) {
                        destDir.mkdirs()
                    }

                    // 移动文件到已标记目录
                    moveFile(
                        "${sourceDir.path}/$fileName.wav",
                        "${destDir.path}/$newName.wav"
                    )
                } else {
                    // 重命名文件
                    renameFile("${sourceDir.path}/$fileName.wav", newName)
                }
            }

            // 重置为默认状态
            resetToDefaultState()
            isRecording = false

            // 发送录音状态更新通知
            val flutterData = mapOf(
                "type" to "bleRecord",
                "isRecording" to isRecording,
                "isMarked" to isMarked
            )
            sendEvent(
                statusEventSink,
                flutterData,
                "发送bleRecord数据异常"
            )

            Log.d(TAG, "Recording saved")
        } catch (e: Exception) {
            Log.e(TAG, "Error saving recording", e)
        }
    }

    /**
     * 停止录音
     */
    private fun stopRecord() {
        Log.i(TAG, "关闭录音:")

        // Unlike pause and resume, this tolerates a null audioStream, such as a save before any
        // recording.
        if (audioStream == null || audioStream!!.recordfile == null) {
            return
        }

        // 停止录音并关闭文件
        audioStream!!.stopMicrophoneCapture()
        audioStream!!.recordfile!!.closeFile(true)
    }

    /**
     * 移动文件
     */
    private fun moveFile(sourcePath: String, destPath: String): Boolean {
        Log.i(TAG, "移动文件到新路径:")

        // saveRecording ignores the Boolean that moveFile and renameFile return.
        if (audioStream!!.recordfile == null) {
            return false;
        }
        audioStream!!.recordfile!!.moveFile(sourcePath, destPath)
        return true
    }

    /**
     * 重命名文件
     */
    private fun renameFile(filePath: String, newName: String): Boolean {
        Log.i(TAG, "重命名指定路径的音频文件:$filePath")

        if (audioStream!!.recordfile == null) {
            return false;
        }
        audioStream!!.recordfile!!.renameFile(filePath, newName)
        return true
    }

    /**
     * 重置为默认状态
     */
    private fun resetToDefaultState() {
        fileName = DEFAULT_FILE_NAME
        newName = DEFAULT_FILE_NAME
        isMarked = false
    }

    /**
     * 开始计时器
     */
    @Synchronized
    private fun startTimer() {
        // Guards against a second start, which would otherwise create a second Timer thread
        // ticking in parallel.
        if (timerStatus == TimerStatus.RUNNING) {
            return
        }

        timerStatus = TimerStatus.RUNNING
        // Opens a new span; elapsedMilliseconds is left untouched, so time from before a pause is
        // kept.
        lastStartTime = System.currentTimeMillis()

        val flutterData = mapOf(
            "type" to "bleRecord",
            "timerStatus" to timerStatus.name
        )
        sendEvent(
            statusEventSink,
            flutterData,
            "发送bleRecord数据异常"
        )

        // Each start or resume gets a fresh Timer, because pauseTimer and resetTimer cancel the
        // old one and null the field.
        timer = Timer()
        scheduleNextUpdate()
    }

    /**
     * 安排下一次计时更新
     */
    private fun scheduleNextUpdate() {
        // A null timer means pause or reset ran, so the chain of ticks ends here.
        if (timer == null) return

        timer?.schedule(object : TimerTask() {
            override fun run() {
                // Ticks and the pause, resume and reset calls hold the same lock, so a tick sees
                // either the running timer or the state they left, never a timer half cancelled.
                synchronized(this@BleRecord) {
                    // 检查计时器是否被取消或暂停
                    if (timerStatus != TimerStatus.RUNNING) {
                        // Catches a tick that fired just as a pause or reset was taking the lock.
                        return
                    }

                    // 计算新的秒数
                    val now = System.currentTimeMillis()
                    val start = lastStartTime

                    if (start != null) {
                        // Time is measured from the wall clock, not counted per tick. For example,
                        // ticks arriving 230 ms and 210 ms apart add 440 ms, and seconds becomes
                        // elapsedMilliseconds / 1000 with the fraction truncated.
                        elapsedMilliseconds += now - start
                        lastStartTime = now
                        seconds = (elapsedMilliseconds / 1000).toInt()

                        // 在主线程上发送秒数，但不影响精确计时
                        handler.post {
                            val flutterData = mapOf(
                                "type" to "bleRecord",
                                "seconds" to seconds
                            )
                            sendEvent(
                                statusEventSink,
                                flutterData,
                                "发送bleRecord数据异常"
                            )
                        }
                    }

                    // 安排下一次更新，使用递归方式确保精确计时
                    if (timerStatus == TimerStatus.RUNNING) {
                        // Each tick schedules the next one 200 ms after it runs, so the spacing
                        // stretches with tick work, while the measured elapsed time does not
                        // drift.
                        scheduleNextUpdate()
                    }
                }
            }
        }, 200) // 每200毫秒更新一次
    }

    /**
     * 暂停计时器
     */
    @Synchronized
    private fun pauseTimer() {
        if (timerStatus != TimerStatus.RUNNING) {
            return
        }

        // The status changes under the lock before the timer is cancelled, so any tick already
        // waiting exits at its status check.
        timerStatus = TimerStatus.PAUSED
        timer?.cancel()
        timer = null

        val flutterData = mapOf(
            "type" to "bleRecord",
            "timerStatus" to timerStatus.name
        )
        sendEvent(
            statusEventSink,
            flutterData,
            "发送bleRecord数据异常"
        )

        // 记录暂停时累计的时间
        val now = System.currentTimeMillis()
        // Adds the final partial span. For example, 1,500 ms of running makes elapsedMilliseconds
        // 1,500, and seconds keeps the value from the last tick.
        lastStartTime?.let {
            elapsedMilliseconds += (now - it)
            lastStartTime = null
        }
    }

    /**
     * 重置计时器
     */
    @Synchronized
    private fun resetTimer() {
        // Also sends seconds as 0 so the displayed count clears together with the STOPPED status.
        timer?.cancel()
        timer = null
        elapsedMilliseconds = 0
        lastStartTime = null
        seconds = 0
        timerStatus = TimerStatus.STOPPED

        val flutterData = mapOf(
            "type" to "bleRecord",
            "timerStatus" to timerStatus.name,
            "seconds" to seconds
        )
        sendEvent(
            statusEventSink,
            flutterData,
            "发送bleRecord数据异常"
        )
    }

    /**
     * 清理资源
     */
    @Synchronized
    fun cleanup() {
        // Stops the ticks only; timerStatus, elapsed time and the audio stream keep their values.
        timer?.cancel()
        timer = null
    }

    /**
     * 通用发送事件方法，处理线程切换问题
     */
    private fun <T> sendEvent(
        eventSink: EventChannel.EventSink?,
        data: T,
        errorPrefix: String
    ) {
        if (eventSink == null) return

        // On the main thread the event is delivered at once; from any other thread it is posted,
        // and a failure in success is only logged either way.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            try {
                eventSink.success(data)
            } catch (e: Exception) {
                Log.e(TAG, "$errorPrefix: ${e.message}", e)
            }
        } else {
            handler.post {
                try {
                    eventSink.success(data)
                } catch (e: Exception) {
                    Log.e(TAG, "$errorPrefix: ${e.message}", e)
                }
            }
        }
    }

    // 实现回调接口方法
    override fun onAudioDataReceived(data: ByteArray) {
        // Bytes are forwarded whenever a receiver exists, and nothing in this class clears it once
        // it has been created.
        audioStream?.saveAudioDataTo(data)
    }

    /**
     * Left-channel audio and the other BleService events are not handled by this recorder.
     */
    override fun onLeftAudioDataReceived(data: ByteArray) {}

    override fun onDeviceInfoReceived(infoType: Int, infoData: Map<String, Any>) {
    }

    override fun onConnectionStateChanged(state: Int) {
    }

    override fun onWakeupSignalReceived() {
    }

    override fun onScanResult(devices: List<Map<String, Any>>) {
    }
}
