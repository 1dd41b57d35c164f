/*
 * Records incoming 16-bit PCM buffers into a WAV file on disk: creatingFiles writes a 44-byte
 * header with a zero size and opens an append stream, saveAudioDataToWav queues each buffer, and a
 * background thread drains that queue into the stream. When channels is 2, each buffer is instead
 * split into left and right samples that go to two separate mono WAV files, each with its own
 * queue and writer thread. closeFile stops the writers through the shared isWriting flag and waits
 * for their queues to drain. It then rewrites each header with the byte count found on disk, or
 * deletes the file. setAudioConfig must come before creatingFiles, since the headers and the
 * stereo split both read sampleRate and channels.
 */
package com.peltelin.ble_service.tools

import android.util.Log
import java.io.File
import java.io.FileOutputStream
import java.io.RandomAccessFile
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Holds one recording at a time: the streams, files and writer threads are set by creatingFiles
 * and all reset by closeFile, so a new recording can start only after the previous one is closed.
 */
class RecordFile {
    private var lastSavedFile: File? = null  // 记录最后一次保存的文件
    private var fos: FileOutputStream? = null
    private var currentAudioFile: File? = null
    /**
     * Bytes queued for the combined file in mono mode; closeFile compares it with the data size on
     * disk to tell a full recording from one that lost a write.
     */
    private var totalBytesWritten = 0
    private var writeThread: Thread? = null
    /**
     * Filled on the caller's thread and drained by writeThread, which is the only user of fos
     * until closeFile joins it.
     */
    private val writeQueue = LinkedBlockingQueue<ByteArray>()
    /**
     * Shared run flag for all three writer threads: startWriteThread sets it, closeFile clears it,
     * and each thread then exits once its own queue is empty.
     */
    private val isWriting = AtomicBoolean(false)
    private val dataBuffer = mutableListOf<ByteArray>()  // 音频数据缓冲区
    
  
    /**
     * Used in the byte rate of every header; 16000 Hz mono gives 32000 bytes per second.
     */
    private var sampleRate = 16000           // 默认单声道16kHz
    /**
     * A value of 2 selects stereo splitting in saveAudioDataToWav and the extra channel files; any
     * other value is written as it stands into the combined header.
     */
    private var  channels = 1                 // 默认单声道
    
    /**
     * 设置音频配置参数
     * @param sampleRate 采样率
     * @param channels 声道数
     */
    fun setAudioConfig(sampleRate: Int, channels: Int ) {
        // Neither value is checked and an open recording is not rebuilt, so a change after
        // creatingFiles only affects later buffers and the headers that closeFile writes.
        this.sampleRate = sampleRate
        this.channels = channels
        android.util.Log.d("RecordFile", "音频配置已更新: 采样率=${sampleRate}Hz, 声道数=${channels}")
    }
    var fileName: String = ""
    private var lastFileTimestamp = "";

    
    // 双声道模式下的文件管理
    private var leftChannelFile: File? = null
    private var rightChannelFile: File? = null
    private var leftChannelFos: FileOutputStream? = null
    private var rightChannelFos: FileOutputStream? = null
    /**
     * Bytes queued for each channel file, compared with the on-disk size in
     * closeStereoChannelFile.
     */
    private var leftChannelBytesWritten = 0
    private var rightChannelBytesWritten = 0
    /**
     * Each split buffer puts one array on each queue, so both channel files grow by the same
     * amount.
     */
    private val leftChannelQueue = LinkedBlockingQueue<ByteArray>()
    private val rightChannelQueue = LinkedBlockingQueue<ByteArray>()
    private var leftChannelWriteThread: Thread? = null
    private var rightChannelWriteThread: Thread? = null
    
    /**
     * 获取左声道文件路径
     */
    internal fun getLeftChannelFilePath(): String? {
        return leftChannelFile?.absolutePath
    }
    
    /**
     * 获取右声道文件路径
     */
    internal fun getRightChannelFilePath(): String? {
        return rightChannelFile?.absolutePath
    }
    
    /**
     * 获取当前音频配置信息
     */
    internal fun getAudioConfig(): Map<String, Int> {
        return mapOf(
            "sampleRate" to sampleRate,
            "channels" to channels
        )
    }
    
    /**
     * 是否为双声道模式
     */
    internal fun isStereoMode(): Boolean {
        return channels == 2
    }

