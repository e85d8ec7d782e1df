/*
 * Tracks the device's active network transport and a rolling download rate, publishes both as
 * StateFlows, and turns the transport into preload limits and cache disk-space checks. initialize
 * stores the application context, seeds the type flow, and registers a NetworkCallback on API 24+
 * or a connectivity broadcast receiver below that. Both paths call updateNetworkState, which
 * changes the flow and notifies the keyed listeners only when the type differs. Download speed
 * moves only when callers report bytes through recordDownloadedBytes. release unregisters and
 * clears state, so initialize can run again afterwards.
 */
package com.evdanex.video.utils

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.os.Build
import androidx.annotation.RequiresApi
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * 网络工具类
 * 1. 单例模式
 * 2. StateFlow 响应式网络状态监听
 * 3. 区分 WiFi/移动网络 不同预加载策略
 * 4. 网络速度检测支持
 */
object NetworkUtils {
    private const val TAG = "NetworkUtils"
    
    // ============ 网络状态常量 ============
    enum class NetworkType {
        WIFI,      // WiFi 连接
        MOBILE,    // 移动网络 (4G/5G)
        ETHERNET,  // 有线连接
        /**
         * getNetworkTypeModern tests VPN before WIFI, so a VPN running over WiFi or cellular
         * reports VPN, and getPreloadStrategy gives VPN the WiFi tier.
         */
        VPN,       // VPN 连接
        /**
         * NONE is also returned when there is no context, no ConnectivityManager, no active
         * network or capabilities, or an unrecognised transport.
         */
        NONE       // 无网络
    }
    
    // ============ 预加载策略配置 ============
    /**
     * 预加载策略配置
     * @param wifiMaxPrefetchSegments WiFi 下的最大预加载片段数
     * @param mobileMaxPrefetchSegments 移动网络下的最大预加载片段数
     * @param wifiMaxCacheSegments WiFi 下的最大缓存片段数
     * @param mobileMaxCacheSegments 移动网络下的最大缓存片段数
     * @param enableBackgroundPreload 是否启用后台预加载
     * @param minFreeSpaceMB 最小可用空间要求（MB）
     */
    data class PreloadConfig(
        val wifiMaxPrefetchSegments: Int = 24,
        val mobileMaxPrefetchSegments: Int = 3,
        val wifiMaxCacheSegments: Int = 32,
        val mobileMaxCacheSegments: Int = 6,
        val enableBackgroundPreload: Boolean = true,
        val minFreeSpaceMB: Long = 500  // 最小可用空间500MB
    )
    
    /**
     * 预加载策略结果
     */
    data class PreloadStrategy(
        val maxPrefetchSegments: Int,
        val aggressiveMode: Boolean,           // 是否积极预加载（WiFi 模式）
        val enableBackgroundPreload: Boolean,  // 是否启用后台预加载
        val maxCacheSegments: Int,             // 最大缓存片段数
        val segmentSizeMultiplier: Float       // 片段大小倍数
    )
    
    // 当前预加载配置
    var preloadConfig = PreloadConfig()
        set(config) {
            /**
             * The whole config is replaced at once; getPreloadStrategy and the disk checks read
             * the new values on their next call.
             */
            field = config
            android.util.Log.d(TAG, "Preload config updated: wifiSegments=${config.wifiMaxPrefetchSegments}, mobileSegments=${config.mobileMaxPrefetchSegments}")
        }
    
    // ============ 网络状态变化监听接口 ============
    /**
     * 网络状态变化监听器接口
     */
    interface NetworkStateListener {
        /**
         * 当网络类型发生变化时调用
         * @param oldType 之前的网络类型
         * @param newType 新的网络类型
         */
        fun onNetworkTypeChanged(oldType: NetworkType, newType: NetworkType)
        
        /**
         * 当网络速度发生变化时调用
         * @param speedMbps 当前速度（Mbps）
         */
        fun onNetworkSpeedChanged(speedMbps: Double)
    }
    
    // ============ StateFlow 响应式状态 ============
    private val _networkTypeFlow = MutableStateFlow(NetworkType.NONE)
    /**
     * Starts at NONE until initialize seeds it. A StateFlow keeps only its latest value and does
     * not re-emit an equal one, so collectors see changes rather than every callback.
     */
    val networkTypeFlow: StateFlow<NetworkType> = _networkTypeFlow.asStateFlow()
    
