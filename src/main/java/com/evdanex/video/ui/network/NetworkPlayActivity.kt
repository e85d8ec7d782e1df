/*
 * Runs a screen for browsing SMB shares on the local network: it keeps a saved list of servers,
 * opens one, walks its folders and hands videos to PlayerActivity and images to
 * ImageViewerActivity. Two panes, layoutServers and layoutFiles, are switched by showServerList
 * and showFileList. Navigation state lives in currentServer, currentPath and pathStack, and every
 * listing call runs through smbClient in lifecycleScope. A LAN search runs a NetBIOS broadcast and
 * a parallel TCP sweep of port 445 side by side, then merges their results by host. Two inner
 * adapters render servers and files; the file adapter loads thumbnails through
 * ThumbnailCacheManager and drops results for rows that have since been rebound.
 */
package com.evdanex.video.ui.network

import android.content.Context
import android.content.Intent
import android.net.wifi.WifiManager
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.evdanex.video.R
import com.evdanex.video.data.model.SmbFileItem
import com.evdanex.video.data.model.SmbServer
import com.evdanex.video.data.preferences.SmbServerPreferences
import com.evdanex.video.databinding.ActivityNetworkPlayBinding
import com.evdanex.video.ui.ImageViewerActivity
import com.evdanex.video.ui.player.PlayerActivity
import com.evdanex.video.utils.OrientationUtils
import com.evdanex.video.utils.SmbClient
import com.evdanex.video.utils.ThumbnailCacheManager
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.Inet4Address
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.NetworkInterface
import java.net.Socket
import java.net.SocketTimeoutException
import java.util.Collections
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentLinkedQueue
import kotlin.math.abs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/**
 * 局域网共享播放Activity
 * 通过SMB协议连接NAS或电脑共享
 */
class NetworkPlayActivity : AppCompatActivity() {

    /**
     * TAG is used for logging. The four keys name the Bundle entries written by
     * onSaveInstanceState and read back by restoreState.
     */
    companion object {
        private const val TAG = "NetworkPlayActivity"
        private const val KEY_CURRENT_SERVER = "current_server"
        private const val KEY_CURRENT_PATH = "current_path"
        private const val KEY_PATH_STACK = "path_stack"
        private const val KEY_SHOWING_FILES = "showing_files"
    }

    private lateinit var binding: ActivityNetworkPlayBinding
    private lateinit var serverPreferences: SmbServerPreferences
    /**
     * Created in onCreate and closed in onDestroy. Every listing, connection test and thumbnail
     * load in this screen goes through this one instance, so it must not be used after onDestroy.
     */
    internal lateinit var smbClient: SmbClient

    private lateinit var serverAdapter: ServerAdapter
    private lateinit var fileAdapter: FileAdapter

    /**
     * Replaced as a whole on each loadServers call, so edits or deletions made elsewhere show up
     * after the next reload.
     */
    private var serverList = mutableListOf<SmbServer>()
    /**
     * A null value means no server is open. It is set by connectToServer and cleared by
     * showServerList, and the file actions, navigation and thumbnail loaders all return early
     * while it is null.
     */
    private var currentServer: SmbServer? = null
    /**
     * An empty string stands for the server's root, which is listed with listRoot; any other value
     * is passed to listFiles as the folder path.
     */
    private var currentPath: String = ""
    /**
     * Each entry is the path that was shown before the matching navigateToFolder call, so after
     * connecting, the first pushed entry is the empty root path. navigateBack pops entries, and an
     * empty stack sends the next back step to the server list.
     */
    private val pathStack = mutableListOf<String>()  // 路径栈用于返回

    // 当前显示的文件列表（用于图片查看器）
    private var currentFileList = listOf<SmbFileItem>()

    // 局域网搜索相关
    private var searchJob: Job? = null
    /**
     * Cleared at the start of each search; the search itself merges its results in a local list.
     */
    private val foundDevices = ConcurrentLinkedQueue<SmbServer>()  // 线程安全

    /**
     * The order matters here: binding must exist before initViews wires listeners, and initViews
     * must create the adapters before loadServers or restoreState call serverAdapter.submitList on
     * the lateinit field.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        
        // 平板屏幕旋转处理
        OrientationUtils.applyTabletOrientation(this)

        binding = ActivityNetworkPlayBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // 设置Toolbar
        setSupportActionBar(binding.toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)

        serverPreferences = SmbServerPreferences(this)
        smbClient = SmbClient(this)

        initViews()

        // A fresh start shows the saved servers only. A recreated activity may reopen the folder
        // that was on screen before.
        if (savedInstanceState != null) {
            restoreState(savedInstanceState)
        } else {
            loadServers()
        }
    }

    /**
     * Only navigation state is saved, not the file list itself; restoreState fetches the listing
     * again from the network.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        currentServer?.let { outState.putSerializable(KEY_CURRENT_SERVER, it) }
        outState.putString(KEY_CURRENT_PATH, currentPath)
        outState.putStringArrayList(KEY_PATH_STACK, ArrayList(pathStack))
        // Whether the file pane was visible is what later decides if restoreState tries to reopen
        // the folder at all.
        outState.putBoolean(KEY_SHOWING_FILES, binding.layoutFiles.visibility == View.VISIBLE)
    }

    /**
     * When a server was saved, currentServer, currentPath and pathStack are put back before any
     * network call, so reloadFileList lists the right folder and back navigation keeps working.
     */
    private fun restoreState(savedInstanceState: Bundle) {
        val showingFiles = savedInstanceState.getBoolean(KEY_SHOWING_FILES, false)
        // Server, path and stack are restored only if the file list was on screen; the saved
        // server list is read fresh in every case.
        if (showingFiles) {
            val server = savedInstanceState.getSerializable(KEY_CURRENT_SERVER) as? SmbServer
            val path = savedInstanceState.getString(KEY_CURRENT_PATH, "")
            val stack = savedInstanceState.getStringArrayList(KEY_PATH_STACK)

            if (server != null) {
                currentServer = server
                currentPath = path
                pathStack.clear()
                if (stack != null) {
                    pathStack.addAll(stack)
                }
                // Servers are loaded first so the server pane is already filled if reloadFileList
                // fails and falls back to it.
                loadServers()
                reloadFileList()
            } else {
                loadServers()
            }
        } else {
            loadServers()
        }
    }

