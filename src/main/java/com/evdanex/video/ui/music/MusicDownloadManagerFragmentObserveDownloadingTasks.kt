/*
 * Mirrors active downloads into the fragment's list and adapter, refreshing section visibility and
 * titles on every emission.
 */
package com.evdanex.video.ui.music

import kotlinx.coroutines.flow.collectLatest

internal suspend fun MusicDownloadManagerFragment.observeDownloadingTasks() {
    downloadRepository.getActiveTasks().collectLatest { tasks ->
        val oldIds = downloadingTaskList.map { it.id to it.status }
        val newIds = tasks.map { it.id to it.status }
        downloadingTaskList.clear()
        downloadingTaskList.addAll(tasks)
        // Only a change in ids, order or statuses resubmits the list, so changes to other fields
        // alone skip resubmission.
        if (oldIds != newIds) downloadingAdapter.submitList(tasks.toList())
        updateSectionsVisibility()
        updateSectionTitles()
    }
}
