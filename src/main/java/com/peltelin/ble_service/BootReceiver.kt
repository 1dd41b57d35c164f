/*
 * Starts BleMediaService as a foreground service after the device finishes booting, if that class
 * exists.
 */
package com.peltelin.ble_service

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log

class BootReceiver : BroadcastReceiver() {
    private val TAG = "BootReceiver"
    override fun onReceive(ctx: Context, i: Intent) {
        // The lookup runs before the action check, so a missing class returns early for any
        // broadcast.
        val mediaServiceClass = try {
            Class.forName("com.peltelin.ble_service.BleMediaService")
        } catch (e: ClassNotFoundException) {
            Log.i(TAG, "BleMediaService不存在")
            return
        }
        if (i.action == Intent.ACTION_BOOT_COMPLETED) {
            val serv = Intent(ctx, mediaServiceClass)
            ctx.startForegroundService(serv)
        }
    }
}