    /**
     * Lists currentPath on currentServer. An empty path uses listRoot, as connectToServer does. On
     * failure it shows a toast and calls showServerList, which also wipes the navigation state.
     * With no current server it goes straight to the server list.
     */
    private fun reloadFileList() {
        val server = currentServer ?: run {
            showServerList()
            return
        }

        binding.progressBar.visibility = View.VISIBLE
        lifecycleScope.launch {
            val result = if (currentPath.isEmpty()) {
                smbClient.listRoot(server)
            } else {
                smbClient.listFiles(server, currentPath)
            }
            // The spinner is hidden before the result is checked, so it disappears on success and
            // on failure alike.
            binding.progressBar.visibility = View.GONE
            result.onSuccess { files ->
                showFileList(files, server.displayName)
            }.onFailure { e ->
                Toast.makeText(this@NetworkPlayActivity, "加载失败: ${getErrorMessage(e)}", Toast.LENGTH_LONG).show()
                showServerList()
            }
        }
    }

    /**
     * Wires every button and both RecyclerViews. Adapter callbacks route back into this activity's
     * navigation and dialog methods.
     */
    private fun initViews() {
        // Tapping the toolbar arrow closes the activity directly.
        binding.toolbar.setNavigationOnClickListener { finish() }

        // 发现设备按钮
        binding.btnSearchDevices.setOnClickListener { searchLanDevices() }
        binding.btnHelp.setOnClickListener { showHelpDialog() }

        // 服务器列表
        serverAdapter = ServerAdapter(
            onConnect = { server -> connectToServer(server) },
            onEdit = { server -> showEditServerDialog(server) },
            onDelete = { server -> showDeleteConfirm(server) }
        )
        binding.recyclerServers.apply {
            layoutManager = LinearLayoutManager(this@NetworkPlayActivity)
            adapter = serverAdapter
        }

        // 文件列表
        fileAdapter = FileAdapter { item ->
            if (item.isDirectory) {
                navigateToFolder(item)
            } else if (item.isVideoFile) {
                playVideo(item)
            } else if (item.isImageFile) {
                viewImage(item)
            } else {
                Toast.makeText(this, "不支持打开此文件类型", Toast.LENGTH_SHORT).show()
            }
        }
        binding.recyclerFiles.apply {
            layoutManager = LinearLayoutManager(this@NetworkPlayActivity)
            adapter = fileAdapter
        }

        // 添加服务器按钮
        binding.fabAddServer.setOnClickListener { showAddServerDialog() }

        // 返回上级文件夹
        binding.btnBackToParent.setOnClickListener { navigateBack() }

        // 切换到服务器列表
        binding.btnSwitchToServers.setOnClickListener { showServerList() }
    }

    /**
     * Reads all saved servers and toggles the empty-state text against the list. An empty result
     * shows tvEmptyServers and hides the RecyclerView.
     */
    private fun loadServers() {
        serverList = serverPreferences.getAllServers().toMutableList()
        serverAdapter.submitList(serverList)

        if (serverList.isEmpty()) {
            binding.tvEmptyServers.visibility = View.VISIBLE
            binding.recyclerServers.visibility = View.GONE
        } else {
            binding.tvEmptyServers.visibility = View.GONE
            binding.recyclerServers.visibility = View.VISIBLE
        }
    }

    /**
     * Resets the path and stack before listing the root. If the listing fails, the user stays on
     * the server pane with a toast, but currentServer keeps the new value.
     */
    private fun connectToServer(server: SmbServer) {
        currentServer = server
        currentPath = ""
        pathStack.clear()

        binding.progressBar.visibility = View.VISIBLE
        lifecycleScope.launch {
            val result = smbClient.listRoot(server)
            binding.progressBar.visibility = View.GONE

            result.onSuccess { files ->
                showFileList(files, server.displayName)
            }.onFailure { e ->
                Toast.makeText(this@NetworkPlayActivity, "连接失败: ${getErrorMessage(e)}", Toast.LENGTH_LONG).show()
            }
        }
    }

    /**
     * Opens a subfolder using the item's own path as the new currentPath. On success only the file
     * list and title change, because the file pane is already visible.
     */
    private fun navigateToFolder(item: SmbFileItem) {
        val server = currentServer ?: return

        // The old path is pushed before currentPath changes. That lets the failure branch and
        // navigateBack restore it.
        pathStack.add(currentPath)
        currentPath = item.path

        binding.progressBar.visibility = View.VISIBLE
        lifecycleScope.launch {
            val result = smbClient.listFiles(server, item.path)
            binding.progressBar.visibility = View.GONE

            result.onSuccess { files ->
                currentFileList = files
                fileAdapter.submitList(files)
                binding.tvCurrentPath.text = item.name
            }.onFailure { e ->
                Toast.makeText(this@NetworkPlayActivity, "加载失败: ${getErrorMessage(e)}", Toast.LENGTH_LONG).show()
                // Rolls back the push from above so currentPath again matches the listing still on
                // screen.
                currentPath = pathStack.removeAt(pathStack.size - 1)
            }
        }
    }

    /**
     * Steps up one level by popping pathStack. An empty stack means the user is at the level
     * entered from the server list, so it returns there instead.
     */
    private fun navigateBack() {
        if (pathStack.isEmpty()) {
            showServerList()
            return
        }

        val server = currentServer ?: return

        // The path is popped before the request. An empty popped value goes to listRoot, mirroring
        // connectToServer.
        currentPath = pathStack.removeAt(pathStack.size - 1)

        binding.progressBar.visibility = View.VISIBLE
        lifecycleScope.launch {
            val result = if (currentPath.isEmpty()) {
                smbClient.listRoot(server)
            } else {
                smbClient.listFiles(server, currentPath)
            }
            binding.progressBar.visibility = View.GONE

            result.onSuccess { files ->
                currentFileList = files
                fileAdapter.submitList(files)
                // At the root the title is the server's display name; otherwise it is the last
                // path segment, e.g. "share/movies/kids" gives "kids".
                binding.tvCurrentPath.text = if (currentPath.isEmpty()) server.displayName else currentPath.substringAfterLast('/')
            }.onFailure { e ->
                Toast.makeText(this@NetworkPlayActivity, "加载失败: ${getErrorMessage(e)}", Toast.LENGTH_LONG).show()
            }
        }
    }

    /**
     * Switches to the file pane and stores the list in currentFileList, which viewImage later
     * filters for its image sequence.
     */
    private fun showFileList(files: List<SmbFileItem>, title: String) {
        binding.layoutServers.visibility = View.GONE
        binding.layoutFiles.visibility = View.VISIBLE
        currentFileList = files
        fileAdapter.submitList(files)
        binding.tvCurrentPath.text = title
    }

    /**
     * Returns to the server pane and clears all navigation state. The server list itself is not
     * reloaded here.
     */
    private fun showServerList() {
        binding.layoutFiles.visibility = View.GONE
        binding.layoutServers.visibility = View.VISIBLE
        currentServer = null
        currentPath = ""
        pathStack.clear()
    }

