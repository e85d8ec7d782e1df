/*
 * Wraps the jcifs library to browse SMB shares and open file streams, running each network call on
 * the IO dispatcher and reporting outcomes as Result values instead of throwing. One CIFSContext
 * is kept across calls. initContext builds it once from a Properties configuration, then applies
 * credentials for the server given on each call that receives one. getFileInputStream skips that
 * step, so it relies on the context left by an earlier call such as listRoot or listFiles. close
 * discards the context so that the next call rebuilds it.
 */
package com.evdanex.video.utils

import android.content.Context
import com.evdanex.video.data.model.SmbFileItem
import com.evdanex.video.data.model.SmbServer
import jcifs.CIFSContext
import jcifs.config.PropertyConfiguration
import jcifs.context.BaseContext
import jcifs.smb.NtlmPasswordAuthenticator
import jcifs.smb.SmbFile
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.InputStream
import java.util.Properties

/**
 * SMB客户端
 * 支持 SMB3 Multichannel 大文件传输优化
 */
class SmbClient(private val context: Context) {
    
    /**
     * Shared by every method. It is created lazily on the first initContext call and replaced with
     * a credential-bearing copy on each later call, so its credentials belong to the server most
     * recently passed to initContext.
     */
    private var cifsContext: CIFSContext? = null
    
    private fun initContext(server: SmbServer) {
        // The protocol and timeout configuration is applied only when no context exists yet. Once
        // the context is built, later servers reuse it and only the credentials change.
        if (cifsContext == null) {
            val props = Properties().apply {
                // SMB3 版本协商
                setProperty("jcifs.smb.client.minVersion", "")    // 使用默认
                setProperty("jcifs.smb.client.maxVersion", "")    // 使用默认
                
                // 大文件传输缓冲区优化
                setProperty("jcifs.smb.client.rcv_buf_size", "")       // 使用默认
                setProperty("jcifs.smb.client.snd_buf_size", "")       // 使用默认
                setProperty("jcifs.smb.client.useLargeReadWrite", "true")  // 启用大文件读写
                setProperty("jcifs.smb.client.useSMB2Negotiation", "true") // 启用 SMB2 协商
                
                // 连接稳定性优化
                setProperty("jcifs.smb.client.enableSMB3", "true")       // 启用 SMB3
                setProperty("jcifs.smb.client.connTimeout", "10000")     // 连接超时 10 秒
                setProperty("jcifs.smb.client.soTimeout", "30000")       // Socket 超时 30 秒
                setProperty("jcifs.smb.client.responseTimeout", "30000") // 响应超时 30 秒
                
                // SMB3 Multichannel 配置
                setProperty("jcifs.smb.client.useSMBMultichannel", "true")       // 启用多通道
                setProperty("jcifs.smb.client.maxSMBMultichannelConnections", "4") // 最大连接数
                setProperty("jcifs.smb.client.multichannel", "true")             // 兼容性设置
            }
            // PropertyConfiguration reads the jcifs.* keys from the Properties object, and the
            // resulting BaseContext is the root from which the credentialed contexts below are
            // derived.
            val config = PropertyConfiguration(props)
            cifsContext = BaseContext(config)
        }
        
        // 设置认证（填写了用户名时；否则用默认凭据，不沿用上一台服务器的账号）
        if (server.username.isNotEmpty()) {
            val auth = NtlmPasswordAuthenticator(
                server.domain,
                server.username,
                server.password
            )
            // withCredentials returns a new derived context rather than changing the existing one.
            // The result must be stored back into the field so that later SmbFile instances use
            // it.
            cifsContext = cifsContext?.withCredentials(auth)
        } else {
            cifsContext = cifsContext?.withDefaultCredentials()
        }
    }
    
