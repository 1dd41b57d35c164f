package com.peltelin.azure_speech

/**
 * 翻译配置类
 */
data class TranslationConfiguration(
    val accessKey: String,
    val secretKey: String,
    val region: String = "cn-north-1"
) {
    /**
     * Map keys equal the property names; the secret key is included as given.
     */
    fun toConfigMap(): Map<String, String> {
        return mapOf(
            "accessKey" to accessKey,
            "secretKey" to secretKey,
            "region" to region
        )
    }
}
