/*
 * Keeps stored download tasks in step with connectivity. At startup it sorts recoverable tasks
 * into waiting, queued or paused states. While registered, it watches the default network and
 * reacts to losing it, regaining it, or switching between Wi-Fi and mobile. Network events are
 * debounced by posting Runnables to a main-looper Handler with a fixed delay, and each event first
 * removes the pending Runnable of the same kind. The Runnables call handlers that launch on an IO
 * coroutine scope, read tasks by status, rewrite their status and send start or cancel Intents to
 * DownloadService. currentNetworkType carries the last seen type from one callback to the next.
 */
package com.evdanex.video.data.download

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.os.Handler
import android.os.Looper
import com.evdanex.video.data.db.entity.DownloadStatus
import com.evdanex.video.data.db.entity.DownloadTaskEntity
import com.evdanex.video.data.preferences.DownloadSettings
import com.evdanex.video.data.repository.DownloadRepository
import com.evdanex.video.service.DownloadService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/**
 * 下载恢复管理器
 * 负责处理App启动时的下载恢复和网络状态监听
 */
class DownloadRecoveryManager(
    private val context: Context,
    private val downloadRepository: DownloadRepository
) {
    private val downloadSettings = DownloadSettings(context)
    /**
     * SupervisorJob keeps one failed launch from cancelling the scope, so later handlers can still
     * launch; nothing in this class cancels the scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Debounce Runnables run on the main thread, whatever thread the network callback itself fires
     * on.
     */
    private val handler = Handler(Looper.getMainLooper())

    private var networkCallback: ConnectivityManager.NetworkCallback? = null
    /**
     * Set only after registerDefaultNetworkCallback returns, so a registration that throws leaves
     * it false and a later call tries again.
     */
    private var isRegistered = false

    /**
     * One pending-Runnable slot per event kind; keeping the reference lets a newer event or
     * unregisterNetworkCallback remove it with removeCallbacks before it fires.
     */
    private var networkRestoreRunnable: Runnable? = null
    private var wifiConnectRunnable: Runnable? = null
    private var networkLostRunnable: Runnable? = null
    private var wifiToMobileRunnable: Runnable? = null

    /**
     * Each event waits 3000 ms before acting; a repeat of the same kind inside that window
     * replaces the pending one, so only the last of a burst acts.
     */
    private val DEBOUNCE_DELAY_MS = 3000L

    /**
     * Every transition check compares against this value and then overwrites it. It stays NONE
     * until registerNetworkCallback samples the live network.
     */
    private var currentNetworkType: NetworkType = NetworkType.NONE

    enum class NetworkType {
        NONE,
        WIFI,
        MOBILE,
        ETHERNET,
        OTHER
    }

    /**
     * Runs asynchronously. The order of the when branches matters: the Wi-Fi-only branch is
     * checked before the no-network branch, so with Wi-Fi-only on and no network at all, tasks
     * become WAITING_WIFI, not WAITING_NETWORK. Example: wifiOnly false, network MOBILE and
     * autoResume true gives QUEUED and then a start Intent; the same task with autoResume false
     * becomes PAUSED.
     */
    fun handleAppStartup() {
        scope.launch {
            try {
                val recoverableTasks = downloadRepository.getTasksForRecovery()
                if (recoverableTasks.isEmpty()) return@launch

                // Network type and setting are read once before the loop, so every task in this
                // pass is judged against the same state.
                val networkType = getCurrentNetworkType()
                val wifiOnly = downloadSettings.isWifiOnlyDownload

                recoverableTasks.forEach { task ->
                    when {
                        wifiOnly && networkType != NetworkType.WIFI -> {
                            // waiting for Wi-Fi
                            downloadRepository.updateStatus(
                                task.id,
                                DownloadStatus.WAITING_WIFI
                            )
                        }
                        networkType == NetworkType.NONE -> {
                            // waiting for network
                            downloadRepository.updateStatus(
                                task.id,
                                DownloadStatus.WAITING_NETWORK
                            )
                        }
                        task.autoResume -> {
                            // downloading
                            downloadRepository.updateStatus(
                                task.id,
                                DownloadStatus.QUEUED
                            )
                            // Status is written as QUEUED before the service is started; if the
                            // start throws, startDownloadService rewrites it to PAUSED.
                            startDownloadService(task)
                        }
                        else -> {
                            // paused
                            downloadRepository.updateStatus(
                                task.id,
                                DownloadStatus.PAUSED
                            )
                        }
                    }
                }
            } catch (e: Exception) {
            }
        }
    }

    /**
     * The current type is sampled first so the first onAvailable can tell a real transition from
     * the starting state. Any exception, including one from registration, is caught and ignored,
     * and isRegistered then stays false.
     */
    fun registerNetworkCallback() {
        if (isRegistered) return

        try {
            val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

            currentNetworkType = getCurrentNetworkType()

            networkCallback = object : ConnectivityManager.NetworkCallback() {

                override fun onAvailable(network: Network) {
                    super.onAvailable(network)

                    // Capabilities may be null here; every hasTransport check then fails and the
                    // type becomes OTHER, not NONE.
                    val caps = (context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager)
                        .getNetworkCapabilities(network)

                    // Wi-Fi is tested before cellular, so a network reporting both transports
                    // counts as WIFI.
                    val newNetworkType = when {
                        caps?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true -> NetworkType.WIFI
                        caps?.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) == true -> NetworkType.MOBILE
                        caps?.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) == true -> NetworkType.ETHERNET
                        else -> NetworkType.OTHER
                    }

                    // A network appearing removes any pending loss handling, so a drop followed by
                    // a return within 3000 ms leaves tasks untouched.
                    networkLostRunnable?.let { handler.removeCallbacks(it) }

                    // All three checks use the old currentNetworkType, which is overwritten only
                    // at the end, so one event can schedule several handlers. For example, NONE to
                    // WIFI schedules both restore handling and Wi-Fi-connected handling.
                    if (currentNetworkType == NetworkType.WIFI && newNetworkType == NetworkType.MOBILE) {
                        wifiToMobileRunnable?.let { handler.removeCallbacks(it) }
                        wifiToMobileRunnable = Runnable { handleWifiToMobile() }
                        handler.postDelayed(wifiToMobileRunnable!!, DEBOUNCE_DELAY_MS)
                    }

                    // Back from no network: tasks waiting for a network (9) resume.
                    if (currentNetworkType == NetworkType.NONE) {
                        networkRestoreRunnable?.let { handler.removeCallbacks(it) }
                        networkRestoreRunnable = Runnable { handleNetworkRestored() }
                        handler.postDelayed(networkRestoreRunnable!!, DEBOUNCE_DELAY_MS)
                    }

                    // Fires for any move onto Wi-Fi, whether from NONE, MOBILE, ETHERNET or OTHER.
                    if (newNetworkType == NetworkType.WIFI && currentNetworkType != NetworkType.WIFI) {
                        wifiConnectRunnable?.let { handler.removeCallbacks(it) }
                        wifiConnectRunnable = Runnable { handleWifiConnected() }
                        handler.postDelayed(wifiConnectRunnable!!, DEBOUNCE_DELAY_MS)
                    }

                    currentNetworkType = newNetworkType
                }

                // Leaving Wi-Fi is not handled as a loss at once. After the delay the live type is
                // checked: mobile applies the Wi-Fi-only rules, and no network moves active tasks
                // to waiting for a network. Any other live type changes neither tasks nor
                // currentNetworkType.
                override fun onLost(network: Network) {
                    super.onLost(network)

                    if (currentNetworkType == NetworkType.WIFI) {
                        wifiToMobileRunnable?.let { handler.removeCallbacks(it) }
                        wifiToMobileRunnable = Runnable {
                            val actualNetworkType = getCurrentNetworkType()
                            if (actualNetworkType == NetworkType.MOBILE) {
                                handleWifiToMobile()
                                // currentNetworkType is written here, inside the delayed Runnable,
                                // because onLost itself leaves it unchanged.
                                currentNetworkType = NetworkType.MOBILE
                            } else if (actualNetworkType == NetworkType.NONE) {
                                handleNetworkLost()
                                currentNetworkType = NetworkType.NONE
                            }
                        }
                        handler.postDelayed(wifiToMobileRunnable!!, DEBOUNCE_DELAY_MS)
                    } else {
                        // Losing a non-Wi-Fi network removes pending restore and Wi-Fi handling,
                        // so neither can requeue tasks just before they are marked waiting.
                        networkRestoreRunnable?.let { handler.removeCallbacks(it) }
                        wifiConnectRunnable?.let { handler.removeCallbacks(it) }

                        // currentNetworkType keeps its old value until this Runnable runs 3000 ms
                        // later; an onAvailable inside that window removes it.
                        networkLostRunnable = Runnable {
                            handleNetworkLost()
                            currentNetworkType = NetworkType.NONE
                        }
                        handler.postDelayed(networkLostRunnable!!, DEBOUNCE_DELAY_MS)
                    }
                }

                // Catches a transport change reported on the default network without a
                // lost/available pair. Only WIFI to MOBILE and MOBILE to WIFI schedule work; other
                // changes only update currentNetworkType.
                override fun onCapabilitiesChanged(
                    network: Network,
                    networkCapabilities: NetworkCapabilities
                ) {
                    super.onCapabilitiesChanged(network, networkCapabilities)

                    val newNetworkType = when {
                        networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> NetworkType.WIFI
                        networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> NetworkType.MOBILE
                        networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> NetworkType.ETHERNET
                        else -> NetworkType.OTHER
                    }

                    if (currentNetworkType == NetworkType.WIFI && newNetworkType == NetworkType.MOBILE) {
                        wifiToMobileRunnable?.let { handler.removeCallbacks(it) }
                        wifiToMobileRunnable = Runnable { handleWifiToMobile() }
                        handler.postDelayed(wifiToMobileRunnable!!, DEBOUNCE_DELAY_MS)
                    }

                    if (currentNetworkType == NetworkType.MOBILE && newNetworkType == NetworkType.WIFI) {
                        wifiConnectRunnable?.let { handler.removeCallbacks(it) }
                        wifiConnectRunnable = Runnable { handleWifiConnected() }
                        handler.postDelayed(wifiConnectRunnable!!, DEBOUNCE_DELAY_MS)
                    }

                    currentNetworkType = newNetworkType
                }
            }

            // Callbacks follow whichever network the system uses as its default, not every network
            // on the device.
            connectivityManager.registerDefaultNetworkCallback(networkCallback!!)
            isRegistered = true

        } catch (e: Exception) {
        }
    }

    /**
     * Pending Runnables are removed first so none fires after unregistration. The old
     * networkCallback object stays in the field; a later registerNetworkCallback builds and
     * registers a new one.
     */
    fun unregisterNetworkCallback() {
        if (!isRegistered) return

        try {
            networkRestoreRunnable?.let { handler.removeCallbacks(it) }
            wifiConnectRunnable?.let { handler.removeCallbacks(it) }
            networkLostRunnable?.let { handler.removeCallbacks(it) }
            wifiToMobileRunnable?.let { handler.removeCallbacks(it) }

            val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            networkCallback?.let { connectivityManager.unregisterNetworkCallback(it) }
            isRegistered = false

        } catch (e: Exception) {
        }
    }

    /**
     * Takes one snapshot of WAITING_NETWORK tasks via first(). If Wi-Fi-only is on and the live
     * network is not Wi-Fi, every task moves to WAITING_WIFI. Otherwise autoResume tasks are
     * queued and started, and tasks without autoResume stay WAITING_NETWORK.
     */
    private fun handleNetworkRestored() {
        scope.launch {
            try {
                val waitNetworkTasks = downloadRepository.getTasksByStatus(
                    DownloadStatus.WAITING_NETWORK
                ).first()
                // The network is re-read here, after the delay, rather than taken from the event
                // that scheduled this call.
                val waitWifi = downloadSettings.isWifiOnlyDownload &&
                    getCurrentNetworkType() != NetworkType.WIFI

                waitNetworkTasks.forEach { task ->
                    if (waitWifi) {
                        // waiting for Wi-Fi
                        downloadRepository.updateStatus(
                            task.id,
                            DownloadStatus.WAITING_WIFI
                        )
                    } else if (task.autoResume) {
                        downloadRepository.updateStatus(
                            task.id,
                            DownloadStatus.QUEUED
                        )
                        startDownloadService(task)
                    }
                }
            } catch (e: Exception) {
            }
        }
    }

    /**
     * Only autoResume tasks leave WAITING_WIFI; the rest stay there. The Wi-Fi-only setting is not
     * read here.
     */
    private fun handleWifiConnected() {
        scope.launch {
            try {
                val waitWifiTasks = downloadRepository.getTasksByStatus(
                    DownloadStatus.WAITING_WIFI
                ).first()

                waitWifiTasks.forEach { task ->
                    if (task.autoResume) {
                        downloadRepository.updateStatus(
                            task.id,
                            DownloadStatus.QUEUED
                        )
                        startDownloadService(task)
                    }
                }
            } catch (e: Exception) {
            }
        }
    }

    /**
     * For each task from getActiveTasks, the WAITING_NETWORK status is written before that task's
     * cancel Intent is sent.
     */
    private fun handleNetworkLost() {
        scope.launch {
            try {
                val downloadingTasks = downloadRepository.getActiveTasks().first()

                downloadingTasks.forEach { task ->
                    downloadRepository.updateStatus(
                        task.id,
                        DownloadStatus.WAITING_NETWORK
                    )
                    cancelDownloadService(task.id)
                }
            } catch (e: Exception) {
            }
        }
    }

    /**
     * Does nothing unless Wi-Fi-only is on. When it is, active tasks move to WAITING_WIFI and are
     * cancelled; handleWifiConnected later restarts those with autoResume.
     */
    private fun handleWifiToMobile() {
        scope.launch {
            try {
                if (downloadSettings.isWifiOnlyDownload) {
                    val downloadingTasks = downloadRepository.getActiveTasks().first()
                    downloadingTasks.forEach { task ->
                        downloadRepository.updateStatus(
                            task.id,
                            DownloadStatus.WAITING_WIFI
                        )
                        cancelDownloadService(task.id)
                    }
                }
            } catch (e: Exception) {
            }
        }
    }

    private fun startDownloadService(task: DownloadTaskEntity) {
        // The action string and the extra keys are what DownloadService receives (it needs the
        // URL). If the start fails, the task is set back to paused (5) instead of staying marked 2.
        try {
            val intent = Intent(context, DownloadService::class.java).apply {
                action = "action_start_download"
                putExtra("extra_task_id", task.id)
                putExtra("extra_m3u8_url", task.episodeUrl)
                putExtra("extra_vod_name", task.vodName)
                putExtra("extra_vod_pic", task.vodPic)
                putExtra("extra_episode_name", task.episodeName)
                putExtra("extra_vod_id", task.vodId)
                putExtra("extra_play_source_id", task.playSourceId)
            }
            // startService can throw, for example when the app is not allowed to start a service
            // from the background; that path lands in the catch below.
            context.startService(intent)
        } catch (e: Exception) {
            // The reset runs in its own launch because this method does not suspend; a failure of
            // the reset is also ignored.
            scope.launch {
                try {
                    downloadRepository.updateStatus(
                        task.id,
                        DownloadStatus.PAUSED
                    )
                } catch (e: Exception) {
                }
            }
        }
    }

    /**
     * Sends only the task id with the cancel action. A failure to send is ignored, and the status
     * the caller already wrote stays as it is.
     */
    private fun cancelDownloadService(taskId: Long) {
        try {
            val intent = Intent(context, DownloadService::class.java).apply {
                action = "action_cancel_download"
                putExtra("extra_task_id", taskId)
            }
            context.startService(intent)
        } catch (e: Exception) {
        }
    }

    /**
     * Queries the live active network instead of using currentNetworkType. No active network or
     * missing capabilities both give NONE, whereas in onAvailable missing capabilities give OTHER.
     * Transport precedence matches the callbacks: Wi-Fi, then cellular, then Ethernet.
     */
    private fun getCurrentNetworkType(): NetworkType {
        val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val network = connectivityManager.activeNetwork ?: return NetworkType.NONE
        val caps = connectivityManager.getNetworkCapabilities(network) ?: return NetworkType.NONE

        return when {
            caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> NetworkType.WIFI
            caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> NetworkType.MOBILE
            caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> NetworkType.ETHERNET
            else -> NetworkType.OTHER
        }
    }
}
