/*
 * Records raw 16-bit PCM audio into WAV files. creatingFiles writes a 44-byte placeholder header
 * and opens an appending stream. saveAudioDataToWav queues a copy of each chunk, and a background
 * thread writes the queue to disk. In two-channel mode, each chunk is also split into left and
 * right sample arrays, which two more threads write to separate mono WAV files beside the main
 * file. All writer threads share the isWriting flag, so closeFile clears it and joins them. It
 * then rewrites each header from the size on disk, or deletes the file. The order of calls is
 * setAudioConfig, creatingFiles, saveAudioDataToWav as often as needed, then closeFile.
 */
package com.peltelin.azure_speech.tools

import android.util.Log
import java.io.File
import java.io.FileOutputStream
import java.io.RandomAccessFile
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Holds the state of one recording at a time. Once closeFile has reset that state, the same
 * instance can open the next file.
 */
class RecordFile {
    /**
     * This stream appends to the main file. It is non-null together with currentAudioFile while a
     * recording is open, and the pair guards both creatingFiles and saveAudioDataToWav.
     */
    private var fos: FileOutputStream? = null
    private var currentAudioFile: File? = null
    /**
     * Points at the last main file that closeFile kept. renameFile and moveFile update it when
     * they move that file.
     */
    private var lastSavedFile: File? = null

    // 双声道拆分相关属性
    private var leftChannelFile: File? = null
    private var rightChannelFile: File? = null
    private var leftChannelFos: FileOutputStream? = null
    private var rightChannelFos: FileOutputStream? = null
    /**
     * Bytes queued for each channel file. splitStereoToMono adds to these counts, and
     * closeStereoChannelFile compares them with the data size on disk.
     */
    private var leftChannelBytesWritten = 0
    private var rightChannelBytesWritten = 0

    /**
     * Counts the bytes queued for the main file. At close it is compared with the data on disk.
     */
    private var totalBytesWritten = 0
    /**
     * Chunks wait here between the caller's thread and the writer thread. LinkedBlockingQueue lets
     * both threads use it without extra locking.
     */
    private val writeQueue = LinkedBlockingQueue<ByteArray>()
    private val leftChannelQueue = LinkedBlockingQueue<ByteArray>()
    private val rightChannelQueue = LinkedBlockingQueue<ByteArray>()

    private var writeThread: Thread? = null
    private var leftChannelWriteThread: Thread? = null
    private var rightChannelWriteThread: Thread? = null

    /**
     * One flag shared by all three writer loops. It is true from startWriteThread until closeFile,
     * and each loop keeps running after that until its own queue is empty.
     */
    private val isWriting = AtomicBoolean(false)
    private val dataBuffer = mutableListOf<ByteArray>()
    /**
     * These defaults apply if setAudioConfig is never called. Both values go into the headers, and
     * channels also decides whether the split files are made.
     */
    private var sampleRate = 16000
    private var channels = 1
    private var lastFileTimestamp = ""
    var fileName = ""

    /**
     * Call this before creatingFiles, which reads channels to decide on split files. The header
     * code reads both values again at close.
     */
    fun setAudioConfig(sampleRate: Int, channels: Int) {
        this.sampleRate = sampleRate
        this.channels = channels
        Log.d("RecordFile", "音频配置已更新: 采样率=${sampleRate}Hz, 声道数=$channels")
    }

    // 🎵 双声道拆分相关方法

    /**
     * 获取左右声道文件路径
     */
    internal fun getLeftChannelFilePath(): String? {
        return leftChannelFile?.absolutePath
    }

    internal fun getRightChannelFilePath(): String? {
        return rightChannelFile?.absolutePath
    }

    /**
     * 获取音频配置信息
     */
    internal fun getAudioConfig(): Map<String, Int> {
        // The keys are "sampleRate" and "channels", holding the current configured values.
        return mapOf(
            "sampleRate" to sampleRate,
            "channels" to channels
        )
    }

    /**
     * 检查当前是否为双声道模式
     */
    internal fun isStereoMode(): Boolean {
        return channels == 2
    }