    /**
     * Holds Mbps with a 1024*1024 divisor. It stays at 0.0 until recordDownloadedBytes is called
     * and keeps its last value when downloads stop.
     */
    private val _networkSpeedFlow = MutableStateFlow(0.0)
    val networkSpeedFlow: StateFlow<Double> = _networkSpeedFlow.asStateFlow()
    
    // ============ 网络速度检测 ============
    private val speedTracker = NetworkSpeedTracker()
    
    // ============ 网络状态追踪 ============
    private var networkCallback: ConnectivityManager.NetworkCallback? = null
    /**
     * Only one of networkCallback and networkReceiver is set, depending on the API level at
     * registration.
     */
    private var networkReceiver: BroadcastReceiver? = null
    /**
     * Blocks repeat initialize calls. It also makes getPreloadStrategy re-query the system when it
     * is given NONE.
     */
    private var isInitialized = false
    /**
     * Holds the application context, not the caller's, for a process-wide object. It is null
     * before initialize and after release, and then the query methods return NONE or false.
     */
    private var appContext: Context? = null
    
    /**
     * 网络监听器映射
     */
    private val listeners = ConcurrentHashMap<String, NetworkStateListener>()
    
    /**
     * 初始化网络工具类（重复调用无效）
     */
    fun initialize(context: Context) {
        // A second call returns before registering again, so at most one callback or receiver
        // exists per initialize/release cycle.
        if (isInitialized) return
        
        appContext = context.applicationContext
        isInitialized = true
        
        // 初始化网络状态
        val initialType = getCurrentNetworkType(context.applicationContext)
        // The flow is seeded directly without notifying listeners, so no listener ever receives
        // the initial type; later callbacks compare against this value.
        _networkTypeFlow.value = initialType
        
        // 注册网络监听
        registerNetworkCallback(context.applicationContext)
        
        android.util.Log.d(TAG, "NetworkUtils initialized, current network: $initialType")
    }
    
    /**
     * 释放资源
     */
    fun release() {
        // Unregistering runs first because it needs appContext, which is cleared at the end.
        appContext?.let { unregisterNetworkCallback(it) }
        // Listeners are dropped, so callers must add them again after a new initialize.
        listeners.clear()
        isInitialized = false
        appContext = null
    }
    
    /**
     * 添加网络状态监听器
     * @param key 监听器标识符
     * @param listener 监听器实现
     */
    fun addListener(key: String, listener: NetworkStateListener) {
        // A key that is already present replaces its earlier listener. The concurrent map lets
        // listeners be added or removed while updateNetworkState is iterating.
        listeners[key] = listener
    }
    
    /**
     * 移除网络状态监听器
     */
    fun removeListener(key: String) {
        listeners.remove(key)
    }
    
    // ============ 网络状态获取 ============
    
