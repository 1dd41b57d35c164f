/*
 * Appends audio byte chunks to a timestamped .opus file in the app's external files directory
 * through a background writer thread. creatingFiles must run first, because it opens the file and
 * starts the thread, and saveAudioDataToWav drops every chunk until then. Callers queue chunks and
 * the thread writes them in order. closeFile stops the thread, waits briefly for it, closes the
 * stream and deletes the file if it is empty.
 */
package com.peltelin.ble_service

import android.content.Context
import android.util.Log
import java.io.File
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.atomic.AtomicBoolean

/**
 * 录音文件管理类
 * opus编码
 */
class RecordingFile(private val context: Context) {
    var fileName:String = ""
    private var fos: FileOutputStream? = null
    private var currentAudioFile: File? = null
    private var totalBytesWritten = 0
    
    //异步写入相关
    private val writeQueue = LinkedBlockingQueue<ByteArray>()
    private val isWriting = AtomicBoolean(false)
    private var writeThread: Thread? = null
    
    //创建文件
    internal fun creatingFiles(){
        // Does nothing while a file is already open, so repeated calls keep one file until
        // closeFile clears both fields.
        if (fos==null && currentAudioFile==null) {
            val timestamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(Date())
            currentAudioFile = File(context.getExternalFilesDir(null), "${fileName}_$timestamp.opus")
            currentAudioFile?.let { file ->
                file.createNewFile()
                fos = FileOutputStream(file, true)
                
                // 启动异步写入线程
                startWriteThread()

                Log.d("TAG", "创建文件: ${file.absolutePath}")
            }
        }
    }

    private val dataBuffer = mutableListOf<ByteArray>()
    
    private fun startWriteThread() {
        if (isWriting.get()) return
        
        isWriting.set(true)
        writeThread = Thread {
            try {
                // The loop keeps running after isWriting turns false until the queue is empty, so
                // chunks queued before closeFile are still written.
                while (isWriting.get() || writeQueue.isNotEmpty()) {
                    val data = writeQueue.poll()
                    if (data != null) {
                        fos?.write(data)
                    }
                }
            } catch (e: Exception) {
                Log.e("", "异步写入音频数据失败: ${e.message}")
            }
        }
        writeThread?.start()
    }
    
    /**
     * 保存音频数据
     * 将音频数据添加到写入队列中进行异步写入
     *
     * @param buffer 音频数据字节数组
     */
    internal fun saveAudioDataToWav(buffer: ByteArray) {
        if (fos == null || currentAudioFile == null) return
        
        // 添加到写入队列
        writeQueue.offer(buffer)
        totalBytesWritten += buffer.size

    }
    
    /**
     * 关闭录音文件
     * 停止异步写入并清理资源
     */
    internal fun closeFile() {
        try {
            if (fos != null && currentAudioFile != null) {
                // 停止异步写入
                isWriting.set(false)
                // Waits at most 500 ms for the writer to drain; fos is closed after that whether
                // or not the thread has finished.
                writeThread?.join(500)
                
                fos?.close()
                currentAudioFile?.let { f ->
                    if (f.length() > 0L) {
                        Log.d("TAG", "音频文件保存完成: ${f.absolutePath}")
                    } else {
                        f.delete()
                        Log.d("TAG", "音频文件过小已删除: ${f.absolutePath}")
                    }
                }
            }
        } catch (e: Exception) {
            Log.e("TAG", "更新opus失败: ${e.message}")
        } finally {
            // Cleared even on failure, so the next creatingFiles call opens a new file and, with
            // isWriting false, starts a new writer.
            fos = null
            currentAudioFile = null
        }
    }
}