    // 通用工具方法
    internal fun creatingFiles(filePath: String) {
        // A second call while a recording is open is ignored, so the first file and its threads
        // stay in use.
        if (fos != null || currentAudioFile != null) {
            return
        }
        val audioFile = File(filePath)
        val parentFile = audioFile.parentFile
        if (!parentFile.exists()) {
            parentFile.mkdirs()
        }
        currentAudioFile = audioFile
        audioFile.createNewFile()

        // 创建主文件
        val fosSetSize = FileOutputStream(currentAudioFile)
        // This header carries a zero data size until closeFile rewrites it. The stream is closed
        // and reopened in append mode so audio lands after these 44 bytes.
        val initialHeader = generateWavHeader(0) // 创建初始文件头
        fosSetSize.write(initialHeader)
        fosSetSize.close()
        fos = FileOutputStream(currentAudioFile, true)
        // startWriteThread sets isWriting before the split threads start. In the other order their
        // loops would see false and empty queues and end at once.
        startWriteThread()

        // 如果是双声道模式，创建左右声道文件
        if (channels == 2) {
            createStereoChannelFiles(filePath)
        }
    }

    /**
     * 创建双声道的左右声道文件
     */
    private fun createStereoChannelFiles(originalFilePath: String) {
        val originalFile = File(originalFilePath)
        val parentDir = originalFile.parentFile
        // For example, recording.wav gives recording_left.wav and recording_right.wav in the same
        // folder.
        val baseName = originalFile.nameWithoutExtension

        // 创建左声道文件
        leftChannelFile = File(parentDir, "${baseName}_left.wav")
        leftChannelFile?.createNewFile()
        val leftFosSetSize = FileOutputStream(leftChannelFile)
        val leftInitialHeader = generateMonoWavHeader(0) // 创建单声道文件头
        leftFosSetSize.write(leftInitialHeader)
        leftFosSetSize.close()
        leftChannelFos = FileOutputStream(leftChannelFile, true)

        // 创建右声道文件
        rightChannelFile = File(parentDir, "${baseName}_right.wav")
        rightChannelFile?.createNewFile()
        val rightFosSetSize = FileOutputStream(rightChannelFile)
        val rightInitialHeader = generateMonoWavHeader(0) // 创建单声道文件头
        rightFosSetSize.write(rightInitialHeader)
        rightFosSetSize.close()
        rightChannelFos = FileOutputStream(rightChannelFile, true)

        // 启动左右声道的写入线程
        startStereoWriteThreads()

        Log.d("tag", "双声道文件创建完成: ${leftChannelFile?.name}, ${rightChannelFile?.name}")
    }
    /**
     * 生成单声道WAV文件头
     */
    private fun generateMonoWavHeader(dataLength: Int): ByteArray {
        val audioFormat: Short = 1 // PCM格式
        val numChannels: Short = 1 // 单声道
        val bitsPerSample: Short = 16 // 16位深度

        val blockAlign: Short = (numChannels * bitsPerSample / 8).toShort()
        // At 16000 Hz this gives a byte rate of 32000 and a block align of 2, because each mono
        // sample takes two bytes.
        val byteRate: Int = sampleRate * numChannels * bitsPerSample / 8
        val chunkSize = 36 + dataLength

        // Every multi-byte value in these 44 bytes is written low byte first.
        return byteArrayOf(
            // RIFF chunk descriptor
            'R'.code.toByte(), 'I'.code.toByte(), 'F'.code.toByte(), 'F'.code.toByte(),
            (chunkSize and 0xff).toByte(),
            ((chunkSize shr 8) and 0xff).toByte(),
            ((chunkSize shr 16) and 0xff).toByte(),
            ((chunkSize shr 24) and 0xff).toByte(),
            'W'.code.toByte(), 'A'.code.toByte(), 'V'.code.toByte(), 'E'.code.toByte(),
            // fmt sub-chunk
            'f'.code.toByte(), 'm'.code.toByte(), 't'.code.toByte(), ' '.code.toByte(),
            16, 0, 0, 0, // Subchunk1Size for PCM
            (audioFormat.toInt() and 0xff).toByte(),
            ((audioFormat.toInt() shr 8) and 0xff).toByte(),
            (numChannels.toInt() and 0xff).toByte(),
            ((numChannels.toInt() shr 8) and 0xff).toByte(),
            (sampleRate and 0xff).toByte(),
            ((sampleRate shr 8) and 0xff).toByte(),
            ((sampleRate shr 16) and 0xff).toByte(),
            ((sampleRate shr 24) and 0xff).toByte(),
            (byteRate and 0xff).toByte(),
            ((byteRate shr 8) and 0xff).toByte(),
            ((byteRate shr 16) and 0xff).toByte(),
            ((byteRate shr 24) and 0xff).toByte(),
            (blockAlign.toInt() and 0xff).toByte(),
            ((blockAlign.toInt() shr 8) and 0xff).toByte(),
            (bitsPerSample.toInt() and 0xff).toByte(),
            ((bitsPerSample.toInt() shr 8) and 0xff).toByte(),
            // data sub-chunk
            'd'.code.toByte(), 'a'.code.toByte(), 't'.code.toByte(), 'a'.code.toByte(),
            (dataLength and 0xff).toByte(),
            ((dataLength shr 8) and 0xff).toByte(),
            ((dataLength shr 16) and 0xff).toByte(),
            ((dataLength shr 24) and 0xff).toByte()
        )
    }
    /**
     * 启动双声道写入线程
     */
    private fun startStereoWriteThreads() {
        // 左声道写入线程
        leftChannelWriteThread = Thread {
            try {
                // poll returns null at once on an empty queue, so the loop keeps cycling while
                // recording. It ends only when isWriting is false and every queued chunk has been
                // written.
                while (isWriting.get() || leftChannelQueue.isNotEmpty()) {
                    val data = leftChannelQueue.poll()
                    if (data != null) {
                        leftChannelFos?.write(data)
                    }
                }
            } catch (e: Exception) {
                // An exception ends this thread. The channel file then holds less than
                // leftChannelBytesWritten, and closeStereoChannelFile returns false.
                Log.e("tag", "左声道异步写入失败: ${e.message}")
            }
        }.apply { start() }

        // 右声道写入线程
        rightChannelWriteThread = Thread {
            try {
                while (isWriting.get() || rightChannelQueue.isNotEmpty()) {
                    val data = rightChannelQueue.poll()
                    if (data != null) {
                        rightChannelFos?.write(data)
                    }
                }
            } catch (e: Exception) {
                // Works like the left thread, but for rightChannelQueue and rightChannelFos.
                Log.e("tag", "右声道异步写入失败: ${e.message}")
            }
        }.apply { start() }
    }
    private fun startWriteThread() {
        // If a writer is already running, it is reused instead of starting a second one.
        if (isWriting.get()) return
        isWriting.set(true)
        writeThread = Thread {
            try {
                while (isWriting.get() || writeQueue.isNotEmpty()) {
                    val data = writeQueue.poll()
                    // An exception ends the thread. Chunks queued after that are never written, and
                    // closeFile reports the shortfall.
                    if (data != null) fos?.write(data)
                }
            } catch (e: Exception) {
                Log.e("tag", "异步写入音频数据失败: ${e.message}")
            }
        }.apply { start() }
    }

