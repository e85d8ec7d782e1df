/*
 * One external channel, Serializable; only logo and tvgId may be null.
 */
package com.evdanex.video.ui.migu.model

import java.io.Serializable

data class MiguExternalChannel(
    val name: String,
    val url: String,
    val group: String,
    val logo: String? = null,
    val tvgId: String? = null
) : Serializable