    internal fun creatingFiles(filePath: String) {
    
            
        // A recording starts only when none is open; a second call before closeFile is ignored,
        // including its filePath.
        if (fos == null && currentAudioFile == null) {
            // 创建音频文件
            val audioFile = File(filePath)
            val parentDir = audioFile.parentFile
            // Missing directories are created so createNewFile does not fail on a fresh path.
            if (!parentDir.exists()) {
                 parentDir.mkdirs()
            }
           currentAudioFile = audioFile
            currentAudioFile?.createNewFile() // 创建新文件
            // The header goes in through a short-lived stream so that the kept stream below can
            // open in append mode and place all audio after these 44 bytes.
            val tempFos = FileOutputStream(currentAudioFile)
            // 写入WAV文件头（先写入空数据头，后面会更新大小）
            tempFos.write(generateWavHeader(0))
            tempFos.close()
            // 打开文件流用于写入音频数据
            fos = FileOutputStream(currentAudioFile, true)

            // 启动写入线程
            startWriteThread()
            
            // 如果是双声道模式，创建左右声道文件
            if (channels == 2) {
                // The channel files are made beside the combined one and their threads read the
                // same isWriting flag, which startWriteThread has just set.
                createStereoChannelFiles(filePath)
            }
        }
    }

    /**
     * 开始写入线程
     */
    private fun startWriteThread() {
        // Prevents a second writer on the same queue; the flag stays true until closeFile clears
        // it.
        if (isWriting.get()) return

        isWriting.set(true)
        writeThread = Thread {
            try {
                // poll does not block, so the loop keeps running while recording; after isWriting
                // turns false it still runs until the queue is empty, which lets closeFile join
                // and lose nothing queued.
                while (isWriting.get() || !writeQueue.isEmpty()) {
                    val data = writeQueue.poll()
                    if (data != null) {
                        // 写入音频数据
                        fos?.write(data)
                    }
                }
            } catch (e: Exception) {
                // Any write failure ends the thread; bytes still queued stay there until closeFile
                // clears the queue, and the size check there reports the loss.
                Log.e("tag", "异步写入音频数据失败: ${e.message}")
            }
        }
        writeThread?.start()
    }

    /**
     * 保存音频数据到WAV文件
     */
    internal fun saveAudioDataToWav(buffer: ByteArray) {
        // 确保文件流已初始化
        if (fos == null || currentAudioFile == null) {
            // Buffers arriving before creatingFiles or after closeFile are dropped without notice.
            return
        }
        
        // 如果是双声道模式，拆分音频数据
        if (channels == 2) {
            // In stereo mode nothing goes to writeQueue, so the combined file keeps only its
            // header and closeFile deletes it as too small.
            splitStereoToMono(buffer)
        } else {
            // 单声道模式，直接保存到原文件
            writeQueue.offer(buffer.copyOf())
            // Counted when queued, not when written, which is what lets closeFile detect a failed
            // write.
            totalBytesWritten += buffer.size
        }
    }
    
    /**
     * 将双声道音频数据拆分为左右声道
     * @param stereoBuffer 双声道音频数据 (LRLRLR格式，每个样本16位)
     */
    private fun splitStereoToMono(stereoBuffer: ByteArray) {
        // 双声道16位音频：每4个字节包含左右声道各一个样本
        if (stereoBuffer.size % 4 != 0) {
            // A buffer not made of whole 4-byte frames is dropped entirely, so neither channel
            // gets a partial sample and both stay in step.
            Log.w("tag", "双声道音频数据长度不正确: ${stereoBuffer.size}")
            return
        }
        
        // Example: a 12-byte buffer holds 3 frames and gives two 6-byte arrays; frame i starts at
        // byte 4i, left takes bytes 4i and 4i+1, right takes 4i+2 and 4i+3, each stored from index
        // 2i of its channel array.
        val samplesPerChannel = stereoBuffer.size / 4
        val leftChannelData = ByteArray(samplesPerChannel * 2) // 16位
        val rightChannelData = ByteArray(samplesPerChannel * 2) // 16位
        
        // 拆分左右声道数据
        for (i in 0 until samplesPerChannel) {
            val stereoIndex = i * 4
            val monoIndex = i * 2
            
            // 左声道 (前2字节)
            leftChannelData[monoIndex] = stereoBuffer[stereoIndex]
            leftChannelData[monoIndex + 1] = stereoBuffer[stereoIndex + 1]
            
            // 右声道 (后2字节)
            rightChannelData[monoIndex] = stereoBuffer[stereoIndex + 2]
            rightChannelData[monoIndex + 1] = stereoBuffer[stereoIndex + 3]
        }
        
        // 保存到对应声道的文件队列
        leftChannelQueue.offer(leftChannelData)
        rightChannelQueue.offer(rightChannelData)
        
        // 更新字节数统计
        leftChannelBytesWritten += leftChannelData.size
        rightChannelBytesWritten += rightChannelData.size
        
        android.util.Log.d("tag", "双声道拆分完成: 左声道${leftChannelData.size}字节, 右声道${rightChannelData.size}字节")
    }
    
