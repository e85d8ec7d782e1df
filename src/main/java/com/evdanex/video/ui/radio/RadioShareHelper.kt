/*
 * Shares a radio station as plain text. The message holds the station name and its resolved URL,
 * and the name is also the subject. A system chooser lets the user pick the app.
 */
package com.evdanex.video.ui.radio

import android.content.Context
import android.content.Intent

object RadioShareHelper {

    fun shareStation(context: Context, station: RadioStation) {
        val intent = Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"
            putExtra(Intent.EXTRA_TEXT, "正在收听 ${station.name} - ${station.resolvedUrl}")
            putExtra(Intent.EXTRA_SUBJECT, station.name)
        }
        context.startActivity(Intent.createChooser(intent, "分享电台"))
    }
}