    /**
     * The SMB path is passed as the play URL together with an is_network_play flag. No credentials
     * are added to this intent.
     */
    private fun playVideo(item: SmbFileItem) {
        val intent = Intent(this, PlayerActivity::class.java).apply {
            putExtra("vod_name", item.name)
            putExtra("play_url", item.path)
            putExtra("play_source", "SMB共享")
            putExtra("is_network_play", true)
        }
        startActivity(intent)
    }

    /**
     * Builds the viewer's image sequence from the folder currently shown, so the user can swipe
     * between sibling images, and passes the server's connection fields along with it.
     */
    private fun viewImage(item: SmbFileItem) {
        val server = currentServer ?: return

        // 获取所有图片文件
        val imageFiles = currentFileList.filter { it.isImageFile }
        val imagePaths = imageFiles.map { it.path }
        // Index of the tapped image within the filtered list. For example, with files [a.mp4,
        // b.jpg, c.png], tapping c.png gives index 1, because a.mp4 is left out.
        val startIndex = imageFiles.indexOfFirst { it.path == item.path }

        // 传递服务器信息给图片查看器
        val intent = Intent(this, ImageViewerActivity::class.java).apply {
            putExtras(
                ImageViewerActivity.createExtras(
                    server.host,
                    server.port,
                    server.username,
                    server.password,
                    server.domain,
                    ArrayList(imagePaths),
                    if (startIndex >= 0) startIndex else 0
                )
            )
        }
        startActivity(intent)
    }

    private fun showAddServerDialog() {
        showServerDialog(null)
    }

    private fun showEditServerDialog(server: SmbServer) {
        showServerDialog(server)
    }

    /**
     * One dialog serves both adding (server == null) and editing. Button listeners are attached
     * after show() rather than through the builder, so a failed host check can keep the dialog
     * open.
     */
    private fun showServerDialog(server: SmbServer?) {
        val dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_smb_server, null)

        val etName = dialogView.findViewById<EditText>(R.id.et_server_name)
        val etHost = dialogView.findViewById<EditText>(R.id.et_server_host)
        val etPort = dialogView.findViewById<EditText>(R.id.et_server_port)
        val etUsername = dialogView.findViewById<EditText>(R.id.et_server_username)
        val etPassword = dialogView.findViewById<EditText>(R.id.et_server_password)

        // 填充现有数据
        server?.let {
            etName.setText(it.name)
            etHost.setText(it.host)
            etPort.setText(it.port.toString())
            etUsername.setText(it.username)
            etPassword.setText(it.password)
        } ?: run {
            // A new server starts with port 445 filled in.
            etPort.setText("445")
        }

        val dialog = AlertDialog.Builder(this)
            .setTitle(if (server == null) "添加服务器" else "编辑服务器")
            .setView(dialogView)
            .setPositiveButton("保存", null)
            .setNegativeButton("取消", null)
            .setNeutralButton("测试连接", null)
            .create()

        // getButton only returns the buttons once the dialog has been shown, so this call must
        // come before the listener setup below.
        dialog.show()

        // 保存按钮
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
            // All text fields except the port are trimmed. The port is parsed as it stands.
            val name = etName.text.toString().trim()
            val host = etHost.text.toString().trim()
            // A blank or non-numeric port such as "abc" falls back to 445 instead of failing.
            val port = etPort.text.toString().toIntOrNull() ?: 445
            val username = etUsername.text.toString().trim()
            val password = etPassword.text.toString().trim()

            // Editing keeps the existing id so the saved entry and the currentServer comparison
            // below still match. A new server gets the current time in milliseconds as its id.
            val newServer = SmbServer(
                id = server?.id ?: System.currentTimeMillis().toString(),
                name = name,
                host = host,
                port = port,
                username = username,
                password = password
            )

            // Only the host is required. An empty name is saved as entered.
            if (newServer.host.isEmpty()) {
                Toast.makeText(this, "服务器地址不能为空", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }

            serverPreferences.addServer(newServer)
            loadServers()
            // If the server being edited is the one currently open, it reconnects with the new
            // settings, which also resets the folder path to the root.
            if (server != null && currentServer?.id == server.id) {
                connectToServer(newServer)
            }
            // Dismissed only here, after a successful save. The host check above returns without
            // closing the dialog.
            dialog.dismiss()
        }

        // 测试连接按钮
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener {
            val port = etPort.text.toString().toIntOrNull() ?: 445
            // A throwaway server with the fixed id "test". It is never written to preferences.
            val testServer = SmbServer(
                id = "test",
                name = etName.text.toString().trim(),
                host = etHost.text.toString().trim(),
                port = port,
                username = etUsername.text.toString().trim(),
                password = etPassword.text.toString().trim()
            )

            if (testServer.host.isEmpty()) {
                Toast.makeText(this, "请先输入服务器地址", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }

            testServerConnectionWithDialog(testServer, dialog)
        }
    }

    /**
     * Reports the outcome only through toasts. A success Result holding false and a failure Result
     * both read as a failed connection, but only the failure path adds an error message.
     */
    private fun testServerConnectionWithDialog(server: SmbServer, dialog: AlertDialog) {
        Toast.makeText(this, "正在测试连接...", Toast.LENGTH_SHORT).show()

        lifecycleScope.launch {
            val result = smbClient.testConnection(server)
            result.onSuccess { success ->
                if (success) {
                    Toast.makeText(this@NetworkPlayActivity, "连接成功", Toast.LENGTH_SHORT).show()
                } else {
                    Toast.makeText(this@NetworkPlayActivity, "连接失败", Toast.LENGTH_SHORT).show()
                }
            }.onFailure { e ->
                Toast.makeText(this@NetworkPlayActivity, "连接失败: ${getErrorMessage(e)}", Toast.LENGTH_LONG).show()
            }
        }
    }

    /**
     * Same test as the dialog variant, but it shows the activity's progress bar while the request
     * runs.
     */
    private fun testServerConnection(server: SmbServer) {
        binding.progressBar.visibility = View.VISIBLE
        lifecycleScope.launch {
            val result = smbClient.testConnection(server)
            binding.progressBar.visibility = View.GONE

            result.onSuccess { success ->
                if (success) {
                    Toast.makeText(this@NetworkPlayActivity, "连接成功", Toast.LENGTH_SHORT).show()
                } else {
                    Toast.makeText(this@NetworkPlayActivity, "连接失败", Toast.LENGTH_SHORT).show()
                }
            }.onFailure { e ->
                Toast.makeText(this@NetworkPlayActivity, "连接失败: ${getErrorMessage(e)}", Toast.LENGTH_LONG).show()
            }
        }
    }