    /**
     * 获取当前网络类型
     * 使用 API 23+ 的新方法，兼容低版本
     */
    fun getCurrentNetworkType(context: Context? = appContext): NetworkType {
        // The default argument is appContext, so calling without a context before initialize
        // returns NONE.
        val ctx = context ?: return NetworkType.NONE
        
        val connectivityManager = ctx.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
            ?: return NetworkType.NONE
        
        // VERSION_CODES.M is API 23, which activeNetwork requires.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            getNetworkTypeModern(connectivityManager)
        } else {
            getNetworkTypeLegacy(connectivityManager)
        }
    }
    
    /**
     * API 23+ 的现代网络检测方法
     */
    @RequiresApi(Build.VERSION_CODES.M)
    private fun getNetworkTypeModern(connectivityManager: ConnectivityManager): NetworkType {
        val network = connectivityManager.activeNetwork ?: return NetworkType.NONE
        val capabilities = connectivityManager.getNetworkCapabilities(network)
            ?: return NetworkType.NONE
        
        return when {
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN) -> NetworkType.VPN
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> NetworkType.WIFI
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> NetworkType.ETHERNET
            // Transports not listed here, such as Bluetooth, fall to NONE, which
            // getPreloadStrategy treats as offline.
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> NetworkType.MOBILE
            else -> NetworkType.NONE
        }
    }
    
    /**
     * API 23 以下的旧版本兼容方法
     */
    @Suppress("DEPRECATION")
    private fun getNetworkTypeLegacy(connectivityManager: ConnectivityManager): NetworkType {
        @Suppress("DEPRECATION")
        val networkInfo = connectivityManager.activeNetworkInfo ?: return NetworkType.NONE
        
        // A network that exists but is still connecting reports NONE. This path never reports VPN.
        if (networkInfo.isConnected) {
            return when (networkInfo.type) {
                ConnectivityManager.TYPE_WIFI -> NetworkType.WIFI
                ConnectivityManager.TYPE_MOBILE -> NetworkType.MOBILE
                ConnectivityManager.TYPE_ETHERNET -> NetworkType.ETHERNET
                else -> NetworkType.NONE
            }
        }
        return NetworkType.NONE
    }
    
    /**
     * 检查是否已连接到WiFi
     */
    fun isWifiConnected(context: Context? = appContext): Boolean {
        // Each of these helpers does a fresh system query through getCurrentNetworkType instead of
        // reading networkTypeFlow.
        return getCurrentNetworkType(context) == NetworkType.WIFI
    }
    
    /**
     * 检查是否已连接到移动网络
     */
    fun isMobileConnected(context: Context? = appContext): Boolean {
        return getCurrentNetworkType(context) == NetworkType.MOBILE
    }
    
    /**
     * 检查是否有可用网络
     */
    fun isNetworkAvailable(context: Context? = appContext): Boolean {
        return getCurrentNetworkType(context) != NetworkType.NONE
    }
    
    // ============ 网络速度检测 ============
    
    /**
     * 获取当前网络速度（Mbps）
     * 通过字节传输率计算
     */
    fun getCurrentSpeedMbps(): Double {
        // Returns the value computed by the last recordDownloadedBytes call, not a live
        // measurement.
        return _networkSpeedFlow.value
    }
    
    /**
     * 记录下载字节数（用于速度计算）
     * @param bytes 下载的字节数
     */
    fun recordDownloadedBytes(bytes: Long) {
        speedTracker.addBytes(bytes)
        // Speed is recomputed after every reported chunk, so the flow updates once per call.
        _networkSpeedFlow.value = speedTracker.getCurrentSpeedMbps()
    }
    
    // ============ WiFi/移动网络 不同预加载策略 ============
    
    /**
     * 根据当前网络类型获取预加载策略
     * 实现了 WiFi/移动网络 的差异化预加载
     */
    fun getPreloadStrategy(networkType: NetworkType = _networkTypeFlow.value): PreloadStrategy {
        android.util.Log.d(TAG, "getPreloadStrategy called, networkType=$networkType, isInitialized=$isInitialized")
        
        // A NONE argument, including the default flow value, triggers a live re-query once
        // initialized. Before initialize, NONE stays NONE and the result disables preloading.
        val actualType = if (networkType == NetworkType.NONE && isInitialized) {
            // 如果传入NONE但已初始化，从实际网络状态获取
            appContext?.let { getCurrentNetworkType(it) } ?: NetworkType.NONE
        } else {
            networkType
        }
        
        return when (actualType) {
            // With the default config this gives 24 prefetch segments, 32 cache segments and a 1.5
            // multiplier. Background preload follows the config.
            NetworkType.WIFI, NetworkType.ETHERNET, NetworkType.VPN -> {
                android.util.Log.d(TAG, "WiFi/ETHERNET/VPN detected, using aggressive preload: segments=${preloadConfig.wifiMaxPrefetchSegments}")
                PreloadStrategy(
                    maxPrefetchSegments = preloadConfig.wifiMaxPrefetchSegments,
                    aggressiveMode = true,
                    enableBackgroundPreload = preloadConfig.enableBackgroundPreload,
                    maxCacheSegments = preloadConfig.wifiMaxCacheSegments,
                    segmentSizeMultiplier = 1.5f
                )
            }
            
            NetworkType.MOBILE -> {
                android.util.Log.d(TAG, "Mobile network detected, using conservative preload: segments=${preloadConfig.mobileMaxPrefetchSegments}")
                PreloadStrategy(
                    maxPrefetchSegments = preloadConfig.mobileMaxPrefetchSegments,
                    aggressiveMode = false,
                    enableBackgroundPreload = false,
                    maxCacheSegments = preloadConfig.mobileMaxCacheSegments,
                    segmentSizeMultiplier = 0.8f
                )
            }
            
            NetworkType.NONE -> {
                android.util.Log.w(TAG, "No network detected, preload disabled")
                // Offline returns zero prefetch and cache segments. A 0.5 multiplier is still set.
                PreloadStrategy(
                    maxPrefetchSegments = 0,
                    aggressiveMode = false,
                    enableBackgroundPreload = false,
                    maxCacheSegments = 0,
                    segmentSizeMultiplier = 0.5f
                )
            }
        }.also { strategy ->
            android.util.Log.d(TAG, "PreloadStrategy returned: maxPrefetchSegments=${strategy.maxPrefetchSegments}, aggressiveMode=${strategy.aggressiveMode}")
        }
    }
    
    // ============ 空间管理 ============
    
    /**
     * 检查可用磁盘空间是否足够
     * @param cacheDir 缓存目录
     * @return 是否有足够空间
     */
    fun hasEnoughDiskSpace(cacheDir: File?): Boolean {
        // The directory comes from the argument, then appContext.cacheDir, else false. With the
        // default 500 MB the threshold is 524,288,000 bytes. It is computed in Long because
        // minFreeSpaceMB is a Long.
        val dir = cacheDir ?: appContext?.cacheDir ?: return false
        return getFreeSpaceBytes(dir) >= preloadConfig.minFreeSpaceMB * 1024 * 1024
    }
    
    /**
     * 获取可用空间（字节）
     */
    fun getFreeSpaceBytes(dir: File): Long {
        return try {
            val stat = android.os.StatFs(dir.path)
            // Uses the blocks available to the app. A StatFs failure returns 0, which makes
            // hasEnoughDiskSpace false and isLowSpace true.
            stat.availableBlocksLong * stat.blockSizeLong
        } catch (e: Exception) {
            android.util.Log.w(TAG, "Failed to get free space: ${e.message}")
            0L
        }
    }
    
    /**
     * 获取磁盘空间信息
     */
    fun getDiskSpaceInfo(cacheDir: File? = null): DiskSpaceInfo {
        // With no directory available, every size is 0 and the space is reported as low.
        val dir = cacheDir ?: appContext?.cacheDir ?: return DiskSpaceInfo(0, 0, 0, true)
        val totalBytes = getTotalSpaceBytes(dir)
        val freeBytes = getFreeSpaceBytes(dir)
        // Free counts only available blocks, so used also includes blocks reserved from the app.
        val usedBytes = totalBytes - freeBytes
        
        return DiskSpaceInfo(
            totalBytes = totalBytes,
            freeBytes = freeBytes,
            usedBytes = usedBytes,
            isLowSpace = freeBytes < preloadConfig.minFreeSpaceMB * 1024 * 1024
        )
    }
    
    /**
     * 获取总空间（字节）
     */
    private fun getTotalSpaceBytes(dir: File): Long {
        return try {
            val stat = android.os.StatFs(dir.path)
            // A failure here returns 0 without logging, unlike getFreeSpaceBytes.
            stat.blockCountLong * stat.blockSizeLong
        } catch (e: Exception) {
            0L
        }
    }
    
    /**
     * 磁盘空间信息
     */
    data class DiskSpaceInfo(
        val totalBytes: Long,    // 总空间（字节）
        val freeBytes: Long,     // 可用空间（字节）
        val usedBytes: Long,     // 已用空间（字节）
        val isLowSpace: Boolean // 是否空间不足
    ) {
        /**
         * Integer division truncates: 1,572,863 bytes gives 1 MB.
         */
        val freeSpaceMB: Long get() = freeBytes / 1024 / 1024
        val totalSpaceMB: Long get() = totalBytes / 1024 / 1024
        val usedSpaceMB: Long get() = usedBytes / 1024 / 1024
    }
    
    // ============ 网络状态监听 ============
    
    /**
     * 注册网络监听回调
     */
    private fun registerNetworkCallback(context: Context) {
        val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
            ?: return
        
        // VERSION_CODES.N is API 24.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // API 24+ 使用 NetworkCallback
            networkCallback = ConnectivityCallback(context)
            // Only networks with the INTERNET capability trigger callbacks. The callback then
            // re-reads the active network rather than using the network it is passed.
            val request = NetworkRequest.Builder()
                .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .build()
            connectivityManager.registerNetworkCallback(request, networkCallback!!)
        } else {
            // API 24 以下使用 BroadcastReceiver
            networkReceiver = ConnectivityReceiver()
            val filter = IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION)
            // Registered on the application context, which unregisterNetworkCallback later uses to
            // unregister.
            context.registerReceiver(networkReceiver, filter)
        }
    }
    
    /**
     * 取消网络监听
     */
    private fun unregisterNetworkCallback(context: Context) {
        val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
        
        networkCallback?.let {
            // The callback is only ever created on API 24+, so this check matches registration.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                connectivityManager?.unregisterNetworkCallback(it)
            }
            networkCallback = null
        }
        
        networkReceiver?.let {
            try {
                // Exceptions from unregistering are ignored so that the field is still cleared.
                context.unregisterReceiver(it)
            } catch (_: Exception) {}
            networkReceiver = null
        }
    }
    
    /**
     * 更新网络状态并通知监听器（内部使用）
     */
    internal fun updateNetworkState(context: Context) {
        // The triggering network is ignored. Losing a non-active network leaves the active type
        // unchanged, so nothing is emitted.
        val newType = getCurrentNetworkType(context)
        val oldType = _networkTypeFlow.value
        
        // Repeated callbacks with the same type are suppressed here. A listener that throws is
        // logged and does not stop the remaining listeners.
        if (oldType != newType) {
            _networkTypeFlow.value = newType
            android.util.Log.d(TAG, "Network type changed: $oldType -> $newType")
            
            // 通知所有监听器
            listeners.values.forEach { listener ->
                try {
                    listener.onNetworkTypeChanged(oldType, newType)
                } catch (e: Exception) {
                    android.util.Log.w(TAG, "Error notifying listener: ${e.message}")
                }
            }
        }
    }
    
    /**
     * 现代网络回调（API 24+）
     */
    @RequiresApi(Build.VERSION_CODES.N)
    private class ConnectivityCallback(private val context: Context) : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) {
            // onAvailable, onLost and onCapabilitiesChanged all re-derive the state. Frequent
            // capability updates are cheap to absorb because unchanged types are dropped.
            updateNetworkState(context)
        }
        
        override fun onLost(network: Network) {
            updateNetworkState(context)
        }
        
        override fun onCapabilitiesChanged(network: Network, networkCapabilities: NetworkCapabilities) {
            updateNetworkState(context)
        }
    }
    
    @Suppress("DEPRECATION")
    private class ConnectivityReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            context?.let { updateNetworkState(it) }
        }
    }
    
    // ============ 网络速度追踪器 ============
    
    /**
     * 网络速度追踪器
     * 通过累计下载字节数计算网络速度
     */
    private class NetworkSpeedTracker {
        /**
         * Holds timestamped running byte totals. The 20 is only the starting capacity.
         */
        private val samples = ArrayDeque<SpeedSample>(20)  // 初始容量20
        /**
         * Running total since the tracker was created, never reset. Samples store this total, so
         * the rate is the difference between the first and last sample.
         */
        private val lastBytes = AtomicLong(0)
        private val lastTime = AtomicLong(0)
        
        data class SpeedSample(
            val timestamp: Long,
            val bytes: Long
        )
        
        @Synchronized
        fun addBytes(bytes: Long) {
            val now = System.currentTimeMillis()
            val totalBytes = lastBytes.addAndGet(bytes)
            
            samples.addLast(SpeedSample(now, totalBytes))
            
            // 只保留最近10秒的样本
            while (samples.size > 1 && samples.first().timestamp < now - 10000) {
                samples.removeFirst()
            }
            
            lastTime.set(now)
        }
        
        @Synchronized
        fun getCurrentSpeedMbps(): Double {
            // The first reported chunk always yields 0.0, because one sample has no interval.
            if (samples.size < 2) return 0.0
            
            val first = samples.first()
            val last = samples.last()
            // Example: first sample at 0 ms holding 0 bytes, last at 2000 ms holding 2,621,440
            // bytes gives 2.0 s and 20,971,520 bits, which is 20 Mbit over 2 s = 10.0 Mbps. The
            // first sample's own bytes count only as a baseline.
            val timeDiff = (last.timestamp - first.timestamp) / 1000.0
            val byteDiff = last.bytes - first.bytes
            
            // 速度 = (字节数 * 8) / 时间(秒) / 1024/1024 = Mbps
            return if (timeDiff > 0) {
                (byteDiff * 8.0) / 1024.0 / 1024.0 / timeDiff
            } else {
                // Two samples in the same millisecond give zero elapsed time, which returns 0.0
                // instead of dividing by zero.
                0.0
            }
        }
    }
    
    // ============ 常量定义 ============
    
    const val MIN_FREE_SPACE_MB = 500L  // 最小可用空间500MB
    /**
     * 500 * 1024 is evaluated as an Int and then widened by 1024L, giving 524,288,000. These
     * constants do not follow preloadConfig.minFreeSpaceMB when the config changes.
     */
    const val MIN_FREE_SPACE_BYTES = 500 * 1024 * 1024L  // 最小可用空间500MB（字节）
}
