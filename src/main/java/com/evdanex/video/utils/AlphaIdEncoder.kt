package com.evdanex.video.utils

import kotlin.math.pow

/**
 * AlphaId 编解码工具类
 * 将数字 ID 编码为短字符串
 */
object AlphaIdEncoder {

    private const val ENCODE_KEY = "ENCODE_KEY_PLACEHOLDER"
    private const val ENCODE_LEN = 8

    // 默认字符表：26个小写字母 + 26个大写字母 + 10个数字 = 62个字符
    private const val DEFAULT_KEY = "abcdefghijklmnopqrstuvwxyz0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ"

    // 生成的字符表: guAEYZd569CHbcjP8DmpLSVFRUWoq7QvyMNXBOrtGIJTaikx3Kf4hswelz012n
    private const val GENERATED_KEY = "guAEYZd569CHbcjP8DmpLSVFRUWoq7QvyMNXBOrtGIJTaikx3Kf4hswelz012n"

    /**
     * 将数字 ID 编码为短字符串
     * @param id 数字 ID
     * @return 编码后的字符串
     */
    fun encode(id: Long): String {
        // Offsetting by 62^7 (3521614606208, exact as a double) makes every id from 0 up encode to
        // at least 8 characters. id 0 gives the table character at index 1 followed by seven of
        // the character at index 0.
        val val62 = 62L
        var x = id + val62.toDouble().pow(ENCODE_LEN - 1).toLong()
        val sb = StringBuilder()
        while (x > 0) {
            val index = (x % val62).toInt()
            sb.insert(0, GENERATED_KEY[index])
            x = (x - index) / val62
        }
        return sb.toString()
    }

    /**
     * 将编码字符串解码为数字 ID
     * @param encoded 编码后的字符串
     * @return 原始数字 ID
     */
    fun decode(encoded: String): Long {
        var result = 0L
        for (ch in encoded) {
            // Characters not found in the table are skipped rather than rejected.
            val index = GENERATED_KEY.indexOf(ch)
            if (index >= 0) {
                result = result * 62 + index
            }
        }
        // Removes the same 62^7 offset that encode added.
        return result - 62.0.pow(ENCODE_LEN - 1).toLong()
    }
}