    /**
     * Each call queues a copy, so the caller may reuse its buffer as soon as this returns.
     */
    internal fun saveAudioDataToWav(buffer: ByteArray) {
        // Chunks that arrive while no file is open are dropped without error.
        if (fos == null || currentAudioFile == null) {
            return
        }

        // The split runs on the caller's thread, before the chunk is queued for the main file.
        if (channels == 2) {
            // 双声道模式：拆分左右声道
            splitStereoToMono(buffer)
        }
        // 主文件：直接写入
        writeQueue.offer(buffer.copyOf())
        // Counted when queued, not when written, so closeFile can tell a write that failed.
        totalBytesWritten += buffer.size
    }

    /**
     * 将双声道数据拆分为左右声道
     * 输入格式：LRLRLRLR... (交错存储)
     * 每个样本：16位 = 2字节，每帧 = 2声道 × 2字节 = 4字节
     */
    private fun splitStereoToMono(stereoBuffer: ByteArray) {
        // A chunk with a partial frame, for example 6 bytes, is left out of both channel files and
        // their counters. The main file still receives it.
        if (stereoBuffer.size % 4 != 0) {
            Log.w("tag", "双声道音频数据长度不正确: ${stereoBuffer.size}")
            return
        }

        val frameCount = stereoBuffer.size / 4 // 每帧4字节（2声道 × 2字节）
        val leftChannelData = ByteArray(frameCount * 2) // 左声道数据
        val rightChannelData = ByteArray(frameCount * 2) // 右声道数据

        // Example: an 8-byte chunk L0 L0 R0 R0 L1 L1 R1 R1 gives frameCount 2. Left gets bytes 0,
        // 1, 4, 5 and right gets bytes 2, 3, 6, 7, so each sample keeps its byte order.
        for (i in 0 until frameCount) {
            val frameOffset = i * 4
            val sampleOffset = i * 2

            // 左声道：提取前2字节
            leftChannelData[sampleOffset] = stereoBuffer[frameOffset]
            leftChannelData[sampleOffset + 1] = stereoBuffer[frameOffset + 1]

            // 右声道：提取后2字节
            rightChannelData[sampleOffset] = stereoBuffer[frameOffset + 2]
            rightChannelData[sampleOffset + 1] = stereoBuffer[frameOffset + 3]
        }

        // 写入左右声道队列
        leftChannelQueue.offer(leftChannelData)
        rightChannelQueue.offer(rightChannelData)

        // 更新字节计数
        leftChannelBytesWritten += leftChannelData.size
        rightChannelBytesWritten += rightChannelData.size

        Log.d("tag", "双声道拆分完成: 左声道${leftChannelData.size}字节, 右声道${rightChannelData.size}字节")
    }
    /**
     * Same layout as the mono header, but with the configured channel count. For example, 16000 Hz
     * stereo gives a block align of 4 and a byte rate of 64000. chunkSize is 36 plus the data
     * size, which is the file length minus the first 8 bytes.
     */
    private fun generateWavHeader(dataLength: Int): ByteArray {
        val audioFormat: Short = 1 // PCM格式
        val numChannels: Short = channels.toShort()
        val bitsPerSample: Short = 16 // 16位深度

        val blockAlign: Short = (numChannels * bitsPerSample / 8).toShort()
        val byteRate: Int = sampleRate * numChannels * bitsPerSample / 8
        val chunkSize = 36 + dataLength

        return byteArrayOf(
            // RIFF chunk descriptor
            'R'.code.toByte(), 'I'.code.toByte(), 'F'.code.toByte(), 'F'.code.toByte(),
            (chunkSize and 0xff).toByte(),
            ((chunkSize shr 8) and 0xff).toByte(),
            ((chunkSize shr 16) and 0xff).toByte(),
            ((chunkSize shr 24) and 0xff).toByte(),
            'W'.code.toByte(), 'A'.code.toByte(), 'V'.code.toByte(), 'E'.code.toByte(),
            // fmt sub-chunk
            'f'.code.toByte(), 'm'.code.toByte(), 't'.code.toByte(), ' '.code.toByte(),
            16, 0, 0, 0, // Subchunk1Size for PCM
            (audioFormat.toInt() and 0xff).toByte(),
            ((audioFormat.toInt() shr 8) and 0xff).toByte(),
            (numChannels.toInt() and 0xff).toByte(),
            ((numChannels.toInt() shr 8) and 0xff).toByte(),
            (sampleRate and 0xff).toByte(),
            ((sampleRate shr 8) and 0xff).toByte(),
            ((sampleRate shr 16) and 0xff).toByte(),
            ((sampleRate shr 24) and 0xff).toByte(),
            (byteRate and 0xff).toByte(),
            ((byteRate shr 8) and 0xff).toByte(),
            ((byteRate shr 16) and 0xff).toByte(),
            ((byteRate shr 24) and 0xff).toByte(),
            (blockAlign.toInt() and 0xff).toByte(),
            ((blockAlign.toInt() shr 8) and 0xff).toByte(),
            (bitsPerSample.toInt() and 0xff).toByte(),
            ((bitsPerSample.toInt() shr 8) and 0xff).toByte(),
            // data sub-chunk
            'd'.code.toByte(), 'a'.code.toByte(), 't'.code.toByte(), 'a'.code.toByte(),
            (dataLength and 0xff).toByte(),
            ((dataLength shr 8) and 0xff).toByte(),
            ((dataLength shr 16) and 0xff).toByte(),
            ((dataLength shr 24) and 0xff).toByte()
        )
    }

