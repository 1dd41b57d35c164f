/*
 * Starts the BLE media foreground service when a broadcast with the package's ACTION_BLE_SCAN
 * action arrives; other actions are only logged. The service class is looked up by name at
 * runtime, so the receiver still works when that class is absent.
 */
package com.peltelin.ble_service

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log

/**
 * BLE唤醒接收器
 * 接收BLE扫描广播，用于启动BLE服务进程
 */
class BleWakeReceiver : BroadcastReceiver() {
    private val TAG = "BleWakeReceiver"

    override fun onReceive(context: Context, intent: Intent) {
        Log.i(TAG, "收到BLE扫描广播: ${intent.action}")
        
        // 接收到BLE扫描广播，启动BLE服务
        if (intent.action == "com.peltelin.ble_service.ACTION_BLE_SCAN") {
            startBleService(context)
        }
    }
    
    private fun startBleService(context: Context) {
        try {
            // 启动BleMediaService前台服务
            val bleMediaServiceClass = try {
                // If the class is missing, the call ends quietly instead of throwing.
                Class.forName("com.peltelin.ble_service.BleMediaService")
            } catch (e: ClassNotFoundException) {
                Log.i(TAG, "BleMediaService不存在")
                return
            }
            
            // 使用显式Intent启动
            val intent = Intent()
            intent.setClassName(context, bleMediaServiceClass.name)
            // The same scan action is passed on to the started service.
            intent.action = "com.peltelin.ble_service.ACTION_BLE_SCAN"
            
            context.startForegroundService(intent)
            Log.i(TAG, "已启动前台服务: ${bleMediaServiceClass.name}")
            
        } catch (e: Exception) {
            // A failed start is logged and not rethrown, so it does not propagate out of
            // onReceive.
            Log.e(TAG, "启动BLE服务失败: ${e.message}", e)
        }
    }
}
