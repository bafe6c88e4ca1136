/*
 * Builds the sender side of a YModem-style file transfer and drives it one device reply at a time.
 * The caller sets the file bytes and an optional progress callback, then passes each reply to
 * handleDeviceResponse and writes back whatever frame it returns. Replies are a lone 'C', ACK or
 * NAK, or the two-byte ACK+'C'. The phase in otaCType moves START → MAIN → END → FINISH. Data
 * frames are built once into packetArray and walked with packetIndex, while retryCount limits how
 * many consecutive NAKs are answered with a resend.
 */
package com.example.yhteach.ymodem

import android.util.Log

class YModemManager {

    companion object {
        private const val TAG = "YModemManager"
        // YModem 协议控制字符
        private const val SOH = 0x01.toByte()  // 开始帧（128字节数据）
        private const val STX = 0x02.toByte()  // 开始帧（1024字节数据）
        private const val EOT = 0x04.toByte()  // 传输结束
        private const val ACK = 0x06.toByte()  // 确认
        private const val NAK = 0x15.toByte()  // 否定确认
        private const val CRC16 = 0x43.toByte()  // CRC16校验请求

        // 数据包结构常量
        private const val PACKET_HEADER_SIZE = 3  // 包头大小：SOH(1) + 序号(1) + 序号反码(1)
        private const val PACKET_DATA_INDEX = PACKET_HEADER_SIZE  // 数据开始位置
        private const val PACKET_TRAILER_SIZE = 2  // CRC大小
        private const val PACKET_SIZE = 128  // 每个数据包的大小
    }

    /**
     * Current phase; together with the reply byte it decides which frame handleDeviceResponse
     * returns next.
     */
    private var otaCType: OTACType = OTACType.START
    /**
     * Index in packetArray of the data frame most recently returned; ACK advances it and NAK
     * resends the frame at this index.
     */
    private var packetIndex = 0
    private var isSendingData = false
    /**
     * Consecutive NAK count; an ACK, alone or in ACK+'C', clears it, and reset() clears it too.
     */
    private var retryCount = 0
    private val maxRetries = 3
    /**
     * Filled lazily from fileData the first time the MAIN phase needs it, then kept until reset().
     */
    private var packetArray: List<ByteArray> = emptyList()
    private var fileData: ByteArray = ByteArray(0)
    private var progressHandler: ((Float) -> Unit)? = null
    private var lastState: OTACType = OTACType.START
    /**
     * Name written into block 0 by prepareInitialPacket; it is NUL-terminated there and followed
     * by the size string.
     */
    private var fileName: String = "preview.bin"
    /**
     * Whether the closing block 0 has gone out in the END phase; until then an ACK there answers
     * the EOT.
     */
    private var isEndPacketSent = false
    /**
     * Becomes true only when the closing block's ACK arrives in the END phase.
     */
    var isTransferCompleted: Boolean = false
        private set

    enum class OTACType {
        START,   // 发送起始包
        MAIN,    // 发送数据包
        END,     // 发送结束包
        FINISH   // 传输完成
    }

    /**
     * 重置传输状态
     */
    fun reset() {
        // fileData and progressHandler are not cleared, so a later transfer reuses them unless
        // they are set again.
        otaCType = OTACType.START
        packetArray = emptyList()
        packetIndex = 0
        isSendingData = false
        retryCount = 0
        isEndPacketSent = false
        isTransferCompleted = false
    }

    /**
     * 设置文件数据
     * @param data 要发送的文件数据
     */
    fun setFileData(data: ByteArray) {
        fileData = data
        Log.d(TAG, "文件数据已设置，大小: ${data.size} 字节")
    }

    /**
     * 设置进度回调
     * @param handler 进度更新的回调函数
     */
    fun setProgressHandler(handler: (Float) -> Unit) {
        progressHandler = handler
    }

