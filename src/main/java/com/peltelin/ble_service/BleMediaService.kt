/*
 * Runs a foreground Android service that brings up a BLE link and a voice chat agent. Each start
 * command stores its Intent, copies any configuration extras into a private SharedPreferences
 * file, and reads the full configuration back with defaults. That configuration goes to
 * BleAgent.initialize once both required keys are non-empty. Start commands carrying the scan
 * action are debounced, then launch a coroutine on the IO dispatcher that connects BleService if
 * it is not already connected. The running flag lives in the companion, so it is shared across the
 * process and is flipped in onCreate and onDestroy.
 */
package com.peltelin.ble_service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.IBinder
import android.util.Log
import androidx.core.app.NotificationCompat
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/**
 * 语音助手代理服务
 * 负责初始化语音交互代理并处理BLE扫描连接请求
 */
class BleMediaService : Service(), CoroutineScope {

    /**
     * Companion state is per process, not per instance: isRunning is set true in onCreate and
     * false in onDestroy, and isServiceRunning reads it without needing a service reference.
     */
    companion object {
        private const val TAG = "BleMediaService"

        // 通知相关常量
        private const val NOTIFICATION_ID = 1002
        private const val CHANNEL_ID = "ble_media_service_channel"

        // 服务运行状态
        private val isRunning = AtomicBoolean(false)

        // SharedPreferences 相关常量 - 统一配置文件名称
        private const val PREF_NAME = "lanridor_config"

        /**
         * Each name is used both as an Intent extra name in extractConfigFromIntent and as a
         * SharedPreferences key, so renaming one changes the caller's contract and where stored
         * values are found.
         */
        private const val KEY_AZURE_SPEECH_KEY = "azureSpeechKey"
        private const val KEY_AZURE_SPEECH_REGION = "azureSpeechRegion"
        private const val KEY_OPENAI_API_KEY = "openaiApiKey"
        private const val KEY_OPENAI_BASE_URL = "openaiBaseUrl"
        private const val KEY_OPENAI_MODEL = "openaiModel"
        private const val KEY_OPENAI_VISION_MODEL = "openaivisionModel"
        private const val KEY_SYSTEM_PROMPT = "systemPrompt"
        private const val KEY_MCP_SERVER = "mcpServer"
        private const val KEY_VOLCANO_APP_ID = "volcanoAppId"
        private const val KEY_VOLCANO_TOKEN = "volcanoToken"
        private const val KEY_SERVER_URL = "serverurl"
        private const val KEY_USER_TOKEN = "usertoken"
        private const val KEY_MUSICSERVICE_TYPE = "musicServiceType"

        /**
         * Supported languages arrive as a string ArrayList extra, are stored as one comma-joined
         * string, and are split back into a list on read.
         */
        private const val KEY_SUPPORTED_LANGUAGES = "supportedLanguages"

        fun isServiceRunning(): Boolean = isRunning.get()
    }

    // 协程相关
    private val job = SupervisorJob()
    /**
     * Coroutines launched here run on the IO dispatcher under a SupervisorJob, so one failed child
     * does not cancel the scope; cancel() in onDestroy ends them all.
     */
    override val coroutineContext: CoroutineContext
        get() = Dispatchers.IO + job

    /**
     * initializeChatAgent reads this field rather than taking a parameter, so onStartCommand must
     * assign it first.
     */
    private var currentIntent: Intent? = null

    /**
     * Set only after BleAgent.initialize returns true; until then every start command retries
     * initialization.
     */
    private var isChatAgentInitialized = false

