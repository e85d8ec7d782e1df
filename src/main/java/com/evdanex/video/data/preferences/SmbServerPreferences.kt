/*
 * Stores the whole SMB server list as one Gson JSON string under a single preference key. Every
 * lookup or change re-reads and parses the full list, and every change rewrites all of it, so each
 * change is a read-modify-write of the whole list.
 */
package com.evdanex.video.data.preferences

import android.content.Context
import android.content.SharedPreferences
import com.evdanex.video.data.model.SmbServer
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

/**
 * SMB服务器存储 - 管理SMB服务器配置的持久化存储
 */
class SmbServerPreferences(context: Context) {
    private val prefs: SharedPreferences = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
    private val gson = Gson()

    /**
     * 获取所有SMB服务器
     */
    fun getAllServers(): List<SmbServer> {
        // A missing key gives an empty list, and malformed JSON or a null parse result also falls
        // back to empty instead of throwing.
        val json = prefs.getString(KEY_SERVERS, null) ?: return emptyList()
        return try {
            val type = object : TypeToken<List<SmbServer>>() {}.type
            gson.fromJson(json, type) ?: emptyList()
        } catch (e: Exception) {
            emptyList()
        }
    }

    /**
     * 保存服务器列表
     */
    fun saveServers(servers: List<SmbServer>) {
        val json = gson.toJson(servers)
        prefs.edit().putString(KEY_SERVERS, json).apply()
    }

    /**
     * 添加服务器，ID已存在时替换原有配置
     */
    fun addServer(server: SmbServer) {
        val servers = getAllServers().toMutableList()
        // Servers are matched by id only, and if duplicates were ever stored, only the first match
        // is replaced.
        val existingIndex = servers.indexOfFirst { it.id == server.id }
        if (existingIndex >= 0) {
            // 更新已有服务器
            servers[existingIndex] = server
        } else {
            // 添加新服务器
            servers.add(server)
        }
        saveServers(servers)
    }

    /**
     * 删除服务器
     */
    fun removeServer(serverId: String) {
        val servers = getAllServers().toMutableList()
        // Removes every entry with that id, and an unknown id still rewrites the unchanged list.
        servers.removeAll { it.id == serverId }
        saveServers(servers)
    }

    /**
     * 根据ID获取服务器
     */
    fun getServer(serverId: String): SmbServer? {
        return getAllServers().firstOrNull { it.id == serverId }
    }

    /**
     * 更新服务器配置
     */
    fun updateServer(server: SmbServer) {
        addServer(server) // addServer会自动处理更新逻辑
    }

    companion object {
        private const val PREF_NAME = "smb_server_prefs"
        private const val KEY_SERVERS = "servers"
    }
}