    /**
     * After the user confirms, the server is removed by id and the list is reloaded. If that
     * server is the one open, the screen also leaves the file pane.
     */
    private fun showDeleteConfirm(server: SmbServer) {
        AlertDialog.Builder(this)
            .setTitle("删除服务器")
            .setMessage("确定要删除服务器 \"${server.displayName}\" 吗？")
            .setPositiveButton("删除") { _, _ ->
                serverPreferences.removeServer(server.id)
                loadServers()
                if (currentServer?.id == server.id) {
                    showServerList()
                }
            }
            .setNegativeButton("取消", null)
            .show()
    }

    /**
     * The home item follows the pane on screen: in the file pane it goes up one folder (back to
     * the server list at the top), otherwise it closes the activity.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                if (binding.layoutFiles.visibility == View.VISIBLE) {
                    navigateBack()
                } else {
                    finish()
                }
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    /**
     * Back follows the same rule as the home item, so the system back key walks up folders before
     * leaving the screen.
     */
    override fun onBackPressed() {
        if (binding.layoutFiles.visibility == View.VISIBLE) {
            navigateBack()
        } else {
            super.onBackPressed()
        }
    }

    /**
     * 搜索局域网中的SMB设备
     * 使用多种方式：NetBIOS广播 + 并行快速扫描
     */
    private fun searchLanDevices() {
        // Cancels any earlier search so that only one runs at a time and its results replace the
        // previous ones.
        searchJob?.cancel()
        foundDevices.clear()

        Toast.makeText(this, "正在搜索局域网设备...", Toast.LENGTH_SHORT).show()
        binding.progressBar.visibility = View.VISIBLE

        // Kept in searchJob because coroutineCheck reads its cancelled state to stop the subnet
        // sweep between batches.
        searchJob = lifecycleScope.launch {
            try {
                val allDevices = mutableListOf<SmbServer>()

                // 并发执行多种搜索方式，总超时30秒
                val deferredResults = listOf(
                    async { discoverByNetbios() },
                    async { discoverByParallelScan() }
                )
                // Both discoveries run concurrently. If they do not both finish within 30 seconds,
                // results is null and the loop below adds nothing, so the run ends with the
                // no-devices toast.
                val results = withTimeoutOrNull(30000) {
                    deferredResults.awaitAll()
                }

                // 合并所有结果并去重
                results?.forEach { deviceList ->
                    deviceList.forEach { device ->
                        if (allDevices.none { it.host == device.host }) {
                            // Duplicates are dropped by host, and the first one seen is kept.
                            // Because the NetBIOS list comes first, its entry wins for a host that
                            // both methods found.
                            allDevices.add(device)
                        }
                    }
                }

                binding.progressBar.visibility = View.GONE

                if (allDevices.isEmpty()) {
                    Toast.makeText(this@NetworkPlayActivity, "未找到局域网SMB设备", Toast.LENGTH_LONG).show()
                } else {
                    Log.d(TAG, "发现 ${allDevices.size} 个SMB设备")
                    showFoundDevicesDialog(allDevices)
                }

            } catch (e: CancellationException) {
                // Cancellation is only logged here; no toast is shown for it.
                Log.d(TAG, "搜索已取消")
            } catch (e: Exception) {
                Log.e(TAG, "搜索失败", e)
                // Any other failure hides the progress bar and shows the mapped error text.
                binding.progressBar.visibility = View.GONE
                Toast.makeText(this@NetworkPlayActivity, "搜索失败: ${getErrorMessage(e)}", Toast.LENGTH_LONG).show()
            }
        }
    }

