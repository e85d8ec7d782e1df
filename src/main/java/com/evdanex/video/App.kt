/*
 * Android application class that owns the app's long-lived objects and runs startup. The database,
 * preferences, API service and repositories are created lazily on first access and shared through
 * the static instance. onCreate first sets that instance. It then starts background jobs on
 * applicationScope: the music download path migration, an optional delayed resume of music
 * playback, and m3u8 cleanup and recovery. Alongside these it initializes the network, cache and
 * statistics utilities, download recovery and the music service in a fixed order. The scope uses a
 * SupervisorJob, so one failed child job does not cancel the others.
 */
package com.evdanex.video

import android.app.Application
import android.content.Context
import android.content.Intent
import androidx.multidex.MultiDex
import com.evdanex.video.data.api.ApiService
import com.evdanex.video.data.api.RetrofitClient
import com.evdanex.video.data.db.AppDatabase
import com.evdanex.video.data.download.DownloadNotificationManager
import com.evdanex.video.data.download.DownloadRecoveryManager
import com.evdanex.video.data.repository.DownloadRepository
import com.evdanex.video.data.repository.TypeRepository
import com.evdanex.video.data.repository.VodRepository
import com.evdanex.video.music.player.MusicPlayerManager
import com.evdanex.video.music.player.MusicPlayerService
import com.evdanex.video.music.settings.MusicSettingsManager
import com.evdanex.video.utils.M3U8DownloadManager
import com.evdanex.video.utils.MultiThreadHttpDataSource
import com.evdanex.video.utils.NetworkUtils
import com.evdanex.video.utils.PreferenceHelper
import com.evdanex.video.utils.SmbMultiThreadDataSource
import com.evdanex.video.utils.VideoCacheManager
import com.baidu.mobstat.StatService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

class App : Application() {
    
    // 延迟初始化的单例组件
    val database by lazy { AppDatabase.getDatabase(this) }
    /**
     * Without the JvmName, this property's JVM getter would also be called getPreferenceHelper()
     * and clash with the explicit function below. Java callers therefore see both
     * preferenceHelper() and getPreferenceHelper().
     */
    @get:JvmName("preferenceHelper")
    val preferenceHelper by lazy { PreferenceHelper(this) }
    fun getPreferenceHelper(): PreferenceHelper = preferenceHelper

    // API Service
    val apiService: ApiService by lazy { RetrofitClient.getApiService() }

    // Repository 单例，统一由 App 持有
    val vodRepository: VodRepository by lazy { VodRepository(RetrofitClient.getApiService()) }
    val typeRepository: TypeRepository by lazy { TypeRepository(RetrofitClient.getApiService()) }
    /**
     * First access also opens the database. initDownloadRecovery reads this during onCreate, so
     * both are always created at startup.
     */
    val downloadRepository: DownloadRepository by lazy {
        DownloadRepository(database.downloadTaskDao())
    }

    // 下载恢复管理器
    lateinit var downloadRecoveryManager: DownloadRecoveryManager
        /**
         * Assigned only in initDownloadRecovery. Reading it before onCreate reaches that call
         * throws UninitializedPropertyAccessException.
         */
        private set

    /**
     * Nothing in this class cancels the scope, so its jobs live as long as the process.
     */
    private val applicationScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    
    companion object {
        // Same JvmName technique as preferenceHelper, so Java can call both instance() and
        // getInstance() without a signature clash.
        @get:JvmName("instance")
        lateinit var instance: App
            private set
        fun getInstance(): App = instance
    }
    
