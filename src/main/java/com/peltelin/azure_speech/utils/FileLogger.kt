package com.peltelin.azure_speech.utils

import android.util.Log

/**
 * The speech helpers' logger. Nothing hands it a file or a context, so it logs through
 * android.util.Log.
 */
object FileLogger {
    fun d(tag: String, message: String) {
        Log.d(tag, message)
    }

    fun w(tag: String, message: String) {
        Log.w(tag, message)
    }

    fun e(tag: String, message: String) {
        Log.e(tag, message)
    }
}