    /**
     * 处理设备响应
     * @param response 设备响应数据
     * @return 下一个要发送的数据包，如果不需要发送则返回null
     */
    fun handleDeviceResponse(response: ByteArray): ByteArray? {
        // The hex form is compared to match exactly the two bytes 06 43. Any other reply longer
        // than one byte matches no branch, and the method returns null.
        val responseHex = response.joinToString("") { "%02X".format(it) }
        Log.d(TAG, "收到设备响应: $responseHex")
        var result: ByteArray? = null


        // 检查 ACK+C 组合响应
        if (responseHex == "0643") {  // ACK + 'C'
            Log.d(TAG, "收到 ACK+C 组合响应")
            retryCount = 0
            when (otaCType) {
                OTACType.START -> {
                    // 发送起始包成功，准备发送数据包
                    Log.d(TAG, "初始包已确认，切换到数据传输阶段")
                    otaCType = OTACType.MAIN
                    // 准备第一个数据包
                    if (packetArray.isEmpty()) {
                        // prepareDataPackets reads fileData at this point, so setFileData must be
                        // called before the device confirms block 0.
                        packetArray = prepareDataPackets()
                    }
                    // Restarting at 0 means the first frame is returned even if earlier MAIN
                    // replies moved the index.
                    packetIndex = 0
                    // 直接返回第一个数据包
                    result = packetArray.firstOrNull()
                }
                OTACType.MAIN -> {
                    // 发送下一个数据包
                    packetIndex++
                    if (packetIndex < packetArray.size) {
                        // Progress is reported as the share of frames already acknowledged. With 3
                        // frames, the ACK for frame 0 reports 1/3 ≈ 0.333. The frame that runs out
                        // of packets sends EOT without a callback, and 1.0 arrives only in the END
                        // phase.
                        progressHandler?.invoke(packetIndex.toFloat() / packetArray.size)
                        Log.d(TAG, "发送数据包 ${packetIndex + 1}/${packetArray.size}")
                        result = packetArray[packetIndex]
                    } else {
                        // 所有数据包发送完成，准备发送EOT
                        Log.d(TAG, "所有数据包发送完成，发送EOT")
                        // Moving to END here makes a later 'C' produce the all-zero block 0 and the
                        // ACK of that block finish the transfer.
                        otaCType = OTACType.END
                        result = byteArrayOf(EOT)
                    }
                }
                OTACType.END -> {
                    // The device acknowledged the EOT and asks for the closing block at once.
                    isEndPacketSent = true
                    result = prepareEndPacket()
                }
                else -> {}
            }
        } else if (response.size == 1 && response[0] == CRC16) {
            // 收到CRC请求
            when (otaCType) {
                OTACType.START -> {
                    // 发送初始包
                    Log.d(TAG, "收到C字符，发送初始包")
                    // A lone 'C' in START is the device asking for block 0, which carries the name
                    // and size.
                    result = prepareInitialPacket()
                }
                OTACType.MAIN -> {
                    // 开始发送数据包
                    if (packetArray.isEmpty()) {
                        packetArray = prepareDataPackets()
                    }
                    // 发送第一个数据包
                    Log.d(TAG, "收到C字符，发送第一个数据包")
                    // packetIndex is not changed here, so a following ACK advances from whatever
                    // index it already holds.
                    result = packetArray.firstOrNull()
                }
                OTACType.END -> {
                    // 发送结束包
                    Log.d(TAG, "收到C字符，发送结束包")
                    // After EOT the device's 'C' asks for the closing block; its ACK then
                    // completes the transfer below.
                    isEndPacketSent = true
                    result = prepareEndPacket()
                }
                else -> {}
            }
        } else if (response.size == 1 && response[0] == ACK) {
            // 收到确认
            Log.d(TAG, "收到ACK")
            retryCount = 0
            when (otaCType) {
                OTACType.START -> {
                    // 初始包确认，等待CRC请求
                    Log.d(TAG, "初始包已确认，等待C字符")
                    // No frame is returned here; the first data frame is sent only when the device
                    // follows with a lone 'C'.
                    otaCType = OTACType.MAIN
                }
                OTACType.MAIN -> {
                    // 发送下一个数据包
                    packetIndex++
                    if (packetIndex < packetArray.size) {
                        progressHandler?.invoke(packetIndex.toFloat() / packetArray.size)
                        Log.d(TAG, "发送数据包 ${packetIndex + 1}/${packetArray.size}")
                        result = packetArray[packetIndex]
                    } else {
                        // 所有数据包发送完成，准备发送EOT
                        Log.d(TAG, "所有数据包发送完成，发送EOT")
                        otaCType = OTACType.END
                        result = byteArrayOf(EOT)
                    }
                }
                OTACType.END -> {
                    // An ACK of the EOT itself only waits for the device's 'C' for the closing block.
                    if (isEndPacketSent) {
                        // 传输完成
                        Log.d(TAG, "结束包已确认，传输完成")
                        // FINISH matches none of the branches that return frames, so every later
                        // reply returns null until reset().
                        otaCType = OTACType.FINISH
                        isTransferCompleted = true
                        progressHandler?.invoke(1.0f)
                    }
                }
                else -> {}
            }
        } else if (response.size == 1 && response[0] == NAK) {
            // 收到否定确认，需要重发
            Log.d(TAG, "收到NAK，重试次数: ${retryCount + 1}")
            // The counter is raised before the check. With maxRetries at 3, NAKs 1 to 3 trigger a
            // resend, while the 4th calls reset() and returns null.
            retryCount++
            if (retryCount > maxRetries) {
                Log.e(TAG, "超过最大重试次数")
                reset()
            } else {
                when (otaCType) {
                    OTACType.START -> {
                        // 重发初始包
                        result = prepareInitialPacket()
                    }
                    OTACType.MAIN -> {
                        // 重发当前数据包
                        result = packetArray.getOrNull(packetIndex)
                    }
                    OTACType.END -> {
                        // 重发结束包 (the closing block once it has gone out, else the EOT)
                        result = if (isEndPacketSent) prepareEndPacket() else byteArrayOf(EOT)
                    }
                    else -> {}
                }
            }
        }
        return result
    }

