/*
 * Logs scan progress, so a batch ending at 127 logs 50%.
 */
package com.evdanex.video.ui.tv

import android.util.Log

private fun logSearchProgress(batch: List<Int>) {
    Log.d("TvNetworkPlay", "搜索进度: ${batch.last() * 100 / 254}%")
}
