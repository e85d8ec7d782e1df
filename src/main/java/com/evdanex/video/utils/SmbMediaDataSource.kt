/*
 * Serves reads of one SMB file to Android's MediaDataSource. The constructor builds a jcifs
 * context allowing the SMB202 through SMB311 dialects. It adds NTLM credentials when a username is
 * set, resolves the file URL and reads the file length once. readAt keeps a single stream open for
 * sequential reading and reopens it, skipping forward, only when the requested position differs
 * from where the last read ended. close releases the stream and drops the file and context
 * references.
 */
package com.evdanex.video.utils

import android.media.MediaDataSource

import com.evdanex.video.data.model.SmbServer

import java.io.InputStream
import java.util.Properties

import jcifs.CIFSContext
import jcifs.config.PropertyConfiguration
import jcifs.context.BaseContext
import jcifs.smb.NtlmPasswordAuthenticator
import jcifs.smb.SmbFile

/**
 * SMB媒体数据源
 * 用于Android系统的MediaPlayer播放SMB视频
 * 继承MediaDataSource，支持通过SMB协议读取视频文件
 * 
 * @param server SMB服务器配置
 * @param path 视频文件路径
 */
class SmbMediaDataSource(
    private val server: SmbServer,
    private val path: String
) : MediaDataSource() {
    
    /** CIFS上下文 */
    private var cifsContext: CIFSContext? = null
    /** SMB文件对象 */
    private var smbFile: SmbFile? = null
    /** 文件长度 */
    private var fileLength: Long = 0
    /** 输入流 */
    private var inputStream: InputStream? = null
    /** 当前读取位置 */
    private var currentPosition: Long = 0
    
    init {
        val properties = Properties().apply {
            setProperty("jcifs.smb.client.minVersion", "SMB202")
            setProperty("jcifs.smb.client.maxVersion", "SMB311")
        }
        
        val config = PropertyConfiguration(properties)
        cifsContext = BaseContext(config)
        
        // An empty username leaves the context without credentials.
        if (server.username.isNotEmpty()) {
            val auth = NtlmPasswordAuthenticator(
                server.domain,
                server.username,
                server.password
            )
            cifsContext = cifsContext?.withCredentials(auth)
        }
        
        val smbUrl = if (!path.startsWith("smb://")) {
            "${server.getSmbUrl()}$path"
        } else {
            path
        }
        
        smbFile = SmbFile(smbUrl, cifsContext)
        // The length is read only here; getSize and the bounds in readAt both use this value, so
        // later growth of the file is not seen.
        fileLength = smbFile!!.length()
    }
    
    /**
     * 从指定位置读取数据
     * 
     * @param position 读取位置
     * @param buffer 读取缓冲区
     * @param offset 缓冲区偏移量
     * @param size 读取大小
     * @return 实际读取的字节数，-1表示EOF或读取失败
     */
    override fun readAt(position: Long, buffer: ByteArray, offset: Int, size: Int): Int {
        // Reads at or past the end report EOF without opening or touching the stream.
        if (position >= fileLength) {
            return -1
        }
        
        return try {
            // Sequential reads reuse the open stream. For example, a read at 0 of 4096 bytes
            // leaves currentPosition at 4096, so the next read at 4096 continues without
            // reopening. Any other position closes the stream, opens a new one and skips forward.
            if (inputStream == null || currentPosition != position) {
                inputStream?.close()
                inputStream = smbFile?.inputStream
                if (position > 0) {
                    inputStream?.skip(position)
                }
                currentPosition = position
            }
            
            // The request is clamped to the bytes remaining. With fileLength 1000, position 900
            // and size 4096, only 100 bytes are requested.
            val bytesToRead = if (position + size > fileLength) {
                (fileLength - position).toInt()
            } else {
                size
            }
            
            // read may return fewer bytes than requested, so only the actual positive count
            // advances the tracked position.
            val bytesRead = inputStream?.read(buffer, offset, bytesToRead) ?: -1
            if (bytesRead > 0) {
                currentPosition += bytesRead
            }
            bytesRead
        } catch (e: Exception) {
            -1
        }
    }
    
    /**
     * 获取文件总大小
     * 
     * @return 文件大小（字节）
     */
    override fun getSize(): Long {
        return fileLength
    }
    
    /**
     * 关闭数据源，释放资源
     * 关闭输入流，清空引用
     */
    override fun close() {
        try {
            inputStream?.close()
        } catch (e: Exception) {
            e.printStackTrace()
        }
        // References are cleared even when closing the stream threw.
        inputStream = null
        smbFile = null
        cifsContext = null
    }
}
