/*
 * Shows a three-item dialog for one station and carries out the item chosen. The items open
 * StationDetailActivity with the station's uuid, hand the station to RadioShareHelper, or vote.
 * The vote runs in the scope the caller passes in, so it lives only as long as that scope, and it
 * reports its outcome with a toast.
 */
package com.evdanex.video.ui.radio

import android.content.Context
import android.content.Intent
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * 长按电台时的操作：查看详情、分享、投票
 */
object RadioStationActions {

    fun show(context: Context, scope: CoroutineScope, station: RadioStation) {
        AlertDialog.Builder(context)
            .setTitle(station.name)
            .setItems(arrayOf("电台详情", "分享", "投票")) { _, which ->
                when (which) {
                    // The branch numbers follow the order of the label array above, so reordering
                    // the labels means reordering these branches too.
                    0 -> context.startActivity(
                        Intent(context, StationDetailActivity::class.java)
                            .putExtra(StationDetailActivity.EXTRA_STATION_UUID, station.stationuuid)
                    )
                    1 -> RadioShareHelper.shareStation(context, station)
                    2 -> vote(context, scope, station)
                }
            }
            .show()
    }

    private fun vote(context: Context, scope: CoroutineScope, station: RadioStation) {
        scope.launch {
            val message = try {
                val result = RadioRepository(context).voteForStation(station.stationuuid)
                // Only an ok value of exactly "true" counts as success. Anything else shows the
                // server's message, or nothing, after the failure text.
                if (result["ok"] == "true") "投票成功" else "投票失败: ${result["message"] ?: ""}"
            } catch (e: Exception) {
                "投票失败，请检查网络连接"
            }
            Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
        }
    }
}