    internal fun renameFile(filePath: String, newName: String): Boolean {
        val sourceFile = File(filePath)
        if (!sourceFile.exists()) {
            Log.w("tag", "重命名失败: 文件不存在 $filePath")
            return false
        }
        // The file still being recorded cannot be renamed, because closeFile still writes its
        // header through currentAudioFile.
        if (sourceFile == currentAudioFile) {
            Log.w("tag", "重命名失败: 不能重命名正在录制的文件")
            return false
        }

        val parentDir = sourceFile.parentFile
        // The new name gets .wav appended and stays in the source folder, so newName should carry
        // no extension.
        val newFile = File(parentDir, "$newName.wav")
        if (newFile.exists()) {
            Log.w("tag", "重命名失败: 目标文件已存在 ${newFile.absolutePath}")
            return false
        }

        return try {
            val success = sourceFile.renameTo(newFile)
            if (success) {
                Log.d("tag", "文件重命名成功: ${sourceFile.name} -> ${newFile.name}")
                // File equality compares paths, so lastSavedFile follows the rename only when it
                // holds the same path.
                if (lastSavedFile == sourceFile) {
                    lastSavedFile = newFile
                }
            } else {
                Log.w("tag", "文件重命名操作失败")
            }
            success
        } catch (e: Exception) {
            Log.e("tag", "重命名异常: ${e.message}")
            false
        }
    }

