/*
 * Delegates to discoverByNetbios with the activity as receiver and returns its server list
 * unchanged.
 */
package com.evdanex.video.ui.network

import com.evdanex.video.data.model.SmbServer

/**
 * 通过 NetBIOS 发现服务器
 */
suspend fun NetworkPlayActivity.discoverByNetbiosScan(): List<SmbServer> {
    return discoverByNetbios()
}
