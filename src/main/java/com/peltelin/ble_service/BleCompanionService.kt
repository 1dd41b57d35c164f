/*
 * Starts this app's foreground service when the system reports that an associated companion device
 * has appeared. It targets BleMediaService if that class loads and falls back to BleService if it
 * does not. The intent carries the association id, the display name and, when reflection works,
 * the device MAC. Creation and disappearance are only logged.
 */
package com.peltelin.ble_service

import android.companion.AssociationInfo
import android.companion.CompanionDeviceService
import android.content.Intent
import android.util.Log

class BleCompanionService : CompanionDeviceService() {
    private val TAG = "BleCompanionService"

    override fun onCreate() {
        super.onCreate()
        Log.i(TAG, "BleCompanionService已创建")
    }

    override fun onDeviceAppeared(info: AssociationInfo) {
        super.onDeviceAppeared(info)
        Log.i(TAG, "检测到配对设备出现: ${info.displayName}, ID: ${info.id}")
        
        try {
                // The intent is explicit, with a class name in this package. The class is chosen
                // at runtime because Class.forName succeeds only when BleMediaService is present
                // in the app.
                val intent = Intent()
                // 检查是否存在BleMediaService
                val serviceClassName = try {
                    // 尝试查找BleMediaService类
                    Class.forName("com.peltelin.ble_service.BleMediaService").name
                } catch (e: ClassNotFoundException) {
                    // 如果不存在，则回退到BleService
                    BleService::class.java.name
                }
                intent.setClassName(this@BleCompanionService, serviceClassName)

                // The action string marks this start as a device-appeared event for whichever
                // service receives it.
                intent.action = "android.intent.action.DEVICE_APPEARED"
                intent.putExtra("assocId", info.id)
                intent.putExtra("displayName", info.displayName)

                // 通过反射获取MAC地址
                try {
                    val method = info.javaClass.getMethod("getDeviceMacAddress")
                    // The getter returns a MacAddress; its text is passed on upper-cased, as the app
                    // keeps addresses. A reflection failure or a null address only leaves out the
                    // "mac" extra. The service is still started.
                    val mac = method.invoke(info)?.toString()?.uppercase()
                    if (mac != null) {
                        intent.putExtra("mac", mac)
                    }
                } catch (e: Exception) {
                    Log.e(TAG, "获取设备MAC地址失败: ${e.message}", e)
                }

                // 启动前台服务
                startForegroundService(intent)
                Log.i(TAG, "已启动服务")
        } catch (e: Exception) {
            // Any exception from building or starting the intent is caught here, including a
            // refused foreground start, so the callback always returns normally.
            Log.e(TAG, "启动服务失败: ${e.message}", e)
        }
    }

    override fun onDeviceDisappeared(info: AssociationInfo) {
        super.onDeviceDisappeared(info)
        Log.i(TAG, "配对设备消失: ${info.displayName}, ID: ${info.id}")
    }
}
