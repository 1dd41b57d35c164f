/*
 * Translates text through a signed HTTP translation API behind the translation-service interface.
 * initialize copies keys and options from a config map into mutable fields, and translateText
 * works only after it succeeded. Each call runs on the IO dispatcher through a retry loop around
 * performTranslation, which maps locale tags to short codes, builds a JSON body, signs it with
 * HMAC-SHA256 headers and posts it with a blocking OkHttp call. The response JSON is searched in
 * several shapes for a translation and otherwise for an error message. dispose clears the
 * initialized flag and shuts down the client's dispatcher and connection pool.
 */
package com.peltelin.azure_speech

import android.util.Log
import com.peltelin.azure_speech.IntegratedSpeechTranslationService.TranslationResult
import com.peltelin.azure_speech.IntegratedSpeechTranslationService.TranslationServiceInterface
import java.net.URLEncoder
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.TimeUnit
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/**
 * 火山引擎翻译服务接口实现
 */
class VolcanoTranslationServiceImpl : TranslationServiceInterface {

    /**
     * ACTION, VERSION and SERVICE feed both the URL query and the signed canonical query, and
     * SERVICE and ALGORITHM also appear in the credential scope and Authorization header.
     */
    companion object {
        private const val TAG = "VolcanoTranslationService"

        // API相关常量
        private const val ACTION = "TranslateText"
        private const val VERSION = "2020-06-01"
        private const val SERVICE = "translate"
        private const val BASE_URL = "https://translate.volcengineapi.com"
        /**
         * ENDPOINT is only the path written into the canonical request; the POST itself goes to
         * baseUrl.
         */
        private const val ENDPOINT = "/"
        private const val ALGORITHM = "HMAC-SHA256"
    }

    // HTTP客户端
    private val httpClient = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .writeTimeout(30, TimeUnit.SECONDS)
        .build()

    // 配置参数
    private var accessKey: String = ""
    /**
     * Only secretKey seeds the signing-key chain, while accessKey is sent as is in the Credential
     * part of the Authorization header.
     */
    private var secretKey: String = ""
    /**
     * region appears three times: in the query, in the credential scope and as the second link of
     * the key derivation.
     */
    private var region: String = "cn-north-1"
    private var maxRetryAttempts: Int = 3
    private var timeout: Long = 10000L
    private var baseUrl: String = BASE_URL

    // 初始化状态
    private var isInitialized: Boolean = false

    // 语言代码映射表
    private val languageCodeMap = mapOf(
        "zh-CN" to "zh",
        "zh-TW" to "zh-Hant",
        "zh-HK" to "zh-Hant",
        "ja-JP" to "ja",
        "ko-KR" to "ko",
        "hi-IN" to "hi",
        "ta-IN" to "ta",
        "te-IN" to "te",
        "bn-IN" to "bn",
        "pa-IN" to "pa",
        "ur-PK" to "ur",
        "th-TH" to "th",
        "vi-VN" to "vi",
        "ms-MY" to "ms",
        "id-ID" to "id",
        "fil-PH" to "tl",
        "en-US" to "en",
        "en-GB" to "en",
        "fr-FR" to "fr",
        "fr-CA" to "fr",
        "de-DE" to "de",
        "es-ES" to "es",
        "es-MX" to "es",
        "it-IT" to "it",
        "nl-NL" to "nl",
        "pl-PL" to "pl",
        "ru-RU" to "ru",
        "tr-TR" to "tr",
        "ar-SA" to "ar",
        "ar-EG" to "ar",
        "he-IL" to "he",
        "sw-KE" to "sw",
        "am-ET" to "am",
        "yo-NG" to "yo",
        "pt-BR" to "pt",
        "pt-PT" to "pt",
        "fa-IR" to "fa",
        "el-GR" to "el",
        "cs-CZ" to "cs",
        "uk-UA" to "uk"
    )

