/*
 * Holds the radio screen's state: it loads three paged station lists (top, latest, China) and one
 * search result list from RadioRepository, and exposes each through LiveData. Each paged list
 * keeps its own offset and has-more flag, and the same loader either restarts from zero or appends
 * the next page. All four loaders share one isLoading and one error value. Favorites and history
 * calls go straight to their managers.
 */
package com.evdanex.video.ui.radio

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class RadioViewModel(application: Application) : AndroidViewModel(application) {
    
    private val repository = RadioRepository(application)
    private val favoritesManager = RadioFavoritesManager(application)
    private val historyManager = RadioHistoryManager(application)
    
    private val _stations = MutableLiveData<List<RadioStation>>()
    val stations: LiveData<List<RadioStation>> = _stations
    
    private val _topStations = MutableLiveData<List<RadioStation>>()
    val topStations: LiveData<List<RadioStation>> = _topStations
    
    private val _latestStations = MutableLiveData<List<RadioStation>>()
    val latestStations: LiveData<List<RadioStation>> = _latestStations
    
    private val _chinaStations = MutableLiveData<List<RadioStation>>()
    val chinaStations: LiveData<List<RadioStation>> = _chinaStations
    
    // 分页相关
    private var topOffset = 0
    /**
     * Each offset counts the stations already held in its list and is the next page's start index;
     * it changes only inside its own loader.
     */
    private var latestOffset = 0
    private var chinaOffset = 0
    /**
     * Page size for every paged request, also used as the threshold that decides whether another
     * page may exist.
     */
    private val pageLimit = 50
    
    private val _topHasMore = MutableLiveData<Boolean>()
    val topHasMore: LiveData<Boolean> = _topHasMore
    
    private val _latestHasMore = MutableLiveData<Boolean>()
    val latestHasMore: LiveData<Boolean> = _latestHasMore
    
    private val _chinaHasMore = MutableLiveData<Boolean>()
    val chinaHasMore: LiveData<Boolean> = _chinaHasMore
    
    private val _isLoading = MutableLiveData<Boolean>()
    val isLoading: LiveData<Boolean> = _isLoading
    
    private val _error = MutableLiveData<String?>()
    val error: LiveData<String?> = _error
    
    private val _searchQuery = MutableLiveData<String>()
    val searchQuery: LiveData<String> = _searchQuery
    
    /**
     * With reset true, the offset goes back to 0 and the list is replaced by the first page. With
     * reset false, the next page is fetched from the current offset and appended. The returned Job
     * lets callers wait for or cancel the load.
     */
    fun loadTopStations(reset: Boolean = true): Job {
        return viewModelScope.launch {
            // isLoading is shared by all loaders and search, so it turns false as soon as any one
            // of them finishes.
            _isLoading.value = true
            if (reset) topOffset = 0
            _error.value = null
            try {
                val items = repository.getTopStations(pageLimit, topOffset)
                if (reset) {
                    _topStations.value = items
                } else {
                    // If nothing has been loaded yet, the page is appended to an empty list.
                    _topStations.value = (_topStations.value ?: emptyList()) + items
                }
                // The offset advances by the count actually returned, not by pageLimit.
                topOffset += items.size
                // A full page of 50 means more may follow. For example, 37 stations or an empty
                // page sets hasMore to false.
                _topHasMore.value = items.size >= pageLimit
            } catch (e: Exception) {
                // On failure the list and the offset keep their previous values, so the same page
                // can be requested again.
                _error.value = "加载失败，请检查网络连接"
            } finally {
                _isLoading.value = false
            }
        }
    }
    
    /**
     * Same reset-or-append paging as loadTopStations, using latestOffset and latestHasMore.
     */
    fun loadLatestStations(reset: Boolean = true): Job {
        return viewModelScope.launch {
            _isLoading.value = true
            if (reset) latestOffset = 0
            _error.value = null
            try {
                val items = repository.getLatestStations(pageLimit, latestOffset)
                if (reset) {
                    _latestStations.value = items
                } else {
                    _latestStations.value = (_latestStations.value ?: emptyList()) + items
                }
                latestOffset += items.size
                _latestHasMore.value = items.size >= pageLimit
            } catch (e: Exception) {
                _error.value = "加载失败，请检查网络连接"
            } finally {
                _isLoading.value = false
            }
        }
    }
    
    /**
     * Same paging as loadTopStations, using chinaOffset and chinaHasMore.
     */
    fun loadChinaStations(reset: Boolean = true): Job {
        return viewModelScope.launch {
            _isLoading.value = true
            if (reset) chinaOffset = 0
            _error.value = null
            try {
                val items = repository.getChinaStations(pageLimit, chinaOffset)
                if (reset) {
                    _chinaStations.value = items
                } else {
                    _chinaStations.value = (_chinaStations.value ?: emptyList()) + items
                }
                chinaOffset += items.size
                _chinaHasMore.value = items.size >= pageLimit
            } catch (e: Exception) {
                _error.value = "加载失败，请检查网络连接"
            } finally {
                _isLoading.value = false
            }
        }
    }
    
    /**
     * Search is not paged: each call replaces stations with the whole result. The query is
     * published before the request starts.
     */
    fun searchStations(query: String): Job {
        return viewModelScope.launch {
            _searchQuery.value = query
            _isLoading.value = true
            _error.value = null
            try {
                // Only the name filter and an order of "clickcount" are set on the search
                // parameters.
                val params = RadioSearchParams(name = query, order = "clickcount")
                val searchResults = repository.searchStations(params)
                _stations.value = searchResults
            } catch (e: Exception) {
                _error.value = "搜索失败，请检查网络连接"
            } finally {
                _isLoading.value = false
            }
        }
    }
    
    fun addToHistory(station: RadioStation) {
        historyManager.addToHistory(station)
    }
    
    /**
     * Favorites are matched by stationuuid, so a favorite station is removed and any other station
     * is added.
     */
    fun toggleFavorite(station: RadioStation) {
        if (favoritesManager.isFavorite(station.stationuuid)) {
            favoritesManager.removeFavorite(station.stationuuid)
        } else {
            favoritesManager.addFavorite(station)
        }
    }
    
    fun isFavorite(stationUuid: String): Boolean {
        return favoritesManager.isFavorite(stationUuid)
    }
    
    fun getFavorites(): List<RadioStation> {
        return favoritesManager.getFavorites()
    }
    
    fun getHistory(): List<HistoryEntry> {
        return historyManager.getHistory()
    }
}
