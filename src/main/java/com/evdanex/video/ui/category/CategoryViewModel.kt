/*
 * Loads the category list, then the videos of the first category, and publishes the results to the
 * screen as LiveData for the list, loading state and error message. loadTypes hands off to
 * loadVodList on success, and that method turns the loading flag off when it finishes. Every
 * failure path ends with the flag false and a message set.
 */
package com.evdanex.video.ui.category

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.evdanex.video.App
import com.evdanex.video.data.model.Vod

import kotlinx.coroutines.launch

/**
 * 分类页 ViewModel
 */
class CategoryViewModel : ViewModel() {

    /**
     * Both repositories come from the application instance rather than being passed in.
     */
    private val vodRepository = App.instance.vodRepository
    private val typeRepository = App.instance.typeRepository

    private val _vodList = MutableLiveData<List<Vod>>()
    val vodList: LiveData<List<Vod>> = _vodList

    private val _isLoading = MutableLiveData<Boolean>()
    val isLoading: LiveData<Boolean> = _isLoading

    private val _error = MutableLiveData<String>()
    val error: LiveData<String> = _error

    /**
     * 加载分类
     */
    fun loadTypes() {
        viewModelScope.launch {
            _isLoading.value = true
            // Posting null clears the previous message before a new attempt.
            _error.value = null
            typeRepository.getAllTypes()
                .onSuccess { types ->
                    if (types.isNotEmpty()) {
                        // Only the first category is used; for types [a, b], the videos of a are
                        // loaded.
                        loadVodList(types[0].id)
                    } else {
                        _isLoading.value = false
                        _error.value = "暂无分类数据"
                    }
                }
                .onFailure { e ->
                    _isLoading.value = false
                    _error.value = e.message ?: "加载分类失败"
                }
        }
    }

    /**
     * 加载影片列表
     */
    fun loadVodList(typeId: Int) {
        viewModelScope.launch {
            _isLoading.value = true
            // Requests at most 20 videos of the given category.
            vodRepository.getVodList(limit = 20, typeId = typeId)
                .onSuccess { result ->
                    _vodList.value = result.rows
                }
                .onFailure { e ->
                    _error.value = e.message
                }
            // Runs after either outcome, so loading always ends false.
            _isLoading.value = false
        }
    }

    /**
     * 刷新：重新加载分类
     */
    fun refresh() {
        // Refreshing restarts the whole chain, fetching the categories again before the videos.
        loadTypes()
    }
}