    /**
     * 初始化服务
     */
    override suspend fun initialize(config: Map<String, String>): Boolean = try {
        accessKey = config["accessKey"] ?: ""
        secretKey = config["secretKey"] ?: ""
        region = config["region"] ?: "cn-north-1"
        // A non-numeric value such as "three" falls back to 3 through toIntOrNull instead of
        // throwing.
        maxRetryAttempts = config["maxRetryAttempts"]?.toIntOrNull() ?: 3
        timeout = config["timeout"]?.toLongOrNull() ?: 10000L
        // The config key "endpoint" replaces the POST target.
        baseUrl = config["endpoint"] ?: BASE_URL

        // isInitialized is never reset here, so after an earlier success it stays true even when
        // this call fails with the fields above already overwritten.
        if (accessKey.isEmpty() || secretKey.isEmpty()) {
            Log.e(TAG, "缺少必要的API密钥")
            false
        } else {
            isInitialized = true
            Log.d(TAG, "火山翻译服务初始化成功")
            true
        }
    } catch (e: Exception) {
        Log.e(TAG, "初始化失败", e)
        false
    }

    /**
     * 翻译文本
     */
    override suspend fun translateText(
        text: String,
        sourceLanguage: String,
        targetLanguage: String
    ): TranslationResult {
        // Checked before switching dispatchers, so an uninitialized call returns at once with no
        // retries or delays.
        if (!isInitialized) {
            return TranslationResult(
                success = false,
                error = "翻译服务未初始化"
            )
        }

        // performTranslation blocks on execute(), which is why it runs on the IO dispatcher.
        return withContext(Dispatchers.IO) {
            performTranslationWithRetry(text, sourceLanguage, targetLanguage)
        }
    }

    /**
     * 带重试机制的翻译
     */
    private suspend fun performTranslationWithRetry(
        text: String,
        sourceLanguage: String,
        targetLanguage: String
    ): TranslationResult {
        var lastError: Exception? = null

        // With maxRetryAttempts of 0 or less nothing is tried, and the result carries "未知错误". With
        // 3 attempts, failed ones wait 500 ms and then 1000 ms, with no wait after the last.
        repeat(maxRetryAttempts) { attempt ->
            try {
                val result = performTranslation(text, sourceLanguage, targetLanguage)
                if (result.success) {
                    // This non-local return leaves repeat on the first success, skipping the
                    // remaining attempts and delays.
                    return result
                }
                // A failed result is wrapped so that its error text reaches the final message.
                lastError = Exception(result.error)
            } catch (e: Exception) {
                lastError = e
                // Attempts are logged from 1, e.g. "尝试 2/3" for the second.
                Log.w(TAG, "翻译请求失败，尝试 ${attempt + 1}/$maxRetryAttempts", e)
            }

            if (attempt < maxRetryAttempts - 1) {
                delay((attempt + 1) * 500L) // 递增延迟
            }
        }

        // The prefix stacks on the inner error, e.g. "翻译失败: HTTP错误: 500".
        return TranslationResult(
            success = false,
            error = "翻译失败: ${lastError?.message ?: "未知错误"}"
        )
    }

