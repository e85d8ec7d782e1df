/*
 * Keeps the home screen's data as read-only LiveData streams and fills them from the vod and type
 * repositories and the article API. loadData runs the section loaders one after another in a
 * single coroutine, with isLoading set around the whole sequence. A completed run sets
 * isDataLoaded, so later calls are skipped unless forceRefresh is passed. loadByType writes into
 * the same recommendList, so its results replace the recommended section.
 */
package com.evdanex.video.ui.home

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.evdanex.video.App
import com.evdanex.video.data.model.Art
import com.evdanex.video.data.model.Vod
import com.evdanex.video.data.model.VodType
import com.evdanex.video.data.repository.TypeRepository
import com.evdanex.video.data.repository.VodRepository
import kotlinx.coroutines.launch

class HomeViewModel : ViewModel() {
    
    private val vodRepository = App.getInstance().vodRepository
    private val typeRepository = App.getInstance().typeRepository
    
    private val _types = MutableLiveData<List<VodType>>()
    val types: LiveData<List<VodType>> = _types
    
    private val _bannerList = MutableLiveData<List<Vod>>()
    val bannerList: LiveData<List<Vod>> = _bannerList
    
    private val _recommendList = MutableLiveData<List<Vod>>()
    val recommendList: LiveData<List<Vod>> = _recommendList
    
    private val _hotList = MutableLiveData<List<Vod>>()
    val hotList: LiveData<List<Vod>> = _hotList
    
    private val _newsList = MutableLiveData<List<Art>>()
    val newsList: LiveData<List<Art>> = _newsList
    
    private val _isLoading = MutableLiveData<Boolean>()
    val isLoading: LiveData<Boolean> = _isLoading
    
    private val _error = MutableLiveData<String?>()
    val error: LiveData<String?> = _error
    
    private var isDataLoaded = false
    
    fun loadData(forceRefresh: Boolean = false) {
        // The flag is set only when the coroutine finishes, so calls made while a first load is
        // still running are not blocked by it.
        if (isDataLoaded && !forceRefresh) return
        
        viewModelScope.launch {
            _isLoading.value = true
            // Clears any earlier message so a stale error is not shown during a new load.
            _error.value = null
            
            try {
                loadTypes()
                loadBanner()
                loadRecommend()
                loadHot()
                loadNews()
                
                // Reached even when loaders stored failures in _error, because their onFailure
                // handlers do not throw; only a thrown exception leaves the flag false.
                isDataLoaded = true
            } catch (e: Exception) {
                _error.value = e.message
            } finally {
                _isLoading.value = false
            }
        }
    }
    
    private suspend fun loadTypes() {
        typeRepository.getAllTypes()
            .onSuccess { _types.value = it }
            .onFailure { _error.value = it.message ?: "加载分类失败" }
    }
    
    private suspend fun loadBanner() {
        // If this fails, the plain list is requested with the same count of 10; if that also
        // fails, the banner keeps its previous value and no error is set.
        vodRepository.getVodByLevel(9, 10)
            .onSuccess { _bannerList.value = it.rows }
            .onFailure { 
                // Fall back to the plain list when the level query fails
                vodRepository.getVodList(limit = 10).onSuccess { resp -> _bannerList.value = resp.rows }
            }
    }
    
    private suspend fun loadRecommend() {
        vodRepository.getVodByLevel(9, 16)
            .onSuccess { _recommendList.value = it.rows }
            .onFailure {
                // Same fallback as the banner, with a count of 16.
                vodRepository.getVodList(limit = 16).onSuccess { resp -> _recommendList.value = resp.rows }
            }
    }
    
    private suspend fun loadHot() {
        vodRepository.getVodList(limit = 16, typeId = 1)
            .onSuccess { _hotList.value = it.rows }
            .onFailure { _error.value = it.message ?: "加载热门影片失败" }
    }
    
    private suspend fun loadNews() {
        try {
            val api = App.getInstance().apiService
            val response = api.getArtList(limit = 6)
            // Only code 1 counts as success; any other code or a thrown exception empties the news
            // list instead of setting error.
            if (response.code == 1) {
                _newsList.value = response.list
            } else {
                _newsList.value = emptyList()
            }
        } catch (e: Exception) {
            _newsList.value = emptyList()
        }
    }
    
    /**
     * Requests 6 items into recommendList and leaves isDataLoaded unchanged.
     */
    fun loadByType(typeId: Int) {
        viewModelScope.launch {
            _isLoading.value = true
            vodRepository.getVodList(limit = 6, typeId = typeId)
                .onSuccess { _recommendList.value = it.rows }
                .onFailure { _error.value = it.message }
            _isLoading.value = false
        }
    }
}
