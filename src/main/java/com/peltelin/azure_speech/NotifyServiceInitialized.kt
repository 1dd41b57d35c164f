/*
 * Passes initialization success on by calling onServiceInitialized on the given callback.
 */
package com.peltelin.azure_speech

import kotlinx.coroutines.CoroutineScope

@Suppress("unused")
private suspend fun CoroutineScope.notifyServiceInitialized(callback: IntegratedSpeechTranslationService.ServiceEventCallback) {
    callback.onServiceInitialized()
}