    /**
     * 执行翻译请求
     */
    private suspend fun performTranslation(
        text: String,
        sourceLanguage: String,
        targetLanguage: String
    ): TranslationResult = try {
        // Lookup in languageCodeMap is exact and case-sensitive: "zh-TW" and "zh-HK" both give
        // "zh-Hant", while "en" or "zh-cn" give an empty string.
        val sourceLanguageCode = getLanguageCode(sourceLanguage)
        val targetLanguageCode = getLanguageCode(targetLanguage)

        // An unsupported pair fails before any network call, but the retry loop repeats it with
        // delays all the same.
        if (sourceLanguageCode.isEmpty() || targetLanguageCode.isEmpty()) {
            TranslationResult(
                success = false,
                error = "不支持的语言代码: $sourceLanguage -> $targetLanguage"
            )
        } else {
            // 构造请求体
            val requestBody = JSONObject().apply {
                put("SourceLanguage", sourceLanguageCode)
                put("TargetLanguage", targetLanguageCode)
                // TextList always holds a single text, so only the first TranslationList entry of
                // the reply matters.
                put("TextList", JSONArray().apply { put(text) })
            }

            // 构造查询参数
            val queryParams = mapOf(
                "Action" to ACTION,
                "Version" to VERSION,
                "Region" to region,
                "Service" to SERVICE
            )

            // 生成签名
            val headers = generateSignature("POST", requestBody, queryParams)

            // 构造请求
            val urlBuilder = baseUrl.toHttpUrl().newBuilder()
            // The same map is signed; signing sorts its keys, while the URL keeps map order.
            queryParams.forEach { (key, value) ->
                urlBuilder.addQueryParameter(key, value)
            }

            val request = Request.Builder()
                .url(urlBuilder.build())
                .post(requestBody.toString().toRequestBody("application/json; charset=utf-8".toMediaType()))
                .apply {
                    // Host, X-Date, Authorization and Content-Type come from generateSignature and
                    // must stay consistent with the body and query built above.
                    headers.forEach { (key, value) -> addHeader(key, value) }
                }
                .build()

            // 发送请求
            val response = httpClient.newCall(request).execute()

            // A non-2xx status reports only its code, and the body is closed unparsed.
            if (response.isSuccessful) {
                // A 2xx response with a null body falls to the elvis branch and reports its
                // status, e.g. "HTTP错误: 200".
                response.body?.string()?.let { responseBody ->
                    val jsonResponse = JSONObject(responseBody)
                    // A translation is tried first, and error fields are read only when none is
                    // found.
                    val translation = extractTranslation(jsonResponse)

                    if (translation != null) {
                        TranslationResult(
                            success = true,
                            translatedText = translation,
                            confidence = 0.9f
                        )
                    } else {
                        val error = extractError(jsonResponse)
                        TranslationResult(
                            success = false,
                            error = error ?: "翻译结果为空"
                        )
                    }
                } ?: TranslationResult(
                    success = false,
                    error = "HTTP错误: ${response.code}"
                )
            } else {
                response.close()
                TranslationResult(
                    success = false,
                    error = "HTTP错误: ${response.code}"
                )
            }
        }
    } catch (e: Exception) {
        // Network failures, timeouts, a non-JSON body and signing errors all end here as a failed
        // result.
        Log.e(TAG, "翻译请求异常", e)
        TranslationResult(
            success = false,
            error = "请求异常: ${e.message}"
        )
    }

    /**
     * 获取语言代码
     */
    private fun getLanguageCode(languageCode: String): String = languageCodeMap[languageCode] ?: ""

