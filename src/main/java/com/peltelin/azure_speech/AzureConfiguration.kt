package com.peltelin.azure_speech

import com.microsoft.cognitiveservices.speech.SpeechConfig
import java.net.URI

/**
 * Pairs an Azure Speech subscription key with its service region.
 */
data class AzureConfiguration(
    val subscriptionKey: String,
    val region: String
)

/**
 * The SpeechConfig for a key and a region. A region given as a ws:// or wss:// URL names the speech
 * host itself (for example a local service); any other value is a cloud region.
 */
fun speechConfigOf(subscriptionKey: String, region: String): SpeechConfig =
    if (region.startsWith("ws://") || region.startsWith("wss://")) SpeechConfig.fromHost(URI(region), subscriptionKey)
    else SpeechConfig.fromSubscription(subscriptionKey, region)
