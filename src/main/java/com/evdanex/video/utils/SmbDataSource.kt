/*
 * A Media3 data source that streams a file from an SMB share through jcifs, using the URI in the
 * DataSpec. open builds a fresh client context, adds NTLM credentials from the URI's user info,
 * checks that the file exists and positions the stream. read then consumes the stream and counts
 * down bytesRemaining. close releases the stream and resets every field.
 */
package com.evdanex.video.utils

import android.net.Uri
import androidx.media3.common.util.UnstableApi
import androidx.media3.datasource.BaseDataSource
import androidx.media3.datasource.DataSpec
import java.io.IOException
import java.io.InputStream
import java.util.Properties
import jcifs.CIFSContext
import jcifs.config.PropertyConfiguration
import jcifs.context.BaseContext
import jcifs.smb.NtlmPasswordAuthenticator
import jcifs.smb.SmbFile

@UnstableApi
class SmbDataSource : BaseDataSource(true) {
    private var uri: Uri? = null
    private var smbFile: SmbFile? = null
    private var inputStream: InputStream? = null
    private var bytesRemaining: Long = 0
    private var cifsContext: CIFSContext? = null

    @Throws(IOException::class)
    override fun open(dataSpec: DataSpec): Long {
        this.uri = dataSpec.uri
        val smbPath = uri.toString()

        val properties = Properties().apply {
            // Limits dialect negotiation to the range SMB 2.0.2 through SMB 3.1.1.
            setProperty("jcifs.smb.client.minVersion", "SMB202")
            setProperty("jcifs.smb.client.maxVersion", "SMB311")
        }
        val propertyConfiguration = PropertyConfiguration(properties)
        cifsContext = BaseContext(propertyConfiguration)

        // User info is split at the first colon only, so a password may contain colons. An empty
        // user name leaves the context without credentials, and the domain is always passed empty.
        uri?.userInfo?.takeIf { it.isNotEmpty() }?.let { userInfo ->
            val parts = userInfo.split(":", limit = 2)
            val user = parts.getOrNull(0) ?: ""
            val pass = parts.getOrNull(1) ?: ""
            if (user.isNotEmpty()) {
                val auth = NtlmPasswordAuthenticator("", user, pass)
                cifsContext = cifsContext?.withCredentials(auth)
            }
        }

        smbFile = SmbFile(smbPath, cifsContext)

        if (!smbFile!!.exists()) {
            throw Exception("SMB文件不存在: $smbPath")
        }

        val fileSize = smbFile!!.length()
        // The length counts from the requested position; for example, a 1000-byte file opened at
        // 400 leaves 600 bytes.
        bytesRemaining = if (dataSpec.position > 0) fileSize - dataSpec.position else fileSize
        inputStream = smbFile!!.inputStream
        if (dataSpec.position > 0) inputStream!!.skip(dataSpec.position)
        // Returns -1 when nothing remains, which Media3 reads as an unknown length.
        return if (bytesRemaining > 0) bytesRemaining else -1
    }

    @Throws(IOException::class)
    override fun read(buffer: ByteArray, offset: Int, length: Int): Int {
        if (bytesRemaining == 0L) return -1
        // Each read is capped at what remains; for example, with 600 bytes left and a 4096-byte
        // request, only 600 are asked for.
        val readLength = if (bytesRemaining > 0 && bytesRemaining < length) bytesRemaining.toInt() else length
        val bytesRead = inputStream?.read(buffer, offset, readLength) ?: -1
        if (bytesRead > 0 && bytesRemaining > 0) bytesRemaining -= bytesRead
        return bytesRead
    }

    override fun getUri(): Uri? = uri

    override fun close() {
        // A failure while closing is printed instead of thrown, so the resets below always run.
        try { inputStream?.close() } catch (e: Exception) { e.printStackTrace() }
        smbFile = null
        inputStream = null
        cifsContext = null
        uri = null
        bytesRemaining = 0
    }
}
