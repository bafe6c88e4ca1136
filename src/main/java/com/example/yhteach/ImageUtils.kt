/*
 * Turns a Bitmap into raw 16-bit RGB565 pixel data and writes such data to a timestamped .bin file
 * in the app's internal files directory. convertToRGB565 produces the byte array that saveBinFile
 * stores, and saveBinFile returns a file Uri for it.
 */
package com.example.yhteach

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder

object ImageUtils {

    /**
     * 将位图转换为 RGB565 格式的字节数组。
     *
     * @param bitmap 要转换的源位图。
     * @return 表示图像的 RGB565 格式字节数组。
     */
    fun convertToRGB565(bitmap: Bitmap): ByteArray {
        // 获取位图的宽度和高度
        val width = bitmap.width
        // The output is exactly width * height * 2 bytes, one 16-bit value per pixel in row order.
        val height = bitmap.height

        // 计算总像素数
        val totalPixels = width * height

        // 初始化整型数组来存储位图的像素值
        val pixels = IntArray(totalPixels)

        // 从位图中获取像素值并存储到 pixels 数组中
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height)

        // 分配一个字节缓冲区来存储 RGB565 格式的数据
        val buffer = ByteBuffer.allocate(totalPixels * 2) // 每个像素使用 2 个字节（16 位）
        // Big-endian order makes putShort write each pixel's high byte first.
        buffer.order(ByteOrder.BIG_ENDIAN) // 设置字节顺序为大端模式

        // 遍历每个像素并将其转换为 RGB565 格式
        for (pixel in pixels) {
            // 分别提取 RGB 通道的值
            val b = pixel and 0xFF
            val g = (pixel shr 8) and 0xFF
            // getPixels returns ARGB ints, so alpha in bits 24–31 is dropped. For example,
            // 0xFF5DFF88 gives r=93, g=255, b=136, which becomes (11 shl 11) or (63 shl 5) or 17 =
            // 0x5FF1 and is written as the bytes 0x5F, 0xF1.
            val r = (pixel shr 16) and 0xFF

            // 将 RGB 值转换为 RGB565 格式
            val rgb565 = ((r shr 3) shl 11) or // 红色部分（5 位）
                    ((g shr 2) shl 5) or // 绿色部分（6 位）
                    (b shr 3)            // 蓝色部分（5 位）

            // 将 RGB565 值写入字节缓冲区
            buffer.putShort(rgb565.toShort())
        }

        // 将缓冲区中的数据转换为字节数组
        return buffer.array()
    }

    /**
     * 将图像的 RGB565 格式字节数组保存为文件，并返回文件的 URI。
     *
     * @param context Android 上下文，用于访问内部存储。
     * @param data 表示图像的 RGB565 格式字节数组。
     * @return 保存文件的 Uri 对象。
     */
    fun saveBinFile(context: Context, data: ByteArray): Uri {
        // 定义文件名，使用当前时间戳确保唯一性
        val fileName = "image_${System.currentTimeMillis()}.bin"

        // 创建文件对象，路径为应用的内部文件存储目录
        val file = File(context.filesDir, fileName)

        // 将图像数据写入文件
        file.writeBytes(data)

        // 返回指向保存文件的 Uri
        return Uri.fromFile(file)
    }
}
