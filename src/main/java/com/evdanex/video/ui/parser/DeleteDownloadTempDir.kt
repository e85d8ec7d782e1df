/*
 * Deletes a download's temporary directory with all its contents; false means something could not
 * be removed.
 */
package com.evdanex.video.ui.parser

import java.io.File

internal suspend fun deleteDownloadTempDir(tempDir: File): Boolean {
    return tempDir.deleteRecursively()
}
