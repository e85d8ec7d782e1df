package com.evdanex.video.music.api.netease

import android.util.Base64
import java.math.BigInteger
import java.nio.charset.Charset
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * 网易云音乐 API 加密工具类
 *
 * 本类实现网易云音乐 WEAPI 所需的加密算法，包括 AES 和 RSA 加密。
 *
 * 加密流程：
 * 1. 生成随机 16 位密钥
 * 2. 使用 AES-CBC 加密原始参数（两次加密）
 * 3. 使用 RSA 加密随机密钥
 * 4. 返回加密后的参数和加密密钥
 */
object NeteaseEncryptionUtils {
    
    // 预设密钥 - 固定的 AES 加密密钥
    // 用于第一次 AES 加密
    private const val PRESET_KEY = "0CoJUm6Qyw8W8jud"
    
    // AES 加密初始化向量 - 固定的 IV 向量
    // 用于 CBC 模式加密
    private const val IV = "0102030405060708"
    
    // RSA 公钥模数 - 用于 RSA 加密
    private const val RSA_MODULUS = "00e0b509f6259df8642dbc35662901477df22677ec152b5ff68ace615bb7b725152b3ab17a876aea8a5aa76d2e417629ec4ee341f56135fccf695280104e0312ecbda92557c93870114af6c9d05c4f7f0c3685b7a46bee255932575cce10b424d813cfe4875d3e82047b97ddef52741d546b8e289dc6935b3ece0462db0a22b8e7"
    
    // RSA 公钥指数 - 用于 RSA 加密
    private const val RSA_PUBLIC_EXPONENT = "010001"
    
    // 字符编码 - UTF-8 编码
    // 用于字符串与字节数组之间的转换
    private const val CHARSET = "UTF-8"
    
    // 密钥长度 - 16 位随机密钥长度
    // 用于 AES 加密的密钥长度
    private const val SECRET_KEY_LENGTH = 16

    // ==================== WEAPI 加密 ====================

    /**
     * WEAPI 加密方法
     *
     * 使用两次 AES-CBC 加密和一次 RSA 加密获取加密参数
     *
     * @param params 原始参数（JSON 字符串）
     * @return Pair<encText, encSecKey>，其中 encText 是加密后的参数，encSecKey 是加密后的密钥
     */
    fun encryptParams(params: String): Pair<String, String> {
        // 生成随机 16 位密钥
        val secretKey = generateSecretKey()

        // 第一次 AES 加密 - 使用预设密钥加密原始参数
        val firstEncrypt = aesEncrypt(params, PRESET_KEY, IV)

        // 第二次 AES 加密 - 使用生成的随机密钥再次加密
        val encText = aesEncrypt(firstEncrypt, secretKey, IV)

        // RSA 加密随机密钥
        val encSecKey = rsaEncrypt(secretKey)

        // Decrypting means undoing the random-key pass first and the preset-key pass second.
        return Pair(encText, encSecKey)
    }

    /**
     * 生成随机 16 位密钥
     *
     * @return 随机密钥字符串
     */
    fun generateSecretKey(): String {
        val chars = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789"
        val random = SecureRandom()
        val sb = StringBuilder(SECRET_KEY_LENGTH)
        for (i in 0 until SECRET_KEY_LENGTH) {
            // Each of the 16 characters is drawn uniformly from 62 letters and digits, so the key
            // is always 16 ASCII bytes, a valid AES-128 key for aesEncrypt.
            sb.append(chars[random.nextInt(chars.length)])
        }
        return sb.toString()
    }

    /**
     * AES-CBC 加密
     *
     * @param data 原始数据
     * @param key 加密密钥
     * @param iv 初始化向量
     * @return Base64 编码的加密结果
     */
    private fun aesEncrypt(data: String, key: String, iv: String): String {
        val cipher = Cipher.getInstance("AES/CBC/PKCS5Padding")
        // The key bytes are used as they are, so a key that is not 16, 24 or 32 bytes long makes
        // init throw InvalidKeyException.
        val secretKeySpec = SecretKeySpec(key.toByteArray(Charset.forName(CHARSET)), "AES")
        val ivParameterSpec = IvParameterSpec(iv.toByteArray(Charset.forName(CHARSET)))
        cipher.init(Cipher.ENCRYPT_MODE, secretKeySpec, ivParameterSpec)
        val encrypted = cipher.doFinal(data.toByteArray(Charset.forName(CHARSET)))
        // Base64.DEFAULT wraps lines and ends with a newline, so the second pass encrypts those
        // line breaks as part of its input.
        return Base64.encodeToString(encrypted, Base64.DEFAULT)
    }

    /**
     * AES-CBC 解密
     *
     * @param encryptedData Base64 编码的加密数据
     * @param key 解密密钥
     * @param iv 初始化向量
     * @return 解密后的原始数据
     */
    fun aesDecrypt(encryptedData: String, key: String, iv: String): String {
        val cipher = Cipher.getInstance("AES/CBC/PKCS5Padding")
        val secretKeySpec = SecretKeySpec(key.toByteArray(Charset.forName(CHARSET)), "AES")
        val ivParameterSpec = IvParameterSpec(iv.toByteArray(Charset.forName(CHARSET)))
        cipher.init(Cipher.DECRYPT_MODE, secretKeySpec, ivParameterSpec)
        val decoded = Base64.decode(encryptedData, Base64.DEFAULT)
        val decrypted = cipher.doFinal(decoded)
        return String(decrypted, Charset.forName(CHARSET))
    }

    /**
     * RSA 加密
     *
     * 使用网易云音乐 WEAPI 的 RSA 加密实现（无填充）
     *
     * @param text 待加密的文本
     * @return Hex 编码的加密结果
     */
    private fun rsaEncrypt(text: String): String {
        // 反转文本
        val reversedText = text.reversed()
        
        // 使用 BigInteger 进行 RSA 加密
        val textBytes = reversedText.toByteArray(Charset.forName(CHARSET))
        // Signum 1 reads the reversed key bytes as an unsigned big-endian number, and this number
        // is raised directly to the exponent, with no padding added first.
        val textBi = BigInteger(1, textBytes)
        val modulus = BigInteger(RSA_MODULUS, 16)
        val exponent = BigInteger(RSA_PUBLIC_EXPONENT, 16)
        val result = textBi.modPow(exponent, modulus)
        
        // 转换为 Hex 字符串，确保长度为 256
        var hex = result.toString(16)
        // toString(16) drops leading zeros, so a result whose top byte is 0x0a gives 255 digits;
        // the left pad keeps the text at 256 hex digits, which is 128 bytes.
        if (hex.length < 256) {
            hex = hex.padStart(256, '0')
        }
        return hex
    }
}
