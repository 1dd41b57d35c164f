/*
 * Tracks whether the device has internet connectivity and reports changes to an optional listener.
 * `initialize` stores the listener and registers a ConnectivityManager callback for networks with
 * the internet capability; that callback keeps the `isNetworkAvailable` flag and fires
 * `onNetworkAvailable` or `onNetworkLost`. `checkNetworkStatus` is a separate on-demand query that
 * asks for both the internet and validated capabilities. `dispose` unregisters the callback and
 * drops the listener, so each `initialize` should be paired with it. `isNetworkRelatedError` is a
 * standalone keyword match over error text.
 */
package com.peltelin.azure_speech

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.util.Log

class NetworkStateMonitor(private val context: Context) {
    private val tag = "NetworkStateMonitor"

    private var connectivityManager: ConnectivityManager? = null
    private var networkCallback: ConnectivityManager.NetworkCallback? = null
    /**
     * Starts as true, so a capability update that reports internet right after registration does
     * not fire `onNetworkAvailable` a second time.
     */
    private var isNetworkAvailable = true
    private var networkStateListener: NetworkStateListener? = null

    /**
     * 初始化网络监听器
     */
    fun initialize(listener: NetworkStateListener? = null) {
        this.networkStateListener = listener
        // The listener is stored before registration so that callbacks arriving as soon as
        // registration happens can already reach it.
        initNetworkMonitoring()
    }

    /**
     * 检查当前网络状态
     * @return 是否有网络连接
     */
    fun checkNetworkStatus(): Boolean {
        try {
            val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            // Returns false when there is no active network or it has no capabilities, without
            // throwing.
            val activeNetwork = cm.activeNetwork ?: return false

            val capabilities = cm.getNetworkCapabilities(activeNetwork) ?: return false

            // Needs both capabilities, so a network that claims internet but has not passed system
            // validation counts as offline here. The registered callback asks for internet only.
            return capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
                    capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        } catch (e: Exception) {
            Log.e(tag, "检查网络状态失败: ${e.message}")
            return false
        }
    }

    /**
     * 初始化网络监听
     */
    private fun initNetworkMonitoring() {
        try {
            connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

            networkCallback = object : ConnectivityManager.NetworkCallback() {
                override fun onAvailable(network: android.net.Network) {
                    super.onAvailable(network)
                    Log.d(tag, "网络连接可用")
                    isNetworkAvailable = true
                    // `onAvailable` and `onLost` notify on every call and do not check the flag
                    // first. The capability path below does check it.
                    networkStateListener?.onNetworkAvailable()
                }

                override fun onLost(network: android.net.Network) {
                    super.onLost(network)
                    Log.d(tag, "网络连接丢失")
                    isNetworkAvailable = false
                    networkStateListener?.onNetworkLost()
                }

                override fun onCapabilitiesChanged(
                    network: android.net.Network,
                    networkCapabilities: NetworkCapabilities
                ) {
                    super.onCapabilitiesChanged(network, networkCapabilities)
                    val hasInternet = networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)

                    Log.d(tag, "网络能力变化，是否有网络: $hasInternet")

                    // Notifies only on a real transition, so repeated capability updates with the
                    // same internet state stay silent.
                    if (hasInternet && !isNetworkAvailable) {
                        isNetworkAvailable = true
                        networkStateListener?.onNetworkAvailable()
                    } else if (!hasInternet && isNetworkAvailable) {
                        isNetworkAvailable = false
                        networkStateListener?.onNetworkLost()
                    }
                }
            }

            // 注册网络请求监听
            val networkRequest = NetworkRequest.Builder()
                .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .build()

            // If `getSystemService` or registration throws, the error is only logged and no
            // callback events will arrive.
            connectivityManager?.registerNetworkCallback(networkRequest, networkCallback!!)
        } catch (e: Exception) {
            Log.e(tag, "初始化网络监听失败: ${e.message}")
        }
    }

    /**
     * 释放资源
     */
    fun dispose() {
        // Unregisters before the reference is cleared, because the same callback instance is
        // needed to unregister.
        if (networkCallback != null) {
            connectivityManager?.unregisterNetworkCallback(networkCallback!!)
            networkCallback = null
        }
        connectivityManager = null
        networkStateListener = null
    }

    /**
     * 判断是否为网络错误
     */
    fun isNetworkRelatedError(reason: String, errorDetails: String): Boolean {
        // Matching is by substring, so a keyword inside a longer word also counts, for example
        // "connection" inside "disconnection".
        val networkKeywords = arrayOf(
            "network", "connection", "timeout", "unreachable", "dns", "socket",
            "ssl", "tls", "certificate",
            "网络", "连接", "超时", "不可达"
        )

        // Example: reason "Canceled" and details "Socket closed" give "canceled socket closed".
        // This contains "socket", so the result is true.
        val combinedErrorInfo = "$reason $errorDetails".lowercase()
        return networkKeywords.any { keyword -> combinedErrorInfo.contains(keyword.lowercase()) }
    }

    interface NetworkStateListener {
        fun onNetworkAvailable()
        fun onNetworkLost()
    }
}
