/*
 * Encrypts text by padding its UTF-8 bytes to 8-byte blocks, DES-encrypting them with the fixed
 * key, XOR-ing the ciphertext with the key bytes and Base64-encoding the result. Decrypt undoes
 * these steps in reverse order. The object holds no mutable state, and a new Cipher is built on
 * every call.
 */
package com.evdanex.video.music.api.kw

import android.util.Base64
import java.nio.charset.Charset
import javax.crypto.Cipher
import javax.crypto.spec.SecretKeySpec

/**
 * 酷我平台 DES 加密工具类
 * 实现 Kuwo API 所需的 DES 加密逻辑
 */
object KuwoDES {
    private const val ALGORITHM = "DES"
    /**
     * NoPadding makes doFinal reject input whose length is not a multiple of 8, so padData must
     * run before encryption.
     */
    private const val TRANSFORMATION = "DES/ECB/NoPadding"
    private const val KEY = "yeelion"
    private val CHARSET = Charset.forName("UTF-8")

    /**
     * 使用 DES 加密数据
     * @param data 要加密的明文数据
     * @return Base64 编码的加密结果，输入为空时返回空字符串
     */
    fun encrypt(data: String): String {
        if (data.isEmpty()) {
            return ""
        }
        
        val byteData = data.toByteArray(CHARSET)
        val paddedData = padData(byteData)
        
        val secretKeySpec = SecretKeySpec(KEY.toByteArray(CHARSET), ALGORITHM)
        val cipher = Cipher.getInstance(TRANSFORMATION)
        cipher.init(Cipher.ENCRYPT_MODE, secretKeySpec)
        val encryptedData = cipher.doFinal(paddedData)
        
        val resultData = xorWithKey(encryptedData)
        return Base64.encodeToString(resultData, Base64.DEFAULT)
    }

    /**
     * 使用 DES 解密数据
     * @param data 要解密的加密数据（Base64 编码）
     * @return 解密后的明文数据，输入为空时返回空字符串
     */
    fun decrypt(data: String): String {
        if (data.isEmpty()) {
            return ""
        }
        
        val byteData = Base64.decode(data, Base64.DEFAULT)
        // The XOR was applied after encryption, so it must be undone before DES decryption; XOR
        // with the same bytes is its own inverse.
        val processedData = xorWithKey(byteData)
        
        val secretKeySpec = SecretKeySpec(KEY.toByteArray(CHARSET), ALGORITHM)
        val cipher = Cipher.getInstance(TRANSFORMATION)
        cipher.init(Cipher.DECRYPT_MODE, secretKeySpec)
        val decryptedData = cipher.doFinal(processedData)
        
        val unpadded = unpadData(decryptedData)
        return String(unpadded, CHARSET)
    }

    /**
     * 与密钥进行 XOR 运算
     */
    private fun xorWithKey(data: ByteArray): ByteArray {
        val keyBytes = KEY.toByteArray(CHARSET)
        val result = ByteArray(data.size)
        for (i in data.indices) {
            // The key index wraps around, so with the 7-byte key, data byte 9 is XOR-ed with key
            // byte 2.
            result[i] = (data[i].toInt() xor keyBytes[i % keyBytes.size].toInt()).toByte()
        }
        return result
    }

    /**
     * PKCS5/PKCS7 填充
     */
    private fun padData(data: ByteArray): ByteArray {
        val blockSize = 8
        // This always adds between 1 and 8 bytes: a 5-byte input gets three bytes of value 3, and
        // an 8-byte input gets a full extra block of value 8.
        val paddingLength = blockSize - (data.size % blockSize)
        val paddedData = ByteArray(data.size + paddingLength)
        System.arraycopy(data, 0, paddedData, 0, data.size)
        for (i in data.size until paddedData.size) {
            paddedData[i] = paddingLength.toByte()
        }
        return paddedData
    }

    /**
     * 移除 PKCS5/PKCS7 填充
     */
    private fun unpadData(data: ByteArray): ByteArray {
        if (data.isEmpty()) {
            return data
        }
        val paddingLength = data[data.size - 1].toInt() and 0xFF
        // A last byte outside 1..8 means the data is not padded, so it is returned unchanged
        // instead of throwing.
        if (paddingLength > 8 || paddingLength < 1) {
            return data
        }
        // Every trailing padding byte must equal the padding length; any mismatch leaves the data
        // untouched.
        for (i in data.size - paddingLength until data.size) {
            if ((data[i].toInt() and 0xFF) != paddingLength) {
                return data
            }
        }
        return data.copyOfRange(0, data.size - paddingLength)
    }
}
