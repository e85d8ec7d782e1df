/*
 * Receives each completed-task list from the flow and replaces the fragment's cached copy. It then
 * refreshes the quality chips and filtering, drops selections whose tasks vanished, and updates
 * the batch bar.
 */
package com.evdanex.video.ui.music

internal class MusicDownloadManagerFragmentCompletedTasksCollector(private val fragment: MusicDownloadManagerFragment) : kotlinx.coroutines.flow.FlowCollector<List<com.evdanex.video.data.db.entity.MusicDownloadTaskEntity>> {
    override suspend fun emit(value: List<com.evdanex.video.data.db.entity.MusicDownloadTaskEntity>) {
        with(fragment) {
            allCompletedTasks.clear()
            allCompletedTasks.addAll(value)
            updateQualityChips()
            applyQualityFilter()
            // 清理已不存在的选中项
            val removedIds = selectedCompletedIds.filter { id -> value.none { it.id == id } }
            selectedCompletedIds.removeAll(removedIds.toSet())
            updateBatchBar()
        }
    }
}