    /**
     * attachBaseContext runs before onCreate, so classes from secondary dex files are loadable
     * before any startup code touches them.
     */
    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(base)
        MultiDex.install(this)
    }
    
    override fun onCreate() {
        super.onCreate()
        // Set before any other startup step, so code reached from the calls below can already use
        // App.instance.
        instance = this

        // 下载路径迁移（将旧路径下的音乐下载记录迁移到新路径）
        applicationScope.launch {
            // Runs on the IO dispatcher concurrently with the rest of onCreate. Any exception is
            // only logged and does not stop startup.
            try {
                // The result is null when the app-specific external music directory is
                // unavailable, and the migration is then skipped.
                val newPath = getExternalFilesDir(android.os.Environment.DIRECTORY_MUSIC)
                    ?.resolve("EvdaNex")?.absolutePath
                // The comparison skips the migration when the new path equals the old one, so
                // records are never moved onto themselves.
                if (newPath != null && newPath != "/storage/emulated/0/Download/AiTouTou/Music") {
                    val dao = database.musicDownloadTaskDao()
                    val repo = com.evdanex.video.data.repository.MusicDownloadRepository(dao)
                    repo.migrateOldDownloadPath("/storage/emulated/0/Download/AiTouTou/Music", newPath)
                }
            } catch (e: Exception) {
                android.util.Log.e("App", "Music download path migration failed", e)
            }
        }

        // 初始化网络工具类
        NetworkUtils.initialize(this)
        
        // 初始化视频缓存管理器
        VideoCacheManager.initialize(this)

        // 初始化 SMB 预取缓存目录
        SmbMultiThreadDataSource.initCacheDir(cacheDir)

        // 初始化 HTTP 多线程预读缓存目录
        MultiThreadHttpDataSource.initCacheDir(cacheDir)
        
        // 初始化百度统计
        StatService.autoTrace(this, true, false)
        
        // 初始化下载恢复
        initDownloadRecovery()
        
        // 启动音乐播放器服务
        startMusicPlayerService()
        
        // 如果设置了自动播放，在后台延迟后恢复上次播放
        val autoPlay = MusicSettingsManager.getInstance(this).isAutoPlayOnAppOpen
        android.util.Log.d("App", "onCreate: autoPlayOnAppOpen=$autoPlay")
        if (autoPlay) {
            applicationScope.launch {
                // The wait and the check below run off the main thread's startup work; the player
                // itself is only touched on the Main dispatcher.
                kotlinx.coroutines.delay(1500L)
                kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.Main) {
                    val manager = MusicPlayerManager.getInstance(this@App)
                    android.util.Log.d("App", "autoPlay check: playlist.size=${manager.playlist.size}, isPlaying=${manager.isPlaying}, currentIndex=${manager.currentIndex}")
                    // All three must hold: playlist not empty, nothing already playing, and a
                    // valid index. For example, with 3 songs, currentIndex 3 fails because the
                    // indices are 0..2.
                    if (manager.playlist.isNotEmpty() && !manager.isPlaying &&
                        manager.currentIndex in manager.playlist.indices) {
                        android.util.Log.d("App", "autoPlay: 开始播放 currentIndex=${manager.currentIndex}")
                        // Set before playAt, so the flag is already true when playback starts.
                        manager.allowAutoPlay = true
                        manager.playAt(manager.currentIndex)
                    } else {
                        android.util.Log.d("App", "autoPlay: 条件不满足，不恢复播放")
                    }
                }
            }
        }
        
        // 清理上次运行残留的临时文件（后台执行）
        cleanTempFiles()
    }
    
    /**
     * Must run before anything reads downloadRecoveryManager. Startup recovery runs before the
     * network callback is registered.
     */
    private fun initDownloadRecovery() {
        downloadRecoveryManager = DownloadRecoveryManager(this, downloadRepository)
        
        // 处理启动时的恢复
        downloadRecoveryManager.handleAppStartup()
        
        // 注册网络监听
        downloadRecoveryManager.registerNetworkCallback()
    }
    
    private fun startMusicPlayerService() {
        // 启动音乐播放器服务，失败时仅记录日志
        try {
            val intent = Intent(this, MusicPlayerService::class.java)
            // From Android 8.0 (API 26), a service started this way must call startForeground soon
            // after. Older versions use a plain startService.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                startForegroundService(intent)
            } else {
                startService(intent)
            }
            android.util.Log.d("App", "startMusicPlayerService: 音乐播放器服务已启动")
        } catch (e: Exception) {
            android.util.Log.e("App", "startMusicPlayerService: 启动服务失败", e)
        }
    }
    
    /** 清理上次运行残留的临时文件，并迁移、恢复 m3u8 下载任务（后台执行，延迟 5 秒） */
    private fun cleanTempFiles() {
        // The three steps run one after another in a single coroutine after a 5000 ms delay. Each
        // step has its own try, so a failure only logs and the later steps still run.
        applicationScope.launch {
            try {
                // 延迟 5 秒后再执行文件清理
                kotlinx.coroutines.delay(5000)
                val notificationManager = DownloadNotificationManager(this@App)
                val m3u8Manager = M3U8DownloadManager.getInstance(this@App, downloadRepository, notificationManager)
                m3u8Manager.cleanTempFiles()
            } catch (e: Exception) {
                android.util.Log.e("App", "cleanTempFiles failed", e)
            }
            
            // 迁移旧版 m3u8 下载任务
            try {
                // A new notification manager is built for each step, and the M3U8DownloadManager
                // is fetched again through getInstance.
                val notificationManager = DownloadNotificationManager(this@App)
                val m3u8Manager = M3U8DownloadManager.getInstance(this@App, downloadRepository, notificationManager)
                m3u8Manager.migrateLegacyM3u8Tasks()
            } catch (e: Exception) {
                android.util.Log.e("App", "migrateLegacyM3u8Tasks failed", e)
            }
            
            // 恢复卡在 merging 状态的下载任务
            try {
                val notificationManager = DownloadNotificationManager(this@App)
                val m3u8Manager = M3U8DownloadManager.getInstance(this@App, downloadRepository, notificationManager)
                m3u8Manager.recoverStuckMergingTasks()
            } catch (e: Exception) {
                android.util.Log.e("App", "recoverStuckMergingTasks failed", e)
            }
        }
    }
}
