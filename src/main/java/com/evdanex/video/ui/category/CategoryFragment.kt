/*
 * Shows a grid of videos for one category, opens the player when an item is tapped, and switches
 * between the list and an error layout. The ViewModel is created and the views and observers are
 * set up first; only then does loading start. Three observers drive the screen: the list observer,
 * the loading observer and the error observer. They share the isError flag, which keeps the
 * refresh spinner and the content view suppressed once an error has been shown. Pull-to-refresh
 * clears that flag and asks the ViewModel to reload everything.
 */
package com.evdanex.video.ui.category

import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.GridLayoutManager

import com.evdanex.video.R
import com.evdanex.video.adapter.VodGridAdapter
import com.evdanex.video.databinding.FragmentCategoryBinding
import com.evdanex.video.ui.player.PlayerActivity

/**
 * 分类 Fragment
 */
class CategoryFragment : Fragment() {

    private var _binding: FragmentCategoryBinding? = null
    /**
     * Non-null only between onCreateView and onDestroyView; reading it outside that window throws.
     */
    private val binding get() = _binding!!

    private lateinit var viewModel: CategoryViewModel
    private lateinit var vodAdapter: VodGridAdapter
    private var isLoading = false
    /**
     * Set by the error observer, and cleared by pull-to-refresh or by a non-empty list. While it
     * is true, the loading observer neither shows the spinner nor restores the list.
     */
    private var isError = false

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        _binding = FragmentCategoryBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Scoped to this fragment, so the loaded state survives recreation of the view.
        viewModel = ViewModelProvider(this)[CategoryViewModel::class.java]

        initViews()
        observeData()
        viewModel.loadTypes()
    }

    /**
     * The span count is re-read from resources because the category grid's column count can differ
     * per configuration, such as orientation.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        (binding.rvVod.layoutManager as? GridLayoutManager)?.spanCount =
            resources.getInteger(R.integer.grid_span_category)
    }

    private fun initViews() {
        // 影片列表
        vodAdapter = VodGridAdapter { vod ->
            val intent = Intent(context, PlayerActivity::class.java).apply {
                // The player receives the tapped video's id and name under these extra keys.
                putExtra("vod_id", vod.id)
                putExtra("vod_name", vod.name)
            }
            startActivity(intent)
        }
        binding.rvVod.apply {
            layoutManager = GridLayoutManager(context, resources.getInteger(R.integer.grid_span_category))
            adapter = vodAdapter
        }

        // 下拉刷新
        binding.refreshLayout.setOnRefreshListener {
            // Cleared before refreshing so that the loading observer shows the spinner again for
            // the new request.
            isError = false
            hideError()
            viewModel.refresh()
        }
    }

    private fun showError() {
        android.util.Log.d("CategoryFragment", "showError called, isError=$isError")
        binding.errorLayout.visibility = View.VISIBLE
        binding.rvVod.visibility = View.GONE
        // The spinner is stopped here because the loading observer will not touch it while isError
        // is true.
        binding.refreshLayout.isRefreshing = false
    }

    private fun hideError() {
        android.util.Log.d("CategoryFragment", "hideError called")
        binding.errorLayout.visibility = View.GONE
    }

    private fun showContent() {
        android.util.Log.d("CategoryFragment", "showContent called, isError=$isError")
        binding.errorLayout.visibility = View.GONE
        binding.rvVod.visibility = View.VISIBLE
    }

    private fun observeData() {
        // An empty list is still submitted but leaves any error state in place. Only a non-empty
        // result brings the list back.
        viewModel.vodList.observe(viewLifecycleOwner) { vodList ->
            vodAdapter.submitList(vodList)
            // 只有成功加载到数据才隐藏错误状态
            if (vodList.isNotEmpty()) {
                isError = false
                showContent()
            }
        }

        // If an error is showing, the spinner is forced off. When loading ends without an error,
        // the list is shown again.
        viewModel.isLoading.observe(viewLifecycleOwner) { loading ->
            isLoading = loading
            android.util.Log.d("CategoryFragment", "isLoading changed: loading=$loading, isError=$isError")
            // 如果有错误，不用刷新状态
            if (!isError) {
                binding.refreshLayout.isRefreshing = loading
            } else {
                binding.refreshLayout.isRefreshing = false
            }
            // 只有非加载状态且没有错误时才显示内容
            if (!loading && !isError) {
                showContent()
            }
        }

        // Null values, posted when a reload starts, are ignored, so the error layout stays until
        // data arrives or the user refreshes.
        viewModel.error.observe(viewLifecycleOwner) { err ->
            if (err != null) {
                android.util.Log.d("CategoryFragment", "error observed: $err")
                isError = true
                showError()
                Toast.makeText(context, err, Toast.LENGTH_SHORT).show()
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Dropping the binding lets the destroyed view hierarchy be released while the fragment
        // instance lives on.
        _binding = null
    }
}