    internal fun moveFile(sourcePath: String, destPath: String): Boolean {
        val sourceFile = File(sourcePath)
        val destFile = File(destPath)

        if (!sourceFile.exists()) {
            Log.w("tag", "移动失败: 源文件不存在 ${sourceFile.absolutePath}")
            return false
        }

        val destDir = destFile.parentFile
        if (!destDir.exists()) {
            if (!destDir.mkdirs()) {
                Log.w("tag", "移动失败: 无法创建目标目录 ${destDir.absolutePath}")
                return false
            }
        }

        // An existing destination is deleted first, so a move overwrites it.
        if (destFile.exists()) {
            if (!destFile.delete()) {
                Log.w("tag", "移动失败: 无法覆盖已存在文件 ${destFile.absolutePath}")
                return false
            }
        }

        return try {
            val success = sourceFile.renameTo(destFile)
            // When renameTo fails, for example across storage volumes, the content is copied and
            // the source is deleted. A failed delete only logs, so true can be returned with both
            // copies present.
            if (!success) {
                sourceFile.inputStream().use { input ->
                    destFile.outputStream().use { output -> input.copyTo(output) }
                }
                if (!sourceFile.delete()) {
                    Log.w("tag", "移动警告: 源文件删除失败 ${sourceFile.absolutePath}")
                }
            }

            Log.d("tag", "文件移动成功: $sourcePath -> $destPath")
            // The match is made against the path string as passed in.
            if (lastSavedFile?.absolutePath == sourcePath) {
                lastSavedFile = destFile
            }
            true
        } catch (e: Exception) {
            Log.e("tag", "文件移动异常: ${e.message}")
            false
        }
    }

