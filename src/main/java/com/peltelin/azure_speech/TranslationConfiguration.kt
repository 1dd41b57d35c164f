package com.peltelin.azure_speech

/**
 * 翻译配置类
 */
data class TranslationConfiguration(
    val accessKey: String,
    val secretKey: String,
    val region: String = "cn-north-1",
    /** The service's base URL (another host, for example a local service, may stand in). */
    val endpoint: String = "https://translate.volcengineapi.com"
) {
    /**
     * Map keys equal the property names; the secret key is included as given.
     */
    fun toConfigMap(): Map<String, String> {
        return mapOf(
            "accessKey" to accessKey,
            "secretKey" to secretKey,
            "region" to region,
            "endpoint" to endpoint
        )
    }
}