    /**
     * 通过NetBIOS名称解析发现SMB设备
     * 使用UDP广播发送NetBIOS Name Query
     */
    internal suspend fun discoverByNetbios(): List<SmbServer> = withContext(Dispatchers.IO) {
        // Sends one NetBIOS name query to the broadcast address of each IPv4 address on every up,
        // non-loopback interface. Each replying host is kept only if TCP port 445 accepts a
        // connection within 200 ms. Errors are logged per address and for the whole scan, and
        // whatever was found so far is returned.
        val devices = mutableListOf<SmbServer>()
        // Shared across all interfaces and addresses, so a host that replies on several of them is
        // probed only once.
        val foundHosts = mutableSetOf<String>()

        try {
            // 获取所有网络接口
            val interfaces = Collections.list(NetworkInterface.getNetworkInterfaces())
            
            for (networkInterface in interfaces) {
                // Down and loopback interfaces are skipped because they cannot reach other hosts.
                if (!networkInterface.isUp || networkInterface.isLoopback) continue
                
                val interfaceAddrs = networkInterface.interfaceAddresses
                for (interfaceAddr in interfaceAddrs) {
                    // Addresses with no broadcast address, such as IPv6 ones, are skipped.
                    val broadcast = interfaceAddr.broadcast ?: continue
                    val localAddr = interfaceAddr.address ?: continue
                    
                    try {
                        // 创建UDP socket发送广播
                        val socket = DatagramSocket()
                        socket.broadcast = true
                        // This limits each blocking receive. The 3-second window below limits the
                        // whole wait.
                        socket.soTimeout = 2000  // 每次接收超时2秒
                        
                        // 构造NetBIOS Name Query包
                        val queryData = createNetbiosQueryPacket()
                        val packet = DatagramPacket(
                            queryData,
                            queryData.size,
                            broadcast,
                            137  // NetBIOS端口
                        )
                        
                        // 发送广播
                        socket.send(packet)
                        
                        // 接收响应（3秒超时）
                        val startTime = System.currentTimeMillis()
                        // Collects replies for up to 3 seconds, but one 2-second stretch with no
                        // reply ends it early. For example, replies at 0.4 s and 0.9 s followed by
                        // silence end the loop at about 2.9 s, when the next receive times out.
                        while (System.currentTimeMillis() - startTime < 3000) {
                            try {
                                // A fresh buffer is used for each reply. Only the sender's address
                                // is read; the payload is never parsed.
                                val responseBuf = ByteArray(1024)
                                val responsePacket = DatagramPacket(responseBuf, responseBuf.size)
                                socket.receive(responsePacket)
                                
                                val sourceAddr = responsePacket.address.hostAddress
                                // Replies already seen, and replies from this device's own address
                                // on that interface, are ignored.
                                if (sourceAddr != null && !foundHosts.contains(sourceAddr) && 
                                    sourceAddr != localAddr.hostAddress) {
                                    
                                    // Recorded before the port check, so a responder whose port
                                    // 445 is closed is not probed again from another interface.
                                    foundHosts.add(sourceAddr)
                                    
                                    // 验证是否为SMB设备（检查445端口）
                                    if (isSmbPortOpen(sourceAddr, 200)) {
                                        // The name shown is "hostname (ip)" when reverse lookup
                                        // yields a name, otherwise a generic label with the IP.
                                        val hostName = resolveHostName(sourceAddr)
                                        devices.add(SmbServer(
                                            name = if (hostName != null && hostName != sourceAddr) {
                                                "$hostName ($sourceAddr)"
                                            } else {
                                                "SMB设备 ($sourceAddr)"
                                            },
                                            host = sourceAddr,
                                            port = 445
                                        ))
                                        Log.d(TAG, "NetBIOS发现设备: $sourceAddr")
                                    }
                                }
                            } catch (e: SocketTimeoutException) {
                                // 接收超时，结束等待
                                break
                            }
                        }
                        
                        // Closed after the receive loop ends, before moving on to the next
                        // address.
                        socket.close()
                    } catch (e: Exception) {
                        // A failure on one broadcast address is logged and the loop goes on to the
                        // rest.
                        Log.w(TAG, "NetBIOS广播失败: ${broadcast}", e)
                    }
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "NetBIOS发现失败", e)
        }

        // Only hosts that passed the port check are returned.
        devices
    }

    /**
     * 创建NetBIOS Name Query包
     */
    private fun createNetbiosQueryPacket(): ByteArray {
        // NetBIOS Name Service Query
        // 简化的查询包，使用通配符查询所有名称
        val transactionId = (Math.random() * 65535).toInt()
        
        // Returns a fixed query layout in which only the first two bytes vary. The random id runs
        // from 0 to 65534 and is written high byte first; for example, 0x1234 becomes 0x12, 0x34.
        // Replies are never matched against this id.
        return byteArrayOf(
            // Transaction ID (2 bytes)
            (transactionId shr 8).toByte(), transactionId.toByte(),
            // Flags (2 bytes): Standard query, recursion desired, broadcast
            0x01.toByte(), 0x10.toByte(),
            // Questions: 1
            0x00.toByte(), 0x01.toByte(),
            // Answer RRs: 0
            0x00.toByte(), 0x00.toByte(),
            // Authority RRs: 0
            0x00.toByte(), 0x00.toByte(),
            // Additional RRs: 0
            0x00.toByte(), 0x00.toByte(),
            // Query name length (1 byte) + encoded name
            0x20.toByte(),
            // Wildcard name "*" encoded in NetBIOS format
            0x43.toByte(), 0x4B.toByte(), 0x41.toByte(), 0x41.toByte(),
            0x41.toByte(), 0x41.toByte(), 0x41.toByte(), 0x41.toByte(),
            0x41.toByte(), 0x41.toByte(), 0x41.toByte(), 0x41.toByte(),
            0x41.toByte(), 0x41.toByte(), 0x41.toByte(), 0x41.toByte(),
            0x41.toByte(), 0x41.toByte(), 0x41.toByte(), 0x41.toByte(),
            0x41.toByte(), 0x41.toByte(), 0x41.toByte(), 0x41.toByte(),
            0x41.toByte(), 0x41.toByte(), 0x41.toByte(), 0x41.toByte(),
            0x41.toByte(), 0x41.toByte(), 0x41.toByte(), 0x41.toByte(),
            // Scope (null)
            0x00.toByte(),
            // Query type: NB (0x0020)
            0x00.toByte(), 0x20.toByte(),
            // Query class: IN (0x0001)
            0x00.toByte(), 0x01.toByte()
        )
    }

    /**
     * 并行快速扫描局域网
     */
    internal suspend fun discoverByParallelScan(): List<SmbServer> = withContext(Dispatchers.IO) {
        // Sweeps the /24 range around each local IPv4 address, collecting hits in one thread-safe
        // queue shared by all segment scans.
        val devices = ConcurrentLinkedQueue<SmbServer>()
        
        // 获取本机IP
        val localIps = getLocalIpAddresses()
        // With no usable local address there is nothing to sweep, so an empty list is returned at
        // once.
        if (localIps.isEmpty()) {
            Log.w(TAG, "无法获取本机IP地址")
            return@withContext emptyList()
        }
        
        // 对每个网络扫描
        val scanJobs = localIps.map { localIp ->
            async {
                // One segment scan per local address; they all run concurrently and add to the
                // same queue.
                scanNetworkSegment(localIp, devices)
            }
        }
        
        // 等待所有扫描完成或超时（最多25秒）
        try {
            // The 25-second limit sits inside the caller's 30-second one. A timeout or a scan
            // exception is logged or ignored, and whatever devices reached the queue are returned.
            withTimeoutOrNull(25000) {
                scanJobs.awaitAll()
            }
        } catch (e: Exception) {
            Log.w(TAG, "扫描任务异常", e)
        }
        
        devices.toList()
    }

    /**
     * 扫描单个网段（并行快速扫描）
     */
    internal suspend fun scanNetworkSegment(localIp: String, devices: ConcurrentLinkedQueue<SmbServer>) {
        val network = localIp.substringBeforeLast(".")
        val ownLastOctet = localIp.substringAfterLast(".").toIntOrNull() ?: 1
        
        // 从本机地址附近的IP开始扫描
        val allHosts = (1..254).sortedBy { abs(it - ownLastOctet) }
        
        // 分批并行扫描（每批20个）
        allHosts.chunked(20).forEach { batch ->
            coroutineCheck { return }  // 检查是否取消
            
            // Each batch of 20 hosts is probed concurrently on the IO dispatcher, so the 254 hosts
            // take 13 batches. Each probe costs at most the 200 ms port timeout unless the port is
            // open.
            val batchJobs = batch.map { hostNum ->
                CoroutineScope(Dispatchers.IO).async {
                    // The local address itself is skipped, since it would only find this device.
                    val ip = "$network.$hostNum"
                    
                    // 跳过本机地址
                    if (ip == localIp) return@async
                    
                    // 快速检测 - 只检查端口是否开放
                    if (isSmbPortOpen(ip, 200)) {
                        // 验证是否真的是SMB服务器（快速验证）
                        val isSmb = quickSmbVerify(ip)
                        // Only hosts that pass both the port check and quickSmbVerify are
                        // reported.
                        if (isSmb) {
                            val hostName = resolveHostName(ip)
                            devices.add(SmbServer(
                                name = if (hostName != null && hostName != ip) {
                                    "$hostName ($ip)"
                                } else {
                                    "SMB设备 ($ip)"
                                },
                                host = ip,
                                port = 445
                            ))
                            Log.d(TAG, "发现SMB设备: $ip")
                        }
                    }
                }
            }
            // A batch must finish before the next one starts, and a 50 ms pause separates batches.
            // This caps the number of open probe sockets at 20 per segment.
            batchJobs.awaitAll()
            
            // 批次间延迟
            delay(50)
        }
    }

    /**
     * 检查协程是否被取消
     */
    private inline fun coroutineCheck(onInactive: () -> Unit) {
        // Being inline lets the caller's `{ return }` leave scanNetworkSegment itself. It tests
        // searchJob rather than the current coroutine, so the sweep stops at the next batch
        // boundary once the search is cancelled.
        if (searchJob?.isCancelled == true) {
            onInactive()
        }
    }

    /**
     * 快速检测SMB端口是否开放
     */
    internal fun isSmbPortOpen(ip: String, timeoutMs: Int): Boolean {
        // Tries a TCP connect to port 445 within timeoutMs. Any exception, such as refusal,
        // timeout or no route, counts as closed. The socket is closed by use in every case.
        return try {
            Socket().use { socket ->
                socket.connect(InetSocketAddress(ip, 445), timeoutMs)
                true
            }
        } catch (e: Exception) {
            false
        }
    }

    /**
     * 快速验证SMB协议（发送一个简单的SMB Negotiate请求）
     */
    internal fun quickSmbVerify(ip: String): Boolean {
        // Connects to port 445 within 500 ms, writes a fixed request and waits up to 1 second for
        // a reply. It returns true only when at least one byte comes back and the first byte is
        // zero.
        return try {
            Socket().use { socket ->
                socket.connect(InetSocketAddress(ip, 445), 500)
                socket.soTimeout = 1000
                
                val input = socket.getInputStream()
                val output = socket.getOutputStream()
                
                // 发送SMB Negotiate请求
                val negotiatePacket = byteArrayOf(
                    // NetBIOS Session Service
                    0x00, 0x00, 0x00, 0x85.toByte(),  // Length
                    // SMB Header
                    0xFF.toByte(), 0x53, 0x4D, 0x42,  // Protocol ID
                    0x72,                             // Command: Negotiate
                    0x00, 0x00, 0x00, 0x00,           // Status
                    0x18,                             // Flags
                    0x01, 0x28,                       // Flags2
                    0x00, 0x00,                       // PID High
                    0x00, 0x00, 0x00, 0x00,           // Security Features
                    0x00, 0x00, 0x00, 0x00,           // Security Features
                    0x00, 0x00,                       // Reserved
                    0x00, 0x00,                       // Tree ID
                    0x00, 0x00,                       // PID Low
                    0x00, 0x00,                       // User ID
                    0x00, 0x00,                       // Multiplex ID
                    0x00,                             // Word Count
                    0x26, 0x00,                       // Byte Count
                    // Dialects
                    0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
                    0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
                    0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
                    0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00
                )
                
                output.write(negotiatePacket)
                output.flush()
                
                // 读取响应
                val response = ByteArray(4)
                // Reads at most 4 bytes. A closed stream returns -1, which fails the bytesRead > 0
                // test.
                val bytesRead = input.read(response)
                
                // 检查是否收到响应（SMB有响应数据）
                bytesRead > 0 && response[0] == 0x00.toByte()
            }
        } catch (e: Exception) {
            // 如果快速验证失败，仍然认为是SMB
            true
        }
    }

    /**
     * 解析主机名
     */
    internal fun resolveHostName(ip: String): String? {
        // Reverse-resolves the address. When no name is found, hostName comes back as the IP text
        // itself, which is mapped to null so callers fall back to a generic label.
        return try {
            val addr = InetAddress.getByName(ip)
            val hostName = addr.hostName
            if (hostName != ip) hostName else null
        } catch (e: Exception) {
            null
        }
    }

    /**
     * 获取本机所有IPv4地址
     */
    private fun getLocalIpAddresses(): List<String> {
        // Collects IPv4 addresses from every up, non-loopback interface. Only if none are found
        // does it fall back to the Wi-Fi connection's address.
        val addresses = mutableListOf<String>()

        try {
            val interfaces = Collections.list(NetworkInterface.getNetworkInterfaces())
            for (networkInterface in interfaces) {
                if (!networkInterface.isUp || networkInterface.isLoopback) continue

                val inetAddresses = networkInterface.inetAddresses
                for (inetAddr in inetAddresses) {
                    // IPv6 addresses are skipped because the sweep only builds dotted four-part
                    // addresses.
                    if (!inetAddr.isLoopbackAddress && inetAddr is Inet4Address) {
                        val hostAddress = inetAddr.hostAddress
                        if (hostAddress != null && !hostAddress.startsWith("127.")) {
                            addresses.add(hostAddress)
                        }
                    }
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "获取IP地址失败", e)
        }

        // 如果上述方法失败，尝试使用WifiManager
        if (addresses.isEmpty()) {
            try {
                // Fallback for when interface enumeration yields nothing or throws.
                val wifiManager = applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
                val wifiInfo = wifiManager.connectionInfo
                val ip = wifiInfo.ipAddress
                val ipString = String.format(
                    "%d.%d.%d.%d",
                    ip and 0xff,
                    (ip shr 8) and 0xff,
                    (ip shr 16) and 0xff,
                    (ip shr 24) and 0xff
                )
                if (ipString != "0.0.0.0") {
                    addresses.add(ipString)
                }
            } catch (e: Exception) {
                Log.e(TAG, "获取WiFi IP失败", e)
            }
        }
        
        // The result may hold several addresses, one per interface, and each gets its own segment
        // scan.
        return addresses
    }

    /**
     * 取消搜索
     */
    private fun cancelSearch() {
        // Cancels the running search and clears the reference, then hides the progress bar and
        // tells the user.
        searchJob?.cancel()
        searchJob = null
        binding.progressBar.visibility = View.GONE
        Toast.makeText(this, "搜索已取消", Toast.LENGTH_SHORT).show()
    }

    /**
     * 显示发现的设备列表
     */
    private fun showFoundDevicesDialog(devices: List<SmbServer>) {
        // Lists the found devices by display name. Picking one saves it as a server right away and
        // refreshes the list; it does not connect.
        val deviceNames = devices.map { it.displayName }.toTypedArray()
        
        AlertDialog.Builder(this)
            .setTitle("发现 ${devices.size} 个设备")
            .setItems(deviceNames) { _, which ->
                val selectedDevice = devices[which]
                // 添加到服务器列表
                serverPreferences.addServer(selectedDevice)
                loadServers()
                Toast.makeText(this, "已添加: ${selectedDevice.displayName}", Toast.LENGTH_SHORT).show()
            }
            .setNegativeButton("取消", null)
            .show()
    }

    /**
     * 显示帮助对话框
     */
    private fun showHelpDialog() {
        // Shows static help text only. Nothing on this screen changes.
        AlertDialog.Builder(this)
            .setTitle("使用帮助")
            .setMessage("""
                📱 共享播放使用帮助
                
                1️⃣ 添加SMB服务器
                • 点击右下角"+"按钮
                • 输入服务器地址（如：192.168.1.100）
                • 如有需要，输入用户名和密码
                • 点击保存
                
                2️⃣ 搜索局域网设备
                • 点击"🔍 搜索局域网设备"按钮
                • 应用会自动扫描网络中的SMB设备
                • 选择发现的设备快速添加
                
                3️⃣ 连接服务器
                • 点击服务器卡片即可连接
                • 浏览共享文件夹
                • 点击视频文件即可播放
                
                💻 Windows共享设置教程：
                
                1. 打开"控制面板" → "程序" → "启用或关闭Windows功能"
                2. 勾选"SMB 1.0/CIFS 文件共享支持"
                3. 右键要共享的文件夹 → "属性" → "共享"
                4. 点击"高级共享" → 勾选"共享此文件夹"
                5. 点击"权限" → 添加"Everyone"用户并赋予读取权限
                6. 在"网络和共享中心"中，确保启用网络发现
                
                🖥️ NAS设备：
                • 确保SMB/CIFS服务已启用
                • 创建共享文件夹并设置访问权限
                • 记录NAS的IP地址用于连接
                
                ⚠️ 注意事项：
                • 确保手机和服务器在同一局域网
                • 部分设备可能需要输入用户名密码
                • 支持的格式：MP4、MKV、AVI等常见视频格式
            """.trimIndent())
            .setPositiveButton("知道了", null)
            .show()
    }

    /**
     * 获取友好的错误信息
     */
    private fun getErrorMessage(error: Throwable): String {
        // Maps an error message to a friendlier Chinese hint by case-insensitive substring match.
        // A null message is reported as unknown.
        val message = error.message ?: "未知错误"
        
        // The first matching case wins. For example, "Access is denied for share" hits the first
        // branch even though later keywords might also appear, so new cases must be placed with
        // their order in mind.
        return when {
            message.contains("Access is denied", ignoreCase = true) -> 
                "访问被拒绝，请检查用户名和密码是否正确"
            message.contains("Connection refused", ignoreCase = true) -> 
                "连接被拒绝，请检查服务器地址和端口"
            message.contains("Connection timed out", ignoreCase = true) -> 
                "连接超时，请检查网络连接"
            message.contains("No route to host", ignoreCase = true) -> 
                "无法连接到服务器，请检查网络"
            message.contains("Network is unreachable", ignoreCase = true) -> 
                "网络不可达，请检查网络连接"
            message.contains("Authentication failed", ignoreCase = true) -> 
                "认证失败，请检查用户名和密码"
            message.contains("Logon failure", ignoreCase = true) -> 
                "登录失败，请检查用户名和密码"
            message.contains("Unknown host", ignoreCase = true) -> 
                "无法解析服务器地址，请检查地址是否正确"
            message.contains("Permission denied", ignoreCase = true) -> 
                "权限不足，请检查访问权限"
            message.contains("File not found", ignoreCase = true) -> 
                "文件不存在"
            message.contains("Path not found", ignoreCase = true) -> 
                "路径不存在"
            message.contains("The network path was not found", ignoreCase = true) -> 
                "网络路径不存在，请检查共享名称"
            message.contains("Unable to access", ignoreCase = true) -> 
                "无法访问，请检查权限设置"
            message.contains("SocketTimeoutException", ignoreCase = true) -> 
                "连接超时，请检查网络"
            message.contains("ConnectException", ignoreCase = true) -> 
                "连接失败，请检查服务器地址"
            // Needs both "SMB" and "error" somewhere in the message; a message with only one of
            // them falls through to the raw text.
            message.contains("SMB", ignoreCase = true) && message.contains("error", ignoreCase = true) -> 
                "SMB连接错误，请检查服务器配置"
            else -> message  // 返回原始错误信息
        }
    }

    /**
     * Releases the shared client once the activity is gone. lifecycleScope cancels the pending
     * coroutines on destroy.
     */
    override fun onDestroy() {
        super.onDestroy()
        smbClient.close()
    }

    /**
     * 服务器列表适配器
     */
    inner class ServerAdapter(
        private val onConnect: (SmbServer) -> Unit,
        private val onEdit: (SmbServer) -> Unit,
        private val onDelete: (SmbServer) -> Unit
    ) : RecyclerView.Adapter<ServerAdapter.ViewHolder>() {

        /**
         * Holds the list given to submitList as it is.
         */
        private var servers = listOf<SmbServer>()

        /**
         * Every submit redraws all rows.
         */
        fun submitList(list: List<SmbServer>) {
            servers = list
            notifyDataSetChanged()
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_smb_server, parent, false)
            return ViewHolder(view)
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            holder.bind(servers[position])
        }

        override fun getItemCount() = servers.size

        inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            private val tvName: TextView = itemView.findViewById(R.id.tv_server_name)
            private val tvHost: TextView = itemView.findViewById(R.id.tv_server_host)
            private val btnConnect: View = itemView.findViewById(R.id.btn_connect)
            private val btnEdit: View = itemView.findViewById(R.id.btn_edit)
            private val btnDelete: View = itemView.findViewById(R.id.btn_delete)

            /**
             * Tapping the row and tapping the connect button both call onConnect; edit and delete
             * have their own buttons.
             */
            fun bind(server: SmbServer) {
                tvName.text = server.displayName
                // Shows the target as host:port, for example "nas:445".
                tvHost.text = "${server.host}:${server.port}"
                btnConnect.setOnClickListener { onConnect(server) }
                btnEdit.setOnClickListener { onEdit(server) }
                btnDelete.setOnClickListener { onDelete(server) }
                itemView.setOnClickListener { onConnect(server) }
            }
        }
    }