    /**
     * 创建双声道的左右声道文件
     * @param originalFilePath 原始文件路径
     */
    private fun createStereoChannelFiles(originalFilePath: String) {
        // Example: /a/rec.wav yields /a/rec_left.wav and /a/rec_right.wav in the same directory.
        val originalFile = File(originalFilePath)
        val parentDir = originalFile.parentFile
        val fileNameWithoutExt = originalFile.nameWithoutExtension
        
        // 创建左声道文件
        leftChannelFile = File(parentDir, "${fileNameWithoutExt}_left.wav")
        leftChannelFile?.createNewFile()
        // As with the combined file, the header goes in first through a temporary stream and the
        // kept stream appends after it.
        var tempFos = FileOutputStream(leftChannelFile)
        // 写入WAV头（单声道）
        tempFos.write(generateMonoWavHeader(0))
        tempFos.close()
        leftChannelFos = FileOutputStream(leftChannelFile, true)
        
        // 创建右声道文件
        rightChannelFile = File(parentDir, "${fileNameWithoutExt}_right.wav")
        rightChannelFile?.createNewFile()
        tempFos = FileOutputStream(rightChannelFile)
        // 写入WAV头（单声道）
        tempFos.write(generateMonoWavHeader(0))
        tempFos.close()
        rightChannelFos = FileOutputStream(rightChannelFile, true)
        
        // 启动左右声道写入线程
        startStereoWriteThreads()
        
        android.util.Log.d("tag", "双声道文件创建完成: ${leftChannelFile?.name}, ${rightChannelFile?.name}")
    }
    
    /**
     * 生成单声道WAV文件头
     */
    private fun generateMonoWavHeader(audioDataSize: Int): ByteArray {
        val headerSize = 44
        // For 32000 data bytes this is 32036: the whole file length minus the 8-byte RIFF id and
        // size field.
        val fileSize = audioDataSize + headerSize - 8 // 减去RIFF头的8字节
        val monoChannels = 1 // 单声道
        // Always one channel of 2 bytes per sample whatever channels holds: 16000 Hz gives 32000
        // bytes per second and a block align of 2.
        val byteRate = sampleRate * monoChannels * 2
        val blockAlign = monoChannels * 2

        // Multi-byte fields are laid out least significant byte first, as WAV requires; the fixed
        // bytes give a 16-byte fmt chunk, format 1 (PCM) and 16 bits per sample, 44 bytes in all.
        return byteArrayOf(
            // RIFF头
            'R'.toByte(),
            'I'.toByte(),
            'F'.toByte(),
            'F'.toByte(),
            // 文件大小（不包括RIFF头，小端序）
            (fileSize and 0xFF).toByte(),
            ((fileSize shr 8) and 0xFF).toByte(),
            ((fileSize shr 16) and 0xFF).toByte(),
            ((fileSize shr 24) and 0xFF).toByte(),
            // WAVE标识
            'W'.toByte(),
            'A'.toByte(),
            'V'.toByte(),
            'E'.toByte(),
            // fmt块
            'f'.toByte(),
            'm'.toByte(),
            't'.toByte(),
            ' '.toByte(),
            // fmt块大小（小端序）
            16, 0, 0, 0,
            // 音频格式（PCM）
            1, 0,
            // 声道数（单声道）
            monoChannels.toByte(), 0,
            // 采样率（小端序）
            (sampleRate and 0xFF).toByte(),
            ((sampleRate shr 8) and 0xFF).toByte(),
            ((sampleRate shr 16) and 0xFF).toByte(),
            ((sampleRate shr 24) and 0xFF).toByte(),
            // 字节率（小端序）
            (byteRate and 0xFF).toByte(),
            ((byteRate shr 8) and 0xFF).toByte(),
            ((byteRate shr 16) and 0xFF).toByte(),
            ((byteRate shr 24) and 0xFF).toByte(),
            // 块对齐
            blockAlign.toByte(), 0,
            // 位深度（16位）
            16, 0,
            // data块
            'd'.toByte(),
            'a'.toByte(),
            't'.toByte(),
            'a'.toByte(),
            // 音频数据大小（小端序）
            (audioDataSize and 0xFF).toByte(),
            ((audioDataSize shr 8) and 0xFF).toByte(),
            ((audioDataSize shr 16) and 0xFF).toByte(),
            ((audioDataSize shr 24) and 0xFF).toByte()
        )
    }
    