    /** 扫描去抖：记录上次扫描时间 */
    private var lastScanTime = 0L
    /**
     * With a scan accepted at 1000 ms, a request at 1500 ms (500 < 800) is dropped and one at 1900
     * ms proceeds.
     */
    private val SCAN_DEBOUNCE_MS = 800L

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        Log.i(TAG, "BLE代理服务正在创建...")
        isRunning.set(true)
        // The foreground notification is posted in onCreate, before any start command is handled.
        startForeground(NOTIFICATION_ID, createNotification())
        BleService.initialize(applicationContext)
        Log.i(TAG, "BLE代理服务已启动")
    }

    override fun onStartCommand(
        intent: Intent?,
        flags: Int,
        startId: Int
    ): Int {
        Log.i(TAG, "BleAgentService.onStartCommand: ${intent?.action}")

        // 保存当前的Intent用于初始化ChatAgent
        currentIntent = intent

        // 检查并初始化ChatAgent（传递Intent）
        if (!isChatAgentInitialized) {
            // Runs synchronously on the calling thread; a null Intent, as on a sticky restart,
            // yields no extras and falls back to the stored configuration.
            initializeChatAgent()
        }

        // 只有在action=com.peltelin.ble_service.ACTION_BLE_SCAN时才执行扫描
        if (intent?.action == "com.peltelin.ble_service.ACTION_BLE_SCAN") {
            // 扫描去抖：忽略短时间内重复触发
            val now = System.currentTimeMillis()
            // lastScanTime starts at 0, so the first scan passes; it is updated only when a scan
            // proceeds, so dropped requests do not extend the window.
            if (now - lastScanTime < SCAN_DEBOUNCE_MS) {
                return START_STICKY
            }
            lastScanTime = now
           checkBleConnection()
        }


        return START_STICKY
    }


    /**
     * 检查并初始化ChatAgent，Intent中的配置会先保存到SharedPreferences
     */
    private fun initializeChatAgent() {
        try {
            val prefs = applicationContext.getSharedPreferences(PREF_NAME, MODE_PRIVATE)
            // Intent values take precedence because they are written first and everything is then
            // read back from preferences; apply() updates the in-memory values at once, so the
            // read sees them.
            val intentConfig = extractConfigFromIntent(currentIntent)

            // 如果Intent中有配置参数，则保存到SharedPreferences
            if (intentConfig.isNotEmpty()) {
                Log.d(TAG, "从Intent中获取到配置参数，保存到SharedPreferences")
                saveConfigToPreferences(intentConfig, prefs)
            }

            // 从SharedPreferences读取最终配置
            val config = getConfigFromPreferences(prefs)
            Log.d(TAG, "当前配置参数: ${config.keys}")

            // 检查必要的配置是否完整
            val azureSpeechKey = config["azureSpeechKey"]?.toString() ?: ""
            val openaiApiKey = config["openaiApiKey"]?.toString() ?: ""

            // Both keys default to empty in getConfigFromPreferences, so a key that is neither
            // supplied nor stored stops initialization here.
            if (azureSpeechKey.isEmpty() || openaiApiKey.isEmpty()) {
                Log.w(TAG, "语音代理初始化失败: API密钥未配置")
                return
            }

            // 检查ChatAgent是否已经初始化，避免重复初始化
            if (isChatAgentInitialized) {
                Log.d(TAG, "ChatAgent已经初始化，跳过")
                return
            }

            // 只有在配置完整且未初始化时才启动
            if (config.isNotEmpty()) {
                Log.i(TAG, "开始初始化ChatAgent")
                // A false result or an exception leaves the flag unset, so the next start command
                // tries again.
                val success = BleAgent.initialize(applicationContext, config)
                if (success) {
                    isChatAgentInitialized = true
                    Log.i(TAG, "语音交互代理初始化成功")
                } else {
                    Log.e(TAG, "语音交互代理初始化失败")
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "初始化语音交互代理时发生异常", e)
        }
    }

    /**
     * 从Intent中提取配置参数
     */
    private fun extractConfigFromIntent(intent: Intent?): Map<String, Any> {
        // Only extras that are present are copied; empty strings still pass here and are filtered
        // when saving, while an empty language list is skipped.
        val config = mutableMapOf<String, Any>()

        intent?.let {
            // 语音服务配置
            it.getStringExtra(KEY_AZURE_SPEECH_KEY)?.let { config[KEY_AZURE_SPEECH_KEY] = it }
            it.getStringExtra(KEY_AZURE_SPEECH_REGION)?.let { config[KEY_AZURE_SPEECH_REGION] = it }

            // AI服务配置
            it.getStringExtra(KEY_OPENAI_API_KEY)?.let { config[KEY_OPENAI_API_KEY] = it }
            it.getStringExtra(KEY_OPENAI_BASE_URL)?.let { config[KEY_OPENAI_BASE_URL] = it }
            it.getStringExtra(KEY_OPENAI_MODEL)?.let { config[KEY_OPENAI_MODEL] = it }
            it.getStringExtra(KEY_OPENAI_VISION_MODEL)?.let { config[KEY_OPENAI_VISION_MODEL] = it }
            it.getStringExtra(KEY_SYSTEM_PROMPT)?.let { config[KEY_SYSTEM_PROMPT] = it }

            // MCP服务配置
            it.getStringExtra(KEY_MCP_SERVER)?.let { config[KEY_MCP_SERVER] = it }

            it.getStringExtra(KEY_VOLCANO_APP_ID)?.let { config[KEY_VOLCANO_APP_ID] = it }
            it.getStringExtra(KEY_VOLCANO_TOKEN)?.let { config[KEY_VOLCANO_TOKEN] = it }

            // 音乐服务配置
            it.getStringExtra(KEY_SERVER_URL)?.let { config[KEY_SERVER_URL] = it }
            it.getStringExtra(KEY_USER_TOKEN)?.let { config[KEY_USER_TOKEN] = it }
            it.getStringExtra(KEY_MUSICSERVICE_TYPE)?.let { config[KEY_MUSICSERVICE_TYPE] = it }

            // 多语言配置
            it.getStringArrayListExtra(KEY_SUPPORTED_LANGUAGES)?.let { list ->
                if (list.isNotEmpty()) {
                    config[KEY_SUPPORTED_LANGUAGES] = list
                }
            }
        }

        Log.i(TAG, "从Intent中提取到配置参数: ${config.keys}")
        return config
    }

    /**
     * 保存配置到SharedPreferences
     */
    private fun saveConfigToPreferences(config: Map<String, Any>, prefs: SharedPreferences) {
        val editor = prefs.edit()

        // Empty strings are not written, so an empty extra cannot clear a stored value; values
        // that are neither String nor List are ignored, and a list is stored only for the
        // languages key.
        config.forEach { (key, value) ->
            when (value) {
                is String -> {
                    if (value.isNotEmpty()) {
                            editor.putString(key, value)
                    }
                }
                is List<*> -> {
                    if (key == KEY_SUPPORTED_LANGUAGES) {
                        // 将字符串列表保存为逗号分隔的字符串
                        val stringList = value.filterIsInstance<String>()
                        if (stringList.isNotEmpty()) {
                            editor.putString(key, stringList.joinToString(","))
                        }
                    }
                }
            }
        }

        editor.apply()
    }

    /**
     * 从SharedPreferences读取配置
     */
    private fun getConfigFromPreferences(prefs: SharedPreferences): Map<String, Any> = buildMap {
            // 语音服务配置 - 符合ChatAgent格式
            put(KEY_AZURE_SPEECH_KEY, getConfigString(prefs, KEY_AZURE_SPEECH_KEY, ""))
            // Every key except supported languages is put into the result, using the given default
            // when nothing is stored.
            put(KEY_AZURE_SPEECH_REGION, getConfigString(prefs, KEY_AZURE_SPEECH_REGION, "eastasia"))

            // AI服务配置 - 符合ChatAgent格式
            put(KEY_OPENAI_API_KEY, getConfigString(prefs, KEY_OPENAI_API_KEY, ""))
            put(KEY_OPENAI_BASE_URL, getConfigString(prefs, KEY_OPENAI_BASE_URL, "https://api.openai.com/v1"))
            put(KEY_OPENAI_MODEL, getConfigString(prefs, KEY_OPENAI_MODEL, "gpt-3.5-turbo"))
            put(KEY_OPENAI_VISION_MODEL, getConfigString(prefs, KEY_OPENAI_VISION_MODEL, "gpt-4-vision-preview"))
            put(KEY_SYSTEM_PROMPT, getConfigString(prefs, KEY_SYSTEM_PROMPT, ""))

            // MCP服务配置 - 符合ChatAgent格式
            put(KEY_MCP_SERVER, getConfigString(prefs, KEY_MCP_SERVER, ""))

            put(KEY_VOLCANO_APP_ID, getConfigString(prefs, KEY_VOLCANO_APP_ID, ""))
            put(KEY_VOLCANO_TOKEN, getConfigString(prefs, KEY_VOLCANO_TOKEN, ""))

            // 音乐服务配置
            put(KEY_SERVER_URL, getConfigString(prefs, KEY_SERVER_URL, ""))
            put(KEY_USER_TOKEN, getConfigString(prefs, KEY_USER_TOKEN, ""))
            put(KEY_MUSICSERVICE_TYPE, getConfigString(prefs, KEY_MUSICSERVICE_TYPE, ""))

            // 多语言配置 - 将字符串转换为列表
            val supportedLanguagesStr = getConfigString(prefs, KEY_SUPPORTED_LANGUAGES, "")
            if (supportedLanguagesStr.isNotEmpty()) {
                // The stored string "en-US, ,zh-CN" becomes ["en-US", "zh-CN"]: the parts are
                // trimmed and blanks removed.
                val languagesList = supportedLanguagesStr.split(",").map { it.trim() }.filter { it.isNotEmpty() }
                if (languagesList.isNotEmpty()) {
                    put(KEY_SUPPORTED_LANGUAGES, languagesList)
                }
            }
        }

    private fun getConfigString(prefs: SharedPreferences, key: String, defaultValue: String): String {
        // getString's result is platform-typed, so the elvis guarantees callers a non-null String.
        return prefs.getString(key, defaultValue) ?: defaultValue
    }

    override fun onDestroy() {
        Log.i(TAG, "BLE代理服务正在销毁...")
        // Cancelling the scope before clearing the flag stops any pending connect coroutine while
        // the service still reports running.
        cancel()
        isRunning.set(false)
        super.onDestroy()
    }


    /**
     * 检查并连接蓝牙设备
     */
    private fun checkBleConnection() {
        Log.i(TAG, "checkBleConnection收到连接请求")

        try {
            // 启动协程
            launch {
                // A connection attempt is made only when BleService reports that it is not
                // connected.
                if (!BleService.isConnected) {
                    BleService.connect()
                }
            }

        }catch (e: Exception) {
            Log.e(TAG, "连接设备失败: ${e.message}", e)
        }
    }



    /**
     * 创建前台服务通知
     */
    private fun createNotification(): Notification {
        val notificationManager = getSystemService(
            Context.NOTIFICATION_SERVICE
        ) as NotificationManager

        // 创建通知渠道
        val channel = NotificationChannel(
            CHANNEL_ID, "语音助手代理服务", NotificationManager
                .IMPORTANCE_LOW
        )
        // Creating a channel whose ID already exists does not reset settings the user has changed,
        // so this runs on every onCreate.
        notificationManager.createNotificationChannel(channel)

        // 创建通知点击意图
        val intent = packageManager.getLaunchIntentForPackage(packageName)
        // getLaunchIntentForPackage can return null; then no content intent is attached and
        // tapping the notification opens nothing.
        intent?.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
        val pendingIntent = intent?.let {
            // FLAG_IMMUTABLE is required for PendingIntents on recent Android versions;
            // FLAG_UPDATE_CURRENT makes request code 0 reuse and refresh any existing one.
            PendingIntent.getActivity(
                this, 0, it,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
        }

        // 创建通知
        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle("Echomeet")
            .setContentText("语音助手代理服务运行中")
            .setSmallIcon(android.R.drawable.ic_dialog_info) // 使用默认图标
            .apply { if (pendingIntent != null) setContentIntent(pendingIntent) }
            .build()
    }
}
