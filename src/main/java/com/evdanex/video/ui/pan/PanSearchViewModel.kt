/*
 * Runs a keyword search through PanSearchRepository on viewModelScope and publishes results,
 * loading state and error text as LiveData. Each successful search replaces the cached list that
 * filterByDiskType narrows without querying again.
 */
package com.evdanex.video.ui.pan

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.evdanex.video.data.model.pan.PanSearchResult
import com.evdanex.video.data.repository.PanSearchRepository
import kotlinx.coroutines.launch

class PanSearchViewModel : ViewModel() {

    private val repository = PanSearchRepository()

    private val _searchResults = MutableLiveData<List<PanSearchResult>>()
    val searchResults: LiveData<List<PanSearchResult>> = _searchResults

    private val _isLoading = MutableLiveData<Boolean>()
    val isLoading: LiveData<Boolean> = _isLoading

    private val _errorMessage = MutableLiveData<String?>()
    val errorMessage: LiveData<String?> = _errorMessage

    // 存储原始搜索结果（用于过滤）
    private val allResults = mutableListOf<PanSearchResult>()

    fun search(keyword: String) {
        // A blank keyword only sets the error and sends no request.
        if (keyword.isBlank()) {
            _errorMessage.value = "请输入搜索关键词"
            return
        }

        _isLoading.value = true
        // Clears the previous error before a new request.
        _errorMessage.value = null

        viewModelScope.launch {
            try {
                val result = repository.search(keyword)
                result.onSuccess { items ->
                    allResults.clear()
                    allResults.addAll(items)
                    _searchResults.value = items
                    _isLoading.value = false
                }.onFailure { error ->
                    _errorMessage.value = "搜索失败: ${error.message}"
                    _isLoading.value = false
                }
            } catch (e: Exception) {
                _errorMessage.value = "搜索异常: ${e.message}"
                _isLoading.value = false
            }
        }
    }

    fun filterByDiskType(diskType: String) {
        // "all" restores the cached list; any other value keeps exact diskType matches, so an
        // unknown type gives an empty list.
        val filtered = if (diskType == "all") {
            allResults.toList()
        } else {
            allResults.filter { it.diskType == diskType }
        }
        _searchResults.value = filtered
    }

    fun clearError() {
        _errorMessage.value = null
    }
}