    /**
     * 启动双声道写入线程
     */
    private fun startStereoWriteThreads() {
        // 左声道写入线程
        leftChannelWriteThread = Thread {
            try {
                // Same drain rule as writeThread: runs until isWriting is false and this channel's
                // queue is empty.
                while (isWriting.get() || !leftChannelQueue.isEmpty()) {
                    val data = leftChannelQueue.poll()
                    if (data != null) {
                        leftChannelFos?.write(data)
                    }
                }
            } catch (e: Exception) {
                Log.e("tag", "左声道异步写入失败: ${e.message}")
            }
        }
        leftChannelWriteThread?.start()
        
        // 右声道写入线程
        rightChannelWriteThread = Thread {
            try {
                while (isWriting.get() || !rightChannelQueue.isEmpty()) {
                    val data = rightChannelQueue.poll()
                    if (data != null) {
                        rightChannelFos?.write(data)
                    }
                }
            } catch (e: Exception) {
                Log.e("tag", "右声道异步写入失败: ${e.message}")
            }
        }
        rightChannelWriteThread?.start()
    }

    /**
     * 生成WAV文件头
     */
    private fun generateWavHeader(audioDataSize: Int): ByteArray {
        val headerSize = 44
        val fileSize = audioDataSize + headerSize - 8 // 减去RIFF头的8字节
        
        // 根据配置的声道数计算参数
        val finalChannels = channels
        // Example: 16000 Hz stereo gives 16000*2*2 = 64000 bytes per second and a block align of
        // 4; mono gives 32000 and 2.
        val byteRate = sampleRate * finalChannels * 2
        val blockAlign = finalChannels * 2

        // Unlike the mono header, the channel count and block align are written as full two-byte
        // little-endian fields here.
        return byteArrayOf(
            // RIFF头
            'R'.toByte(),
            'I'.toByte(),
            'F'.toByte(),
            'F'.toByte(),
            // 文件大小（不包括RIFF头，小端序）
            (fileSize and 0xFF).toByte(),
            ((fileSize shr 8) and 0xFF).toByte(),
            ((fileSize shr 16) and 0xFF).toByte(),
            ((fileSize shr 24) and 0xFF).toByte(),
            // WAVE标识
            'W'.toByte(),
            'A'.toByte(),
            'V'.toByte(),
            'E'.toByte(),
            // fmt块
            'f'.toByte(),
            'm'.toByte(),
            't'.toByte(),
            ' '.toByte(),
            // fmt块大小（小端序）
            16, 0, 0, 0,
            // 音频格式（PCM）
            1, 0,
            // 声道数
            (finalChannels and 0xFF).toByte(), ((finalChannels shr 8) and 0xFF).toByte(),
            // 采样率（小端序）
            (sampleRate and 0xFF).toByte(),
            ((sampleRate shr 8) and 0xFF).toByte(),
            ((sampleRate shr 16) and 0xFF).toByte(),
            ((sampleRate shr 24) and 0xFF).toByte(),
            // 字节率（小端序）
            (byteRate and 0xFF).toByte(),
            ((byteRate shr 8) and 0xFF).toByte(),
            ((byteRate shr 16) and 0xFF).toByte(),
            ((byteRate shr 24) and 0xFF).toByte(),
            // 块对齐
            (blockAlign and 0xFF).toByte(), ((blockAlign shr 8) and 0xFF).toByte(),
            // 位深度（16位）
            16, 0,
            // data块
            'd'.toByte(),
            'a'.toByte(),
            't'.toByte(),
            'a'.toByte(),
            // 音频数据大小（小端序）
            (audioDataSize and 0xFF).toByte(),
            ((audioDataSize shr 8) and 0xFF).toByte(),
            ((audioDataSize shr 16) and 0xFF).toByte(),
            ((audioDataSize shr 24) and 0xFF).toByte()
        )
    }

