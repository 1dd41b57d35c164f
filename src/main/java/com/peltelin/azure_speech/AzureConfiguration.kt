package com.peltelin.azure_speech

/**
 * Pairs an Azure Speech subscription key with its service region.
 */
data class AzureConfiguration(
    val subscriptionKey: String,
    val region: String
)