    internal fun closeFile(isSave: Boolean): Boolean {
        return try {
            // When no recording is open this returns false, but the finally block still runs and
            // resets the fields.
            if (fos == null || currentAudioFile == null) return false
            // Stops the writer loops and waits for them to drain the queues before the streams
            // are closed. Closing first would make pending writes fail.
            isWriting.set(false)
            writeThread?.join()

            fos?.close()

            // 更新主文件头
            var updateSuccess = false
            // A file of 44 bytes or less holds only the header. Example: one second of 16000 Hz
            // mono is 32000 bytes, so the file is 32044 bytes long, written is 32000, and the
            // header gets chunkSize 32036. A discarded file (isSave false) or an empty one is
            // deleted, and updateSuccess stays false.
            currentAudioFile?.let { audioFile ->
                if (audioFile.length() > 44 && isSave) {
                    val written = (audioFile.length() - 44).toInt()
                    RandomAccessFile(audioFile, "rw").use { raf ->
                        raf.seek(0)
                        // The size on disk. A failed write leaves less than totalBytesWritten, the
                        // bytes queued, and the close then reports failure.
                        raf.write(generateWavHeader(written))
                    }
                    Log.d("tag", "音频文件保存完成: ${audioFile.absolutePath}")
                    lastSavedFile = audioFile
                    updateSuccess = written == totalBytesWritten
                } else {
                    audioFile.delete()
                    Log.d("tag", "音频文件过小已删除: ${audioFile.absolutePath}")
                }
            }

            // 关闭双声道文件
            if (channels == 2) {
                // 等待双声道写入线程结束
                leftChannelWriteThread?.join()
                // The split threads end on the same cleared flag once their queues are empty.
                // Joining them before the channel streams close keeps their last writes in the
                // files.
                rightChannelWriteThread?.join()

                // Each call closes its stream and rewrites the mono header from that file's size
                // on disk.
                val leftSuccess = closeStereoChannelFile(leftChannelFile, leftChannelFos, leftChannelBytesWritten, "左声道", isSave)
                val rightSuccess = closeStereoChannelFile(rightChannelFile, rightChannelFos, rightChannelBytesWritten, "右声道", isSave)
                // In stereo mode the channel files must succeed as well as the main file.
                updateSuccess = updateSuccess && leftSuccess && rightSuccess
            }

            // True only when the kept main file and, in stereo mode, both channel files match
            // their queued counts. A discard returns false.
            updateSuccess
        } catch (e: Exception) {
            Log.e("tag", "更新WAV文件头失败: ${e.message}")
            false
        } finally {
            // Runs even on failure, so a later creatingFiles call is accepted. sampleRate,
            // channels, lastSavedFile and fileName are kept. Chunks a failed writer left queued
            // belong to this file, not to the next one.
            writeQueue.clear()
            leftChannelQueue.clear()
            rightChannelQueue.clear()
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
    }

    /**
     * 关闭双声道文件
     */
    private fun closeStereoChannelFile(
        channelFile: File?, 
        channelFos: FileOutputStream?, 
        bytesWritten: Int, 
        channelName: String, 
        isSave: Boolean
    ): Boolean {
        return try {
            channelFos?.close()
            
            // With no channel file recorded, this returns false after closing the stream.
            val audioFile = channelFile ?: return false
            if (audioFile.length() > 44 && isSave) {
                val written = (audioFile.length() - 44).toInt()
                RandomAccessFile(audioFile, "rw").use { raf ->
                    raf.seek(0)
                    raf.write(generateMonoWavHeader(written))
                }
                Log.d("tag", "${channelName}文件保存完成: ${audioFile.absolutePath}")
                // bytesWritten was counted at queue time by splitStereoToMono. Less on disk means
                // a write failed.
                written == bytesWritten
            } else {
                // With isSave false this also returns false, so a discarded stereo recording keeps
                // closeFile's result false.
                audioFile.delete()
                Log.d("tag", "${channelName}文件过小已删除: ${audioFile.absolutePath}")
                false
            }
        } catch (e: Exception) {
            Log.e("tag", "${channelName}文件关闭失败: ${e.message}")
            false
        }
    }
}