    /**
     * 重命名文件
     * @param filePath 原文件路径
     * @param newName 新文件名（不含扩展名）
     * @return 是否重命名成功
     */
    internal fun renameFile(filePath: String, newName: String): Boolean {
        val file = File(filePath)
        if (!file.exists()) {
            Log.w("tag", "重命名失败: 文件不存在 $filePath")
            return false
        }

        // 检查是否尝试重命名正在录制的文件
        if (file == currentAudioFile) {
            Log.w("tag", "重命名失败: 不能重命名正在录制的文件")
            return false
        }

        val parentDir = file.parentFile
        // The new name always gets .wav and stays in the same directory, so this never moves a
        // file elsewhere.
        val newFile = File(parentDir, "$newName.wav")

        if (newFile.exists()) {
            Log.w("tag", "重命名失败: 目标文件已存在 ${newFile.absolutePath}")
            return false
        }

        try {
            // renameTo reports failure by returning false rather than throwing, which the else
            // branch logs.
            val success = file.renameTo(newFile)
            if (success) {
                Log.d("tag", "文件重命名成功: ${file.name} -> ${newFile.name}")
                // 更新最后保存文件引用
                if (lastSavedFile == file) {
                    lastSavedFile = newFile
                }
            } else {
                Log.w("tag", "文件重命名操作失败")
            }
            return success
        } catch (e: Exception) {
            Log.e("tag", "重命名异常: ${e.message}")
            return false
        }
    }

    /**
     * 移动文件
     * @param sourcePath 源文件路径
     * @param destPath 目标文件路径
     * @return 是否移动成功
     */
    internal fun moveFile(sourcePath: String, destPath: String): Boolean {
        try {
            val sourceFile = File(sourcePath)
            val destFile = File(destPath)

            if (!sourceFile.exists()) {
                Log.w("tag", "移动失败: 源文件不存在 ${sourceFile.absolutePath}")
                return false
            }

            // 确保目标目录存在
            val destDir = destFile.parentFile
            // A missing directory that cannot be created stops the move before anything is
            // deleted.
            if (!destDir.exists() && !destDir.mkdirs()) {
                Log.w("tag", "移动失败: 无法创建目标目录 ${destDir.absolutePath}")
                return false
            }

            // 覆盖已存在的目标文件
            if (destFile.exists()) {
                val deleted = destFile.delete()
                if (!deleted) {
                    Log.w("tag", "移动失败: 无法覆盖已存在文件 ${destFile.absolutePath}")
                    return false
                }
            }

            // 尝试直接重命名移动
            val success = sourceFile.renameTo(destFile)
            if (!success) {
                // 如果重命名失败，使用复制+删除的方式
                sourceFile.inputStream().use { input ->
                    destFile.outputStream().use { output ->
                        input.copyTo(output)
                    }
                }
                // 删除源文件
                if (!sourceFile.delete()) {
                    // The move still counts as a success when only the source delete fails,
                    // leaving the data in both places.
                    Log.w("tag", "移动警告: 源文件删除失败 ${sourceFile.absolutePath}")
                }
            }

            Log.d("tag", "文件移动成功: $sourcePath -> $destPath")
            // 更新最后保存文件引用
            if (lastSavedFile?.absolutePath == sourcePath) {
                lastSavedFile = destFile
            }

            return true
        } catch (e: Exception) {
            Log.e("tag", "文件移动异常: ${e.message}")
            return false
        }
    }

