/*
 * Pairs a group name with its list of channels.
 */
package com.evdanex.video.ui.migu.model

data class MiguExternalGroup(
    val name: String,
    val channels: List<MiguExternalChannel>
)
