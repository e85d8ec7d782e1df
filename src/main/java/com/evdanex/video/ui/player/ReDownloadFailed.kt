/*
 * Shows the exception message in a short toast, then closes the activity.
 */
package com.evdanex.video.ui.player

import android.widget.Toast

/**
 * 重新下载失败
 */
internal fun PlayerActivity.reDownloadFailed(e: Exception) {
    Toast.makeText(this, "重新下载失败: ${e.message}", Toast.LENGTH_SHORT).show()
    finish()
}
