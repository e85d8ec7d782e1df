package com.evdanex.video.ui.tv.fragment

import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.evdanex.video.R
import com.evdanex.video.data.preferences.DownloadSettings
import com.evdanex.video.databinding.FragmentTvUserBinding
import com.evdanex.video.ui.tv.TvFavoriteActivity
import com.evdanex.video.ui.tv.TvWatchHistoryActivity
import com.evdanex.video.utils.MultiThreadHttpDataSource
import com.evdanex.video.utils.SmbMultiThreadDataSource
import com.evdanex.video.utils.VideoCacheManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * TV 我的页：本地收藏、观看历史、清除缓存、自动清理缓存开关、关于
 */
class TvUserFragment : Fragment() {

    private var _binding: FragmentTvUserBinding? = null
    private val binding get() = _binding!!

    private lateinit var downloadSettings: DownloadSettings

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        _binding = FragmentTvUserBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        downloadSettings = DownloadSettings(requireContext())

        binding.layoutFavorite.setOnClickListener {
            startActivity(Intent(requireContext(), TvFavoriteActivity::class.java))
        }
        binding.layoutHistory.setOnClickListener {
            startActivity(Intent(requireContext(), TvWatchHistoryActivity::class.java))
        }
        binding.layoutClearCache.setOnClickListener { confirmClearCache() }
        binding.layoutAutoClean.setOnClickListener {
            downloadSettings.isAutoCleanCache = !downloadSettings.isAutoCleanCache
            updateAutoCleanStatus()
        }
        binding.layoutAbout.setOnClickListener {
            val version = requireContext().packageManager
                .getPackageInfo(requireContext().packageName, 0).versionName ?: ""
            Toast.makeText(requireContext(), "${getString(R.string.app_name)} v$version", Toast.LENGTH_SHORT).show()
        }

        updateAutoCleanStatus()
    }

    override fun onResume() {
        super.onResume()
        updateCacheSize()
    }

    private fun updateAutoCleanStatus() {
        binding.tvAutoCleanStatus.text = if (downloadSettings.isAutoCleanCache) {
            "已开启（${downloadSettings.cacheCleanHours}小时）"
        } else {
            "已关闭"
        }
    }

    private fun updateCacheSize() {
        viewLifecycleOwner.lifecycleScope.launch {
            val size = withContext(Dispatchers.IO) { VideoCacheManager.getFormattedCacheSize() }
            _binding?.tvClearCacheTitle?.text = "清除缓存（$size）"
        }
    }

    private fun confirmClearCache() {
        AlertDialog.Builder(requireContext(), R.style.Theme_EvdaNexVideo_TV_AlertDialog)
            .setTitle("清除缓存")
            .setMessage("确定要清除所有视频缓存吗？")
            .setPositiveButton("清除") { _, _ -> clearCache() }
            .setNegativeButton("取消", null)
            .show()
    }

    private fun clearCache() {
        viewLifecycleOwner.lifecycleScope.launch {
            withContext(Dispatchers.IO) {
                VideoCacheManager.clearAllCache()
                MultiThreadHttpDataSource.clearAllCache()
                SmbMultiThreadDataSource.clearAllCache()
            }
            Toast.makeText(requireContext(), "缓存已清理", Toast.LENGTH_SHORT).show()
            updateCacheSize()
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        _binding = null
    }
}
