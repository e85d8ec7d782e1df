package com.evdanex.video.data.model

import java.io.Serializable
import java.net.URLEncoder

data class SmbServer(
    val id: String = System.currentTimeMillis().toString(),
    val name: String,
    val host: String,
    val port: Int = 445,
    val username: String = "",
    val password: String = "",
    val domain: String = "",
    val rootPath: String = ""
) : Serializable {
    fun getSmbUrl(): String {
        val auth = if (username.isNotEmpty()) {
            if (password.isNotEmpty()) "${encode(username)}:${encode(password)}@" else "${encode(username)}@"
        } else ""
        return "smb://$auth$host:$port/"
    }

    /**
     * URLEncoder writes a space as '+', so it is swapped for %20: 'a b' gives 'a%20b'.
     */
    private fun encode(value: String): String =
        URLEncoder.encode(value, "UTF-8").replace("+", "%20")
    
    val displayName: String
        get() = if (name.isNotEmpty()) name else "$host:$port"
}