    /**
     * 文件列表适配器（支持缩略图显示）
     */
    inner class FileAdapter(
        private val onItemClick: (SmbFileItem) -> Unit
    ) : RecyclerView.Adapter<FileAdapter.ViewHolder>() {

        /**
         * Holds the list given to submitList as it is.
         */
        private var files = listOf<SmbFileItem>()
        
        /**
         * Obtained through getInstance, so every FileAdapter uses the same cache manager.
         */
        internal val thumbnailCache = ThumbnailCacheManager.getInstance()

        /**
         * Every submit rebinds all rows, and each bind may start a thumbnail load.
         */
        fun submitList(list: List<SmbFileItem>) {
            files = list
            notifyDataSetChanged()
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_smb_file, parent, false)
            return ViewHolder(view)
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            holder.bind(files[position])
        }

        /**
         * Stops a thumbnail load for a row that has scrolled away, so it does not keep running for
         * a recycled holder.
         */
        override fun onViewRecycled(holder: ViewHolder) {
            super.onViewRecycled(holder)
            // 取消未完成的缩略图加载任务
            holder.cancelLoad()
        }

        override fun getItemCount() = files.size

        inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            internal val ivIcon: ImageView = itemView.findViewById(R.id.iv_file_icon)
            private val tvName: TextView = itemView.findViewById(R.id.tv_file_name)
            private val tvInfo: TextView = itemView.findViewById(R.id.tv_file_info)
            
