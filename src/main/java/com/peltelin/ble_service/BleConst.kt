/*
 * Holds the constants shared by the BLE code: identifiers for matching advertisements, GATT
 * service and characteristic UUIDs, foreground notification identifiers, packet header bytes,
 * command and codec values, audio channel choices, and connection state codes. The object holds no
 * state.
 */
package com.peltelin.ble_service

import android.bluetooth.BluetoothProfile
import java.util.UUID

object BleConst {
    // 公司ID
    const val MANUFACTURER_ID: Int = 0xABEF
    /**
     * PRODUCT_ID and CUSTOMER_ID are both 40961, which is the decimal form of 0xA001 noted beside
     * them.
     */
    const val PRODUCT_ID: Int = 40961 //0xA001
    const val CUSTOMER_ID: Int = 40961 //0xA001
    
    // 扫描广播Action
    const val ACTION_SCAN_RESULT = "com.peltelin.ble_service.ACTION_BLE_SCAN"
    
    // 耳机蓝牙服务ID以及特征码UUID
    val PRIMARY_SERVICE_UUID: UUID = UUID.fromString("0000abc0-0000-1111-2222-123456789abc")
    /**
     * The write and notify characteristics belong to PRIMARY_SERVICE_UUID and differ from it only
     * in their first group.
     */
    val WRITE_CHAR_UUID: UUID        = UUID.fromString("0000abc1-0000-1111-2222-123456789abc")
    val NOTIFY_CHAR_UUID: UUID       = UUID.fromString("0000abc2-0000-1111-2222-123456789abc")

    // 音频数据服务
    val AUDIO_SERVICE_UUID: UUID = UUID.fromString("0000ae00-0000-1000-8000-00805f9b34fb")
    val RECEIVE_AUDIO_CHAR_UUID: UUID    = UUID.fromString("0000ae02-0000-1000-8000-00805f9b34fb")  //接收音频数据
    /**
     * 0x2902 is the standard Client Characteristic Configuration descriptor, and writing it turns
     * notifications on or off.
     */
    val CLIENT_CHAR_CONFIG_UUID: UUID    = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")  //配置属性UUID
    
    // 前台服务通知ID
    const val FOREGROUND_ID = 3054
    /**
     * A notification passed to startForeground must use a nonzero id, which 3054 is.
     */
    const val CHANNEL_ID = "ble_foreground_chn"
    
    // 数据报文头
    const val APP_REQUEST_HEADER: Byte      = 0xAA.toByte()  //应用层请求
    /**
     * The headers need toByte() because 0xAA, 0xBB and 0xCC exceed 127; 0xAA becomes -86 as a
     * signed Byte.
     */
    const val DEVICE_RESPONSE_HEADER: Byte  = 0xBB.toByte()  // 设备响应消息报文头
    const val DEVICE_NOTIFY_HEADER: Byte    = 0xCC.toByte()  // 设备通知消息报文头
    // 指令值
    const val CMD_GET_VERSION: Int          = 0x01  //版本信息
    const val CMD_GET_PRODUCT_ID: Int       = 0x02  //PID/VID信息
    const val CMD_GET_COLOR_ID: Int         = 0x03  //COLOR信息
    const val CMD_GET_BATTERY_INFO: Int     = 0x04  //电量信息
    const val CMD_CONTROL_CODEC: Int        = 0x05  //播放方式控制指令
    const val CMD_VOLUME_UP: Int            = 0x06  //音量加
    const val CMD_VOLUME_DOWN: Int          = 0x07  //音量减
    const val CMD_PLAY_A2DP: Int            = 0x08  //A2DP播放


    const val CMD_START_RECORD: Int         = 0x21 //开启录音
    const val CMD_PAUSE_RECORD: Int         = 0x22 //暂停录音(可恢复)
    const val CMD_STOP_RECORD: Int          = 0x23 //结束录音
    const val CMD_WAKE_UP: Int              = 0x11 //唤醒


    /**
     * 0xB1 and 0xA1 are also above 0x7F, so they turn negative as Bytes.
     */
    const val CODEC_CONTROL_ENCODE_ON: Int  = 0xB1 //不带状态的接收音频
    const val CODEC_CONTROL_DECODE_ON: Int  = 0xA1 //不带状态的请求音频
    const val CODEC_CONTROL_A2DP_PLAY: Int  = 0xA2 //切歌A2DP播放
    const val CODEC_CONTROL_CLOSE: Int      = 0x00 //停止音频通路使用



    //音频通道选择
    const val AUDIO_CHANNEL_LEFT: Int  = 0x01 //左通道
    const val AUDIO_CHANNEL_RIGHT: Int = 0x02 //右通道
    /**
     * Stereo equals LEFT or RIGHT combined bitwise: 0x01 | 0x02 = 0x03.
     */
    const val AUDIO_CHANNEL_STEREO: Int = 0x03 //立体声-Stereo
    //Constants for state
    const val BT_STATE_CONNECTED: Int = 0x0c // 已连接
    const val BT_STATE_DISCONNECTED: Int = 0x00 // 断开连接
    //返回状态
    const val STATE_DISCONNECTED   = BluetoothProfile.STATE_DISCONNECTED
    const val STATE_CONNECTING     = BluetoothProfile.STATE_CONNECTING
    const val STATE_CONNECTED      = BluetoothProfile.STATE_CONNECTED
    const val STATE_DISCONNECTING  = BluetoothProfile.STATE_DISCONNECTING
    /**
     * BluetoothProfile states run from 0 to 3, with DISCONNECTING = 3. STATE_ERROR is therefore 4,
     * one past them, so it never collides with a framework state.
     */
    const val STATE_ERROR          = BluetoothProfile.STATE_DISCONNECTING + 1
}