    /**
     * 从响应中提取翻译文本
     */
    private fun extractTranslation(jsonResponse: JSONObject): String? {
        // Shapes are tried in order: top-level TranslationList[0], top-level Translation, Result,
        // Data.Translation, then Data.TranslationList[0], and the first hit wins. A key of the
        // wrong type, such as "Result" holding a string, throws, and the catch returns null
        // without trying the later shapes.
        try {
            if (jsonResponse.has("TranslationList")) {
                val array = jsonResponse.getJSONArray("TranslationList")
                if (array.length() > 0) {
                    val firstItem = array.getJSONObject(0)
                    if (firstItem.has("Translation")) {
                        return firstItem.getString("Translation")
                    }
                }
            }
            if (jsonResponse.has("Translation")) {
                return jsonResponse.getString("Translation")
            }
            if (jsonResponse.has("Result")) {
                val result = jsonResponse.getJSONObject("Result")
                if (result.has("Translation")) {
                    return result.getString("Translation")
                }
            }
            if (jsonResponse.has("Data")) {
                val data = jsonResponse.getJSONObject("Data")
                if (data.has("Translation")) {
                    return data.getString("Translation")
                }
                if (data.has("TranslationList")) {
                    val array = data.getJSONArray("TranslationList")
                    if (array.length() > 0) {
                        val firstItem = array.getJSONObject(0)
                        if (firstItem.has("Translation")) {
                            return firstItem.getString("Translation")
                        }
                    }
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "提取翻译结果失败", e)
        }
        return null
    }

    /**
     * 从响应中提取错误信息
     */
    private fun extractError(jsonResponse: JSONObject): String? {
        try {
            if (jsonResponse.has("ResponseMetadata")) {
                val metadata = jsonResponse.getJSONObject("ResponseMetadata")
                if (metadata.has("Error")) {
                    val error = metadata.getJSONObject("Error")
                    // Gives Message when present, otherwise Code, otherwise "未知错误".
                    return error.optString("Message", error.optString("Code", "未知错误"))
                }
            }
            // A top-level Error is read only when ResponseMetadata has no Error.
            if (jsonResponse.has("Error")) {
                val error = jsonResponse.getJSONObject("Error")
                return error.optString("Message", error.optString("Code", "未知错误"))
            }
        } catch (e: Exception) {
            Log.e(TAG, "提取错误信息失败", e)
        }
        return null
    }

    /**
     * 生成请求签名
     */
    private fun generateSignature(
        method: String,
        requestBody: JSONObject,
        queryParams: Map<String, String>
    ): Map<String, String> {
        try {
            // One Date feeds both formats, so date always equals the first eight characters of
            // timestamp, both in UTC.
            val now = Date()
            val dateFormat = SimpleDateFormat("yyyyMMdd", Locale.US).apply {
                timeZone = TimeZone.getTimeZone("UTC")
            }
            val timestampFormat = SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'", Locale.US).apply {
                timeZone = TimeZone.getTimeZone("UTC")
            }

            val date = dateFormat.format(now)
            val timestamp = timestampFormat.format(now)
            // This fixed host is the one signed and sent as the Host header.
            val host = "translate.volcengineapi.com"

            // 构造查询参数字符串
            val canonicalQueryString = queryParams.toSortedMap().map { (key, value) ->
                "${URLEncoder.encode(key, "UTF-8")}=${URLEncoder.encode(value, "UTF-8")}"
            }.joinToString("&")

            val requestBodyStr = requestBody.toString()
            // The body hash must match the bytes sent, and both come from toString on the same
            // unchanged JSONObject.
            val hashedRequestPayload = sha256(requestBodyStr)

            // 构造规范请求
            val canonicalHeaders = "host:$host\nx-date:$timestamp\n"
            val signedHeaders = "host;x-date"

            // canonicalHeaders already ends in a newline, so the added one leaves a blank line
            // before signedHeaders.
            val canonicalRequest = "$method\n" +
                    "$ENDPOINT\n" +
                    "$canonicalQueryString\n" +
                    "$canonicalHeaders\n" +
                    "$signedHeaders\n" +
                    hashedRequestPayload

            // 构造字符串待签名
            val credentialScope = "$date/$region/$SERVICE/request"
            val hashedCanonicalRequest = sha256(canonicalRequest)
            // Four newline-separated lines: the algorithm, the timestamp, the scope and the hex
            // hash of the canonical request.
            val stringToSign = "$ALGORITHM\n$timestamp\n$credentialScope\n$hashedCanonicalRequest"

            // 计算签名
            val kDate = hmacSha256(secretKey.toByteArray(), date)
            // Each HMAC output keys the next one, going from the secret through the date, the
            // region, the service and "request", and the last key signs stringToSign.
            val kRegion = hmacSha256(kDate, region)
            val kService = hmacSha256(kRegion, SERVICE)
            val kSigning = hmacSha256(kService, "request")
            val signature = hmacSha256(kSigning, stringToSign)

            // The 32-byte MAC becomes 64 lowercase hex characters; "%02x" turns a negative byte
            // such as -1 into "ff".
            val signatureHex = signature.joinToString("") { "%02x".format(it) }

            // 构造Authorization头
            val authorization = "$ALGORITHM Credential=$accessKey/$credentialScope, " +
                    "SignedHeaders=$signedHeaders, Signature=$signatureHex"

            return mapOf(
                "Content-Type" to "application/json",
                "X-Date" to timestamp,
                "Authorization" to authorization,
                "Host" to host
            )

        } catch (e: Exception) {
            Log.e(TAG, "生成签名失败", e)
            // Rethrown so that performTranslation's catch turns it into a "请求异常" result.
            throw e
        }
    }

    /**
     * SHA256哈希
     */
    private fun sha256(input: String): String {
        val digest = MessageDigest.getInstance("SHA-256")
        // toByteArray encodes as UTF-8, which is the same encoding used for the body sent.
        val hash = digest.digest(input.toByteArray())
        return hash.joinToString("") { "%02x".format(it) }
    }

    /**
     * HMAC-SHA256
     */
    private fun hmacSha256(key: ByteArray, data: String): ByteArray {
        val mac = Mac.getInstance("HmacSHA256")
        mac.init(SecretKeySpec(key, "HmacSHA256"))
        return mac.doFinal(data.toByteArray())
    }

    /**
     * 释放资源
     */
    override fun dispose() {
        // The flag is cleared first, so later translateText calls fail at once even if the cleanup
        // below throws.
        isInitialized = false
        try {
            httpClient.dispatcher.executorService.shutdown()
            httpClient.connectionPool.evictAll()
        } catch (e: Exception) {
            Log.e(TAG, "清理资源失败", e)
        }
    }
}
