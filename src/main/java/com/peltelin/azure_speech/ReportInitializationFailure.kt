/*
 * Reports an initialization failure to the callback under the Initialization tag with the
 * exception message; a null message appears as null.
 */
package com.peltelin.azure_speech

import kotlinx.coroutines.CoroutineScope

@Suppress("unused")
private suspend fun CoroutineScope.reportInitializationFailure(callback: IntegratedSpeechTranslationService.ServiceEventCallback, e: Exception) {
    callback.onError("Initialization", "初始化失败: ${e.message}")
}