            // 记录当前显示的项，用于判断加载结果是否仍然有效
            internal var currentItem: SmbFileItem? = null
            /**
             * The coroutine fetching this row's thumbnail. It is replaced on every bind and
             * cancelled by cancelLoad.
             */
            private var currentLoadJob: Job? = null

            /**
             * currentItem is set first so any load still finishing for an earlier item sees the
             * mismatch and leaves the icon alone. The old job is cancelled and the image cleared
             * before the new icon is set.
             */
            fun bind(item: SmbFileItem) {
                currentItem = item
                tvName.text = item.name
                
                // 取消之前的加载任务
                cancelLoad()
                
                // 清除旧图片
                ivIcon.setImageDrawable(null)

                // Folders and other files get a tinted static icon. Images and videos get an
                // untinted placeholder and then a thumbnail attempt.
                if (item.isDirectory) {
                    ivIcon.setImageResource(R.drawable.ic_folder_large)
                    ivIcon.setColorFilter(itemView.context.getColor(R.color.primary))
                    tvInfo.text = "文件夹"
                } else if (item.isImageFile) {
                    // 图片文件 - 显示文件信息
                    tvInfo.text = item.formattedSize
                    // 设置默认图片图标
                    ivIcon.setImageResource(R.drawable.ic_image_large)
                    ivIcon.setColorFilter(null)
                    // 加载缩略图（使用缓存）
                    Log.d(TAG, "bind: 检测到图片文件，开始加载缩略图: ${item.name}")
                    loadImageThumbnail(item)
                } else if (item.isVideoFile) {
                    // 视频文件 - 显示文件信息
                    tvInfo.text = item.formattedSize
                    // 设置默认视频图标
                    ivIcon.setImageResource(R.drawable.ic_video_large)
                    ivIcon.setColorFilter(null)
                    // 加载缩略图（使用缓存）
                    Log.d(TAG, "bind: 检测到视频文件，开始加载缩略图: ${item.name}")
                    loadVideoThumbnail(item)
                } else {
                    ivIcon.setImageResource(R.drawable.ic_file)
                    ivIcon.setColorFilter(itemView.context.getColor(R.color.primary))
                    tvInfo.text = item.formattedSize
                }

                // Installed last, so the click always belongs to the item bound most recently.
                itemView.setOnClickListener { onItemClick(item) }
            }
            