    /**
     * 列出根目录
     */
    suspend fun listRoot(server: SmbServer): Result<List<SmbFileItem>> = withContext(Dispatchers.IO) {
        try {
            initContext(server)
            val rootPath = server.getSmbUrl()
            val smbFile = SmbFile(rootPath, cifsContext)
            
            // A missing root is reported as a failure here, whereas testConnection treats the same
            // case as success(false).
            if (!smbFile.exists()) {
                return@withContext Result.failure(Exception("无法连接到服务器，请检查地址和端口是否正确"))
            }
            
            // A null listing yields an empty list. Only regular files report a length, and
            // directories get size 0. sorted() relies on SmbFileItem's own natural ordering.
            val items = smbFile.listFiles()?.map { file ->
                SmbFileItem(
                    name = file.name.trimEnd(*charArrayOf()),
                    path = file.path,
                    isDirectory = file.isDirectory,
                    size = if (file.isFile) file.length() else 0L,
                    lastModified = file.lastModified(),
                    serverId = server.id
                )
            }?.sorted() ?: emptyList()
            Result.success(items)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }
    
    /**
     * 列出文件夹内容
     */
    suspend fun listFiles(server: SmbServer, path: String): Result<List<SmbFileItem>> = withContext(Dispatchers.IO) {
        try {
            initContext(server)
            val smbFile = SmbFile(path, cifsContext)
            
            // A missing path and a plain file share one failure message, so callers cannot tell
            // them apart from the result.
            if (!smbFile.exists() || !smbFile.isDirectory) {
                return@withContext Result.failure(Exception("路径不存在或不是文件夹"))
            }
            
            val items = smbFile.listFiles()?.map { file ->
                SmbFileItem(
                    name = file.name.trimEnd(*charArrayOf()),
                    path = file.path,
                    isDirectory = file.isDirectory,
                    size = if (file.isFile) file.length() else 0L,
                    lastModified = file.lastModified(),
                    serverId = server.id
                )
            }?.sorted() ?: emptyList()
            Result.success(items)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }
    
    /**
     * 获取文件输入流
     */
    suspend fun getFileInputStream(path: String): Result<InputStream> = withContext(Dispatchers.IO) {
        try {
            // No initContext call here. The SmbFile is built with whatever context an earlier call
            // stored, so the credentials are those of the last server used.
            val smbFile = SmbFile(path, cifsContext)
            if (!smbFile.exists() || !smbFile.isFile) {
                return@withContext Result.failure(Exception("文件不存在或无法访问"))
            }
            // The stream is returned open and not closed here, so the caller must close it.
            Result.success(smbFile.inputStream)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }
    
    /**
     * 测试连接
     */
    suspend fun testConnection(server: SmbServer): Result<Boolean> = withContext(Dispatchers.IO) {
        try {
            initContext(server)
            val rootPath = server.getSmbUrl()
            val smbFile = SmbFile(rootPath, cifsContext)
            // An unreachable root is reported as success(false) rather than a failure, so callers
            // must check the boolean as well as the Result.
            if (!smbFile.exists()) return@withContext Result.success(false)
            try {
                // The listing itself is discarded. Only whether it throws decides the outcome.
                smbFile.listFiles()
                Result.success(true)
            } catch (e: Exception) {
                // 分析错误类型，提供更详细的错误信息
                val errorMessage = e.message ?: ""
                // Messages are matched case-insensitively in this order, and the first substring
                // hit wins. For example, a message containing both "Access is denied" and "Logon
                // failure" maps to the access-denied text. Errors that match nothing pass through
                // unchanged.
                when {
                    errorMessage.contains("Access is denied", ignoreCase = true) -> {
                        Result.failure(Exception("访问被拒绝，请检查用户名和密码是否正确"))
                    }
                    errorMessage.contains("Authentication failed", ignoreCase = true) -> {
                        Result.failure(Exception("认证失败，请检查用户名和密码"))
                    }
                    errorMessage.contains("Logon failure", ignoreCase = true) -> {
                        Result.failure(Exception("登录失败，请检查用户名和密码"))
                    }
                    errorMessage.contains("Permission denied", ignoreCase = true) -> {
                        Result.failure(Exception(""))
                    }
                    else -> Result.failure(e)
                }
            }
        } catch (e: Exception) {
            // Catches failures from initContext, the URL or exists(). These are returned as they
            // are, without any message mapping.
            Result.failure(e)
        }
    }
    
    /**
     * 下载文件 - 返回InputStream
     */
    suspend fun downloadFile(server: SmbServer, path: String): Result<InputStream> = withContext(Dispatchers.IO) {
        try {
            initContext(server)
            val smbFile = SmbFile(path.let { if (it.startsWith("")) it else server.getSmbUrl() + it }, cifsContext)
            // Same existence and file-type check as getFileInputStream, but this path first
            // applies the given server's credentials.
            if (!smbFile.exists() || !smbFile.isFile) {
                return@withContext Result.failure(Exception("文件不存在或无法访问"))
            }
            Result.success(smbFile.inputStream)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }
    
    fun close() {
        // Only the reference is dropped. The next call that passes a server rebuilds the context
        // from the full property set.
        cifsContext = null
    }
}