    /**
     * 准备初始包
     */
    private fun prepareInitialPacket(): ByteArray {
        // The frame is 3 + 128 + 2 = 133 bytes, the same layout that verifyInitialPacket expects.
        val packet = ByteArray(PACKET_HEADER_SIZE + PACKET_SIZE + PACKET_TRAILER_SIZE)

        // 设置包头
        packet[0] = SOH
        packet[1] = 0x00  // 文件名包序号
        packet[2] = 0xFF.toByte()  // 序号的反码

        // 准备文件名数据
        val fileNameBytes = fileName.toByteArray()
        val fileNameSize = fileNameBytes.size
        fileNameBytes.copyInto(packet, PACKET_DATA_INDEX)
        // With "preview.bin" (11 bytes), the name fills indices 3–13 and the NUL goes at 14. For a
        // 300-byte file, "300" fills 15–17 and its NUL is at 18.
        packet[PACKET_DATA_INDEX + fileNameSize] = 0x00  // 文件名结束符

        // 添加文件大小（ASCII格式）
        val fileSizeStr = String.format("%d", fileData.size)
        val fileSizeBytes = fileSizeStr.toByteArray()
        fileSizeBytes.copyInto(packet, PACKET_DATA_INDEX + fileNameSize + 1)
        packet[PACKET_DATA_INDEX + fileNameSize + 1 + fileSizeBytes.size] = 0x00

        // 填充剩余空间
        for (i in PACKET_DATA_INDEX + fileNameSize + 1 + fileSizeBytes.size + 1 until packet.size - PACKET_TRAILER_SIZE) {
            packet[i] = 0x00
        }

        // 计算CRC
        val dataPart = ByteArray(PACKET_SIZE)
        packet.copyInto(dataPart, 0, PACKET_HEADER_SIZE, PACKET_HEADER_SIZE + PACKET_SIZE)
        // The CRC covers only the 128 data bytes; the SOH, block number and complement are left
        // out.
        val crc = calculateCRC(dataPart)

        // 添加CRC
        packet[packet.size - 2] = (crc shr 8 and 0xFF).toByte()
        packet[packet.size - 1] = (crc and 0xFF).toByte()

        Log.d(TAG, "初始包内容:")
        Log.d(TAG, "- 文件名: $fileName")
        Log.d(TAG, "- 文件大小: ${fileData.size} 字节")
        Log.d(TAG, "- CRC: ${String.format("%04X", crc)}")
        Log.d(TAG, "- CRC数据: ${dataPart.joinToString("") { "%02X".format(it) }}")
        Log.d(TAG, "- 完整包: ${packet.joinToString("") { "%02X".format(it) }}")
        return packet
    }

    /**
     * 准备数据包
     */
    private fun prepareDataPackets(): List<ByteArray> {
        val packets = mutableListOf<ByteArray>()
        var offset = 0
        var packetNumber = 1

        while (offset < fileData.size) {
            // A 300-byte file gives data sizes 128, 128 and 44, which makes three frames numbered
            // 1, 2 and 3.
            val dataSize = minOf(PACKET_SIZE, fileData.size - offset)
            val packet = ByteArray(PACKET_HEADER_SIZE + PACKET_SIZE + PACKET_TRAILER_SIZE)

            // 设置包头
            packet[0] = SOH
            // The block number keeps only its low 8 bits, so frame 256 carries 0x00, and (255 −
            // 256).toByte() gives 0xFF as its complement.
            packet[1] = packetNumber.toByte()
            packet[2] = (255 - packetNumber).toByte()

            // 复制数据
            fileData.copyInto(packet, PACKET_DATA_INDEX, offset, offset + dataSize)

            // 填充剩余空间
            if (dataSize < PACKET_SIZE) {
                for (i in PACKET_DATA_INDEX + dataSize until PACKET_DATA_INDEX + PACKET_SIZE) {
                    // A short last frame is padded with 0x1A. In the 300-byte example, bytes
                    // 47–130 of frame 3 are filled this way.
                    packet[i] = 0x1A  // 填充字符
                }
            }

            // 计算CRC（只对数据部分计算）
            val dataPart = ByteArray(PACKET_SIZE)
            packet.copyInto(dataPart, 0, PACKET_HEADER_SIZE, PACKET_HEADER_SIZE + PACKET_SIZE)
            val crc = calculateCRC(dataPart)

            // 添加CRC
            packet[packet.size - 2] = (crc shr 8 and 0xFF).toByte()
            packet[packet.size - 1] = (crc and 0xFF).toByte()

            // 添加调试信息
            Log.d(TAG, "准备数据包 $packetNumber, 偏移: $offset, 大小: $dataSize")
            Log.d(TAG, "数据片段: ${dataPart.joinToString("") { "%02X".format(it) }}")
            Log.d(TAG, "完整数据包: ${packet.joinToString("") { "%02X".format(it) }}")

            packets.add(packet)
            offset += dataSize
            packetNumber++
        }

        Log.d(TAG, "数据包生成完成，共 ${packets.size} 个包")
        return packets
    }