    // 关闭文件并更新WAV头
    internal fun closeFile(isSave:Boolean): Boolean {
        // Stays false when no recording is open, so closing twice returns false the second time.
        var success = false

        try {
            if (fos != null && currentAudioFile != null) {
                // 停止写入线程
                isWriting.set(false)
                // Wait for the writer to drain the queue before closing the stream. Closing first
                // would make pending writes fail.
                writeThread?.join()

                // 关闭文件流
                fos?.close()

                currentAudioFile?.let {
                    // isSave false discards the recording: the file is deleted even if it holds
                    // audio, as is one with no data past the header.
                    if (it.length() > 44 && isSave==true) {
                        // 更新WAV文件头中的大小信息
                        val written = (it.length() - 44).toInt()
                        RandomAccessFile(it, "rw").use { raf ->
                            raf.seek(0)
                            // Rewrite the 44-byte header in place with the size on disk. A failed
                            // write leaves less than totalBytesWritten, the bytes queued, and the
                            // close then reports failure.
                            raf.write(generateWavHeader(written))
                        }
                        Log.d("tag", "音频文件保存完成: ${it.absolutePath}")

                        // True only when every queued byte reached disk.
                        success = written == totalBytesWritten
                        lastSavedFile = it  // 记录最后保存的文件
                    } else {
                        it.delete()
                        android.util.Log.d("tag", "音频文件过小已删除: ${it.absolutePath}")
                    }
                }
                
                // 如果是双声道模式，关闭所有双声道相关文件
                if (channels == 2) {
                    var leftSuccess = false
                    var rightSuccess = false
                    
                    // 等待声道写入线程写完队列
                    leftChannelWriteThread?.join()
                    rightChannelWriteThread?.join()
                    
                    // 关闭左声道文件
                    leftSuccess = closeStereoChannelFile(leftChannelFile, leftChannelFos, leftChannelBytesWritten, "左声道",isSave)
                    
                    // 关闭右声道文件  
                    rightSuccess = closeStereoChannelFile(rightChannelFile, rightChannelFos, rightChannelBytesWritten, "右声道",isSave)
                    
                    // 双声道模式下需要左右声道都成功
                    success = leftSuccess && rightSuccess
                }
            }

        } catch (e: Exception) {
            // A failure here skips the rest of the try block, such as the channel files, whose
            // streams are then closed in finally without a header update.
            Log.e("tag", "更新WAV文件头失败: ${e.message}")
            success = false
        } finally {

            // 重置变量
            // Queued buffers a failed writer left belong to this file, not to the next one.
            writeQueue.clear()
            leftChannelQueue.clear()
            rightChannelQueue.clear()
            // Streams a failure above left open are closed before they are dropped. Closing a
            // stream already closed does nothing.
            runCatching { fos?.close() }
            runCatching { leftChannelFos?.close() }
            runCatching { rightChannelFos?.close() }
            // Clearing fos and currentAudioFile reopens the guard in creatingFiles for the next
            // recording; isWriting is left false, so startWriteThread can start a new writer.
            fos = null
            currentAudioFile = null
            writeThread = null
            leftChannelFos = null
            rightChannelFos = null
            leftChannelFile = null
            rightChannelFile = null
            leftChannelWriteThread = null
            rightChannelWriteThread = null
            leftChannelBytesWritten = 0
            rightChannelBytesWritten = 0
            totalBytesWritten = 0

        }

      return success
    }
    
    /**
     * 关闭单个声道文件
     */
    private fun closeStereoChannelFile(
        channelFile: File?, 
        channelFos: FileOutputStream?, 
        bytesWritten: Int, 
        channelName: String,
        isSave:Boolean
    ): Boolean {
        return try {
            // Closed before the length is read so every byte flushed counts; closeFile has already
            // joined the writer thread.
            channelFos?.close()
            // Returns false when there is no file, when the file was deleted, when a write failed,
            // or when closing failed.
            channelFile?.let { it ->
                if (it.length() > 44 && isSave==true) {
                    val written = (it.length() - 44).toInt()
                    RandomAccessFile(it, "rw").use { raf ->
                        raf.seek(0)
                        // 使用单声道WAV头格式
                        raf.write(generateMonoWavHeader(written))
                    }
                    Log.d("tag", "${channelName}文件保存完成: ${it.absolutePath}")
                    // Less on disk than was queued means a write failed.
                    written == bytesWritten
                }
                 else {
                    // isSave false deletes the channel file just as closeFile does for the
                    // combined one.
                    it.delete()
                    Log.d("tag", "${channelName}文件过小已删除: ${it.absolutePath}")
                    false
                }
            } ?: false
        } catch (e: Exception) {
            Log.e("tag", "${channelName}文件关闭失败: ${e.message}")
            false
        }
    }

}