            /**
             * 取消当前加载任务
             */
            fun cancelLoad() {
                // Safe to call when no load is running. Clearing the field stops a later bind from
                // cancelling a finished job twice.
                currentLoadJob?.cancel()
                currentLoadJob = null
            }
            
            /**
             * 加载SMB图片缩略图
             * 使用缓存管理器
             */
            private fun loadImageThumbnail(item: SmbFileItem) {
                // Serves a cached thumbnail synchronously when one exists. Otherwise it launches a
                // load and applies the result only if this holder still shows the same item. A
                // null result or an error puts back the placeholder.
                val server = currentServer ?: return
                
                // 先检查缓存
                val cachedThumbnail = thumbnailCache.getThumbnailFromCache(server, item.path)
                // On a cache hit no coroutine is started, so currentLoadJob stays null.
                if (cachedThumbnail != null) {
                    Log.d(TAG, "使用缓存的图片缩略图: ${item.name}")
                    ivIcon.clearColorFilter()
                    ivIcon.setImageBitmap(cachedThumbnail)
                    return
                }
                
                // 缓存未命中，异步加载图片缩略图
                val activity = this@NetworkPlayActivity
                // Runs in the activity's lifecycleScope, so destroying the activity also cancels
                // it.
                currentLoadJob = lifecycleScope.launch {
                    try {
                        Log.d(TAG, "开始加载图片缩略图: ${item.name}, path=${item.path}")
                        val thumbnail = thumbnailCache.loadImageThumbnail(server, item, activity.smbClient)
                        
                        // The currentItem check drops results for an item this holder no longer
                        // shows after being rebound.
                        if (thumbnail != null && currentItem == item) {
                            Log.d(TAG, "图片缩略图加载成功: ${item.name}")
                            ivIcon.clearColorFilter()
                            ivIcon.setImageBitmap(thumbnail)
                        } else if (currentItem == item) {
                            Log.w(TAG, "图片缩略图加载失败（返回null）: ${item.name}")
                            ivIcon.setImageResource(R.drawable.ic_image_large)
                        }
                    } catch (e: CancellationException) {
                        // Cancellation is rethrown so that a load stopped by cancelLoad is not
                        // reported as a failure.
                        throw e
                    } catch (e: Exception) {
                        Log.e(TAG, "图片缩略图加载异常: ${item.name}", e)
                        if (currentItem == item) {
                            ivIcon.setImageResource(R.drawable.ic_image_large)
                        }
                    }
                }
            }
            
            /**
             * 加载SMB视频缩略图
             * 使用缓存管理器
             */
            private fun loadVideoThumbnail(item: SmbFileItem) {
                // Works the same way as loadImageThumbnail but asks the cache manager for a video
                // thumbnail, and falls back to the video placeholder on a null result or an error.
                val server = currentServer ?: return
                
                // 先检查缓存
                val cachedThumbnail = thumbnailCache.getThumbnailFromCache(server, item.path)
                if (cachedThumbnail != null) {
                    Log.d(TAG, "使用缓存的视频缩略图: ${item.name}")
                    ivIcon.clearColorFilter()
                    ivIcon.setImageBitmap(cachedThumbnail)
                    return
                }
                
                // 缓存未命中，异步加载
                val activity = this@NetworkPlayActivity
                currentLoadJob = lifecycleScope.launch {
                    try {
                        Log.d(TAG, "开始加载视频缩略图: ${item.name}, path=${item.path}")
                        val thumbnail = thumbnailCache.loadVideoThumbnail(server, item, activity.smbClient)
                        
                        // A thumbnail that finishes after the holder was rebound is discarded
                        // here, not drawn on the wrong row.
                        if (thumbnail != null && currentItem == item) {
                            Log.d(TAG, "视频缩略图加载成功: ${item.name}")
                            ivIcon.clearColorFilter()
                            ivIcon.setImageBitmap(thumbnail)
                        } else if (currentItem == item) {
                            Log.w(TAG, "视频缩略图加载失败（返回null）: ${item.name}")
                            ivIcon.setImageResource(R.drawable.ic_video_large)
                        }
                    } catch (e: CancellationException) {
                        // Rethrown for the same reason as in the image loader: a cancelled load
                        // should end silently.
                        throw e
                    } catch (e: Exception) {
                        Log.e(TAG, "视频缩略图加载异常: ${item.name}", e)
                        if (currentItem == item) {
                            ivIcon.setImageResource(R.drawable.ic_video_large)
                        }
                    }
                }
            }
        }
        
    }
}