    /**
     * 准备结束包
     */
    private fun prepareEndPacket(): ByteArray {
        // In YModem, a block 0 with all-zero data stands for an empty file name and tells the
        // receiver that no further files follow.
        val packet = ByteArray(PACKET_HEADER_SIZE + PACKET_SIZE + PACKET_TRAILER_SIZE)

        // 设置包头
        packet[0] = SOH
        packet[1] = 0x00
        packet[2] = 0xFF.toByte()

        // 填充数据（全0）
        for (i in PACKET_DATA_INDEX until PACKET_DATA_INDEX + PACKET_SIZE) {
            packet[i] = 0x00
        }

        // 计算CRC（只对数据部分计算）
        val crc = calculateCRC(packet.copyOfRange(PACKET_DATA_INDEX, PACKET_DATA_INDEX + PACKET_SIZE))
        packet[packet.size - 2] = (crc shr 8 and 0xFF).toByte()
        packet[packet.size - 1] = (crc and 0xFF).toByte()

        return packet
    }

    /**
     * 计算CRC16
     */
    private fun calculateCRC(data: ByteArray): Int {
        // This is the CRC-16 with polynomial 0x1021, initial value 0, processed most significant
        // bit first, the form XMODEM and YModem use.
        var crc = 0
        for (byte in data) {
            // byte.toInt() sign-extends negative bytes, which sets bits above 15. The 16-bit mask
            // after the first shift drops them, and bits 8–15 still hold the byte.
            crc = crc xor (byte.toInt() shl 8)
            for (i in 0..7) {
                crc = if ((crc and 0x8000) != 0) {
                    (crc shl 1) xor 0x1021
                } else {
                    crc shl 1
                }
                crc = crc and 0xFFFF  // 保持16位
            }
        }
        return crc
    }

    /**
     * 验证初始包
     */
    private fun verifyInitialPacket(packet: ByteArray): Boolean {
        // 检查包长度
        if (packet.size != 133) {  // SOH(1) + 序号(1) + 反码(1) + 数据(128) + CRC(2)
            Log.e(TAG, "起始帧大小误: ${packet.size}")
            return false
        }

        // 检查包头
        if (packet[0] != SOH || packet[1] != 0x00.toByte() || packet[2] != 0xFF.toByte()) {
            Log.e(TAG, "起始帧头部错误: ${packet.slice(0..2).joinToString("") { "%02X".format(it) }}")
            return false
        }

        // 读取以0结尾的文件名和文件大小
        var fileNameEnd = PACKET_DATA_INDEX
        // The scan stops at the first NUL or at the end of the frame; the size field is then read
        // from the byte after that NUL.
        while (fileNameEnd < packet.size && packet[fileNameEnd] != 0x00.toByte()) {
            fileNameEnd++
        }
        val fileName = String(packet.slice(PACKET_DATA_INDEX until fileNameEnd).toByteArray())

        val fileSizeStart = fileNameEnd + 1
        var fileSizeEnd = fileSizeStart
        while (fileSizeEnd < packet.size && packet[fileSizeEnd] != 0x00.toByte()) {
            fileSizeEnd++
        }
        val fileSize = String(packet.slice(fileSizeStart until fileSizeEnd).toByteArray())

        Log.d(TAG, "验\uFFFD\uFFFD\uFFFD起始帧:")
        Log.d(TAG, "- 文件名: $fileName")
        Log.d(TAG, "- 文件大小: $fileSize")

        return true
    }

    private fun updateState(newState: OTACType) {
        // The comparison is against lastState, not otaCType, so otaCType is only written when
        // newState differs from the last state passed in here.
        if (lastState != newState) {
            Log.d(TAG, "状态变化: $lastState -> $newState")
            lastState = newState
            otaCType = newState
        }
    }

    /**
     * Returns true when any element equals b.
     */
    private fun ByteArray.contains(b: Byte): Boolean = any { it == b }
}
