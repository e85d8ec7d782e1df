/*
 * Fetches a chart's tracks from the "kw" or "netease" source on the IO dispatcher, then shows them
 * in the fragment's list, adapter and empty view. Progress callbacks launch on the fragment's
 * lifecycle scope to set a percentage label. The generation captured at construction is compared
 * with the fragment's searchGeneration, so a load that has been replaced leaves the UI alone.
 * Failures, whether returned as a Result or thrown, show a toast and the empty view.
 */
package com.evdanex.video.ui.tv.music

import android.view.View
import androidx.lifecycle.lifecycleScope
import com.evdanex.video.music.api.kw.KwSearchHandler
import com.evdanex.video.music.model.Music
import android.widget.Toast
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ChartLoader(
    private val myGeneration: Int,
    private val fragment: TvMusicSearchFragment,
    private val source: String,
    private val chartId: String
) {

    suspend fun load(scope: CoroutineScope) {
        try {
            // Every branch yields a Result, so an unknown source becomes a failure that is handled
            // by onFailure below rather than by the catch.
            val result: Result<List<Music>> = withContext(Dispatchers.IO) {
                when (source) {
                    "kw" -> {
                        KwSearchHandler.getBangInfo(chartId, 0, 100) { progress ->
                            fragment.lifecycleScope.launch {
                                fragment.tvProgress?.text = "$progress%"
                            }
                        }
                    }
                    "netease" -> {
                        // A non-numeric chartId makes toLong throw NumberFormatException, which
                        // the outer catch turns into a toast.
                        fragment.neteaseHandler.getPlaylistDetail(chartId.toLong()) { progress ->
                            fragment.lifecycleScope.launch {
                                fragment.tvProgress?.text = "$progress%"
                            }
                        }
                    }
                    else -> Result.failure(Exception("Unknown source"))
                }
            }

            // If the scope was cancelled during the fetch, the UI is not touched.
            if (!scope.isActive) return
            // Drop results belonging to a load that has since been replaced
            if (myGeneration != fragment.searchGeneration) return
            // The loading state is cleared only for the current generation, so a newer load keeps
            // its own indicator.
            fragment.loadingContainer?.visibility = View.GONE
            fragment.isLoading = false

            result.onSuccess { musics ->
                if (!scope.isActive) return
                fragment.musicList.clear()
                fragment.musicList.addAll(musics)
                // A copy is submitted so the adapter never holds the mutable backing list.
                fragment.searchAdapter.submitList(fragment.musicList.toList())
                fragment.updateEmptyView(fragment.musicList.isEmpty())
            }

            result.onFailure { e ->
                if (!scope.isActive) return
                Toast.makeText(fragment.requireContext(), "加载榜单失败: ${e.message}", Toast.LENGTH_SHORT).show()
                fragment.updateEmptyView(true)
            }
        } catch (e: Exception) {
            // Cancellation is rethrown so it stops the coroutine instead of showing an error
            // toast.
            if (e is CancellationException) throw e
            if (!scope.isActive) return
            fragment.loadingContainer?.visibility = View.GONE
            fragment.isLoading = false
            Toast.makeText(fragment.requireContext(), "加载榜单失败: ${e.message}", Toast.LENGTH_SHORT).show()
            fragment.updateEmptyView(true)
        }
    }
}
