/*
 * Drives the TV screen for browsing SMB shares with a remote: it lists saved servers, lets the
 * user add, edit, test or delete them, probes the local /24 subnet for hosts with port 445 open,
 * and walks the folders of a chosen server. Two panels share one layout: the server list, and the
 * file grid that is shown whenever a listing succeeds. Navigation state is currentServer,
 * currentPath and pathStack, which every listing call updates before its coroutine runs. Each
 * network call runs in lifecycleScope, so results land on the main thread and stop when the
 * activity is destroyed. Videos go to TvPlayerActivity and images to ImageViewerActivity.
 */
package com.evdanex.video.ui.tv

import android.content.Intent
import android.net.wifi.WifiManager
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.evdanex.video.R
import com.evdanex.video.data.model.SmbFileItem
import com.evdanex.video.data.model.SmbServer
import com.evdanex.video.data.preferences.SmbServerPreferences
import com.evdanex.video.databinding.ActivityTvNetworkPlayBinding
import com.evdanex.video.databinding.DialogTvSmbServerBinding
import com.evdanex.video.ui.ImageViewerActivity
import com.evdanex.video.utils.SmbClient
import com.evdanex.video.utils.ThumbnailCacheManager
import java.net.InetSocketAddress
import java.net.Socket
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * TV 版局域网共享播放（遥控器操作）：保存的 SMB 服务器列表、添加/编辑/测试服务器、
 * 搜索本网段设备、浏览共享文件夹，视频交给 TvPlayerActivity 播放，图片交给 ImageViewerActivity。
 */
class TvNetworkPlayActivity : AppCompatActivity() {

    companion object {
        private const val TAG = "TvNetworkPlay"
        /**
         * Addresses probed concurrently per round: the 254 hosts split into 8 rounds, seven of 32
         * and a last one of 30 (225..254).
         */
        private const val SCAN_BATCH = 32
        /**
         * Connect timeout per probe, so one round with no answering hosts waits about 300 ms and a
         * full silent scan about 2.4 s.
         */
        private const val PORT_TIMEOUT_MS = 300
    }

    private lateinit var binding: ActivityTvNetworkPlayBinding
    private lateinit var serverPreferences: SmbServerPreferences
    internal lateinit var smbClient: SmbClient
    private lateinit var serverAdapter: ServerAdapter
    private lateinit var fileAdapter: FileAdapter

    /**
     * Non-null only while a server's files are being browsed; showServerList sets it back to null.
     */
    private var currentServer: SmbServer? = null
    /**
     * Path of the folder on screen; an empty string means the server root, which is listed with
     * listRoot instead of listFiles.
     */
    private var currentPath = ""
    /**
     * Paths of the parent folders, deepest last; navigateBack pops from the end and returns to the
     * server list once it is empty.
     */
    private val pathStack = mutableListOf<String>()
    /**
     * Sorted listing on screen, kept so viewImage can build the image sequence in the same order
     * as the grid.
     */
    private var currentFileList: List<SmbFileItem> = emptyList()
    /**
     * Lets a new search or onDestroy cancel a running subnet scan.
     */
    private var searchJob: Job? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityTvNetworkPlayBinding.inflate(layoutInflater)
        setContentView(binding.root)

        serverPreferences = SmbServerPreferences(this)
        smbClient = SmbClient(this)

        // A click connects; a long press or the remote's menu key opens the edit dialog.
        serverAdapter = ServerAdapter(
            onConnect = { connectToServer(it) },
            onEdit = { showServerDialog(it) }
        )
        binding.recyclerServers.layoutManager = LinearLayoutManager(this)
        binding.recyclerServers.adapter = serverAdapter

        // Directories are checked first, so a folder whose name looks like media still opens as a
        // folder.
        fileAdapter = FileAdapter { item ->
            when {
                item.isDirectory -> navigateToFolder(item)
                item.isVideoFile -> playVideo(item)
                item.isImageFile -> viewImage(item)
                else -> Toast.makeText(this, "不支持的文件类型", Toast.LENGTH_SHORT).show()
            }
        }
        binding.recyclerFiles.layoutManager = GridLayoutManager(this, 4)
        binding.recyclerFiles.adapter = fileAdapter

        binding.btnBack.setOnClickListener { finish() }
        binding.btnBackToParent.setOnClickListener { navigateBack() }
        binding.btnSwitchToServers.setOnClickListener { showServerList() }
        binding.btnAddServer.setOnClickListener { showServerDialog(null) }
        binding.btnSearchDevices.setOnClickListener { searchLanDevices() }
        binding.btnHelp.setOnClickListener { showHelpDialog() }

        // While the file panel is visible, back goes up one folder (or to the server list at the
        // root) instead of closing the screen.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                if (binding.layoutFiles.visibility == View.VISIBLE) navigateBack() else finish()
            }
        })

        loadServers()
        // Gives the remote a focused starting point even when the server list is empty.
        binding.btnAddServer.requestFocus()
    }

    private fun loadServers() {
        val servers = serverPreferences.getAllServers()
        serverAdapter.submitList(servers)
        binding.tvEmptyServers.visibility = if (servers.isEmpty()) View.VISIBLE else View.GONE
        binding.recyclerServers.visibility = if (servers.isEmpty()) View.GONE else View.VISIBLE
    }

    /**
     * Resets navigation before listing, so a fresh connection always starts at the server root
     * with no parents to go back to.
     */
    private fun connectToServer(server: SmbServer) {
        currentServer = server
        currentPath = ""
        pathStack.clear()
        binding.progressBar.visibility = View.VISIBLE
        lifecycleScope.launch {
            val result = smbClient.listRoot(server)
            // Hidden before the success or failure branch so the spinner clears either way.
            binding.progressBar.visibility = View.GONE
            result.onSuccess { showFileList(it, server.displayName) }
                .onFailure { Toast.makeText(this@TvNetworkPlayActivity, "连接失败: ${it.message}", Toast.LENGTH_LONG).show() }
        }
    }

    private fun navigateToFolder(item: SmbFileItem) {
        val server = currentServer ?: return
        // The current path is pushed before the request is made; if the request fails, the failure
        // branch pops it again.
        pathStack.add(currentPath)
        currentPath = item.path
        binding.progressBar.visibility = View.VISIBLE
        lifecycleScope.launch {
            val result = smbClient.listFiles(server, item.path)
            binding.progressBar.visibility = View.GONE
            result.onSuccess { showFileList(it, item.name) }
                .onFailure {
                    Toast.makeText(this@TvNetworkPlayActivity, "加载失败: ${it.message}", Toast.LENGTH_LONG).show()
                    // Pops the entry pushed above, so currentPath again matches the folder still
                    // on screen.
                    currentPath = pathStack.removeAt(pathStack.size - 1)
                }
        }
    }

    private fun navigateBack() {
        if (pathStack.isEmpty()) {
            showServerList()
            return
        }
        val server = currentServer ?: return
        // Pops before loading; an empty path means the parent is the root, which needs listRoot.
        currentPath = pathStack.removeAt(pathStack.size - 1)
        binding.progressBar.visibility = View.VISIBLE
        lifecycleScope.launch {
            val result = if (currentPath.isEmpty()) smbClient.listRoot(server) else smbClient.listFiles(server, currentPath)
            binding.progressBar.visibility = View.GONE
            result.onSuccess {
                // The title is the last path segment, e.g. "share/movies/" trims to "share/movies"
                // and shows "movies"; at the root it is the server name.
                showFileList(it, if (currentPath.isEmpty()) server.displayName else currentPath.trimEnd('/').substringAfterLast('/'))
            }.onFailure { Toast.makeText(this@TvNetworkPlayActivity, "加载失败: ${it.message}", Toast.LENGTH_LONG).show() }
        }
    }

    private fun showFileList(files: List<SmbFileItem>, title: String) {
        binding.layoutServers.visibility = View.GONE
        binding.layoutFiles.visibility = View.VISIBLE
        // Uses SmbFileItem's natural ordering; the sorted list is both displayed and stored for
        // viewImage.
        currentFileList = files.sorted()
        fileAdapter.submitList(currentFileList)
        binding.tvCurrentPath.text = title
        // Posted so it runs after the RecyclerView has laid out the new items; with an empty
        // listing there is no child 0 and nothing takes focus.
        binding.recyclerFiles.post { binding.recyclerFiles.getChildAt(0)?.requestFocus() }
    }

    /**
     * Clears the whole navigation state, so a later connect cannot reuse a stale path stack.
     */
    private fun showServerList() {
        binding.layoutFiles.visibility = View.GONE
        binding.layoutServers.visibility = View.VISIBLE
        currentServer = null
        currentPath = ""
        pathStack.clear()
        loadServers()
    }

    /**
     * Only the item's path and name are passed, together with the network-play flag; no server or
     * credentials go with them.
     */
    private fun playVideo(item: SmbFileItem) {
        startActivity(Intent(this, TvPlayerActivity::class.java).apply {
            putExtra(TvPlayerActivity.EXTRA_VOD_NAME, item.name)
            putExtra(TvPlayerActivity.EXTRA_PLAY_URL, item.path)
            putExtra(TvPlayerActivity.EXTRA_IS_NETWORK_PLAY, true)
        })
    }

    /**
     * The viewer receives the server's credentials and every image path in the folder, so it can
     * page through the images itself.
     */
    private fun viewImage(item: SmbFileItem) {
        val server = currentServer ?: return
        val images = currentFileList.filter { it.isImageFile }
        // Position within the image-only list, not the full grid; e.g. a tapped image that is the
        // third image is index 2 even if folders come before it. A miss (-1) becomes 0.
        val index = images.indexOfFirst { it.path == item.path }.coerceAtLeast(0)
        startActivity(Intent(this, ImageViewerActivity::class.java).apply {
            putExtras(ImageViewerActivity.createExtras(
                server.host, server.port, server.username, server.password, server.domain,
                ArrayList(images.map { it.path }), index
            ))
        })
    }

    /**
     * Serves both add (server == null) and edit; the title, the negative button and the save
     * branch all depend on that null check.
     */
    private fun showServerDialog(server: SmbServer?) {
        val dialogBinding = DialogTvSmbServerBinding.inflate(layoutInflater)
        // Defaults the port field to 445 when adding.
        dialogBinding.etServerPort.setText((server?.port ?: 445).toString())
        server?.let {
            dialogBinding.etServerName.setText(it.name)
            dialogBinding.etServerHost.setText(it.host)
            dialogBinding.etServerUsername.setText(it.username)
            dialogBinding.etServerPassword.setText(it.password)
        }
        // Builds a server from the current field contents; a blank or non-numeric port falls back
        // to 445, e.g. "abc" gives 445.
        fun read(id: String) = SmbServer(
            id = id,
            name = dialogBinding.etServerName.text.toString().trim(),
            host = dialogBinding.etServerHost.text.toString().trim(),
            port = dialogBinding.etServerPort.text.toString().toIntOrNull() ?: 445,
            username = dialogBinding.etServerUsername.text.toString().trim(),
            password = dialogBinding.etServerPassword.text.toString().trim()
        )
        // Save and test get null listeners here and real ones after show(); a listener set through
        // the builder would dismiss the dialog even when input is rejected.
        val builder = AlertDialog.Builder(this, R.style.Theme_EvdaNexVideo_TV_AlertDialog)
            .setTitle(if (server == null) "添加服务器" else "编辑服务器")
            .setView(dialogBinding.root)
            .setPositiveButton("保存", null)
            .setNeutralButton("测试连接", null)
            .setNegativeButton("取消", null)
        // When editing, the negative slot becomes "删除", which deletes by id and reloads the list,
        // replacing the cancel button.
        if (server != null) {
            builder.setNegativeButton("删除") { _, _ ->
                serverPreferences.removeServer(server.id)
                loadServers()
            }
        }
        val dialog = builder.create()
        // getButton only returns the buttons after show(), so the listeners must be attached after
        // this call.
        dialog.show()
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
            // Editing keeps the existing id so the stored entry is replaced; a new server gets the
            // current time in milliseconds as its id.
            val newServer = read(server?.id ?: System.currentTimeMillis().toString())
            if (newServer.host.isEmpty()) {
                Toast.makeText(this, "服务器地址不能为空", Toast.LENGTH_SHORT).show()
                // Returning without dismiss keeps the dialog open so the user can correct the
                // host.
                return@setOnClickListener
            }
            if (server == null) serverPreferences.addServer(newServer) else serverPreferences.updateServer(newServer)
            loadServers()
            dialog.dismiss()
        }
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener {
            // The test server is only passed to testConnection and never stored, so its id does
            // not matter.
            val testServer = read("test")
            if (testServer.host.isEmpty()) {
                Toast.makeText(this, "请先输入服务器地址", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            Toast.makeText(this, "正在测试连接...", Toast.LENGTH_SHORT).show()
            lifecycleScope.launch {
                // A success carrying false and a failure carrying an exception both show a failure
                // toast; only the failure shows the error message.
                smbClient.testConnection(testServer)
                    .onSuccess { ok -> Toast.makeText(this@TvNetworkPlayActivity, if (ok) "连接成功" else "连接失败", Toast.LENGTH_SHORT).show() }
                    .onFailure { Toast.makeText(this@TvNetworkPlayActivity, "连接失败: ${it.message}", Toast.LENGTH_LONG).show() }
            }
        }
    }

    /** 端口 445 可连即视为 SMB 设备。 */
    suspend fun scanIpForSmb(host: String): SmbServer? = withContext(Dispatchers.IO) {
        // Any exception, including a refused connection or a timeout, means "not an SMB host" and
        // yields null.
        try {
            // use closes the socket right after a successful connect; reaching the next line is
            // the whole check.
            Socket().use { it.connect(InetSocketAddress(host, 445), PORT_TIMEOUT_MS) }
            SmbServer(name = host, host = host)
        } catch (e: Exception) {
            null
        }
    }

    /** 扫描本机所在 /24 网段（分批并发），列出发现的设备供添加。 */
    private fun searchLanDevices() {
        // A repeated press restarts the scan instead of running two at once.
        searchJob?.cancel()
        val localIp = localIpAddress()
        if (localIp == null) {
            Toast.makeText(this, "未连接到局域网", Toast.LENGTH_SHORT).show()
            return
        }
        val prefix = localIp.substringBeforeLast('.')
        binding.progressBar.visibility = View.VISIBLE
        Toast.makeText(this, "正在搜索 $prefix.* ...", Toast.LENGTH_SHORT).show()
        searchJob = lifecycleScope.launch {
            val found = mutableListOf<SmbServer>()
            (1..254).chunked(SCAN_BATCH).forEach { batch ->
                found += batch.map { i -> async { scanIpForSmb("$prefix.$i") } }.awaitAll().filterNotNull()
                // Progress is the last host of the round over 254, e.g. the first round ends at 32
                // * 100 / 254 = 12 percent.
                Log.d(TAG, "搜索进度: ${batch.last() * 100 / 254}%")
            }
            binding.progressBar.visibility = View.GONE
            // Hosts already saved are left out, matched by host string only, whatever their port.
            val known = serverPreferences.getAllServers().map { it.host }.toSet()
            val fresh = found.filter { it.host !in known }
            if (fresh.isEmpty()) {
                Toast.makeText(this@TvNetworkPlayActivity, "未发现新的共享设备", Toast.LENGTH_SHORT).show()
                return@launch
            }
            AlertDialog.Builder(this@TvNetworkPlayActivity, R.style.Theme_EvdaNexVideo_TV_AlertDialog)
                .setTitle("发现 ${fresh.size} 台设备")
                .setItems(fresh.map { it.host }.toTypedArray()) { _, which -> showServerDialog(fresh[which].copy(id = System.currentTimeMillis().toString())) }
                .setNegativeButton("取消", null)
                .show()
        }
    }

    @Suppress("DEPRECATION")
    private fun localIpAddress(): String? {
        val wifi = applicationContext.getSystemService(WIFI_SERVICE) as? WifiManager ?: return null
        val ip = wifi.connectionInfo?.ipAddress ?: 0
        if (ip == 0) return null
        // WifiManager's address is an int with the first octet in the lowest byte, e.g. 0x6401A8C0
        // gives 192.168.1.100.
        return "${ip and 0xff}.${ip shr 8 and 0xff}.${ip shr 16 and 0xff}.${ip shr 24 and 0xff}"
    }

    private fun showHelpDialog() {
        AlertDialog.Builder(this, R.style.Theme_EvdaNexVideo_TV_AlertDialog)
            .setTitle("使用帮助")
            .setMessage("1. 选择“添加服务器”，输入共享电脑的地址（如 192.168.1.100）、用户名和密码。\n" +
                "2. 或选择“搜索设备”，自动查找同一网段内开启了文件共享的设备。\n" +
                "3. 选择服务器进入共享文件夹，选择视频即可播放，选择图片即可浏览。\n" +
                "4. 在服务器上按菜单键或长按可编辑、删除。")
            .setPositiveButton("知道了", null)
            .show()
    }

    /**
     * Stops the scan, then releases the SMB client before the activity is torn down.
     */
    override fun onDestroy() {
        searchJob?.cancel()
        smbClient.close()
        super.onDestroy()
    }

    inner class ServerAdapter(
        private val onConnect: (SmbServer) -> Unit,
        private val onEdit: (SmbServer) -> Unit
    ) : RecyclerView.Adapter<ServerAdapter.ViewHolder>() {

        private var servers = listOf<SmbServer>()

        fun submitList(list: List<SmbServer>) {
            servers = list
            // Rebinds every row; the lists are short, so no diffing is done.
            notifyDataSetChanged()
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
            ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_tv_smb_server, parent, false))

        override fun onBindViewHolder(holder: ViewHolder, position: Int) = holder.bind(servers[position])

        override fun getItemCount() = servers.size

        inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            private val tvName: TextView = itemView.findViewById(R.id.tv_server_name)
            private val tvHost: TextView = itemView.findViewById(R.id.tv_server_host)

            fun bind(server: SmbServer) {
                tvName.text = server.displayName
                tvHost.text = "${server.host}:${server.port}"
                itemView.setOnClickListener { onConnect(server) }
                itemView.setOnLongClickListener { onEdit(server); true }
                // Only ACTION_UP of the menu key opens the editor, so one press opens it once;
                // other keys return false, so D-pad movement and the center click still work.
                itemView.setOnKeyListener { _, keyCode, event ->
                    if (keyCode == android.view.KeyEvent.KEYCODE_MENU && event.action == android.view.KeyEvent.ACTION_UP) {
                        onEdit(server); true
                    } else false
                }
            }
        }
    }

    inner class FileAdapter(
        private val onItemClick: (SmbFileItem) -> Unit
    ) : RecyclerView.Adapter<FileAdapter.ViewHolder>() {

        private var files = listOf<SmbFileItem>()
        internal val thumbnailCache = ThumbnailCacheManager.getInstance()

        fun submitList(list: List<SmbFileItem>) {
            files = list
            notifyDataSetChanged()
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
            ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_tv_smb_file, parent, false))

        override fun onBindViewHolder(holder: ViewHolder, position: Int) = holder.bind(files[position])

        /**
         * Stops a thumbnail load when its row leaves the screen, so it does not run on for an item
         * no longer shown.
         */
        override fun onViewRecycled(holder: ViewHolder) {
            super.onViewRecycled(holder)
            holder.cancelLoad()
        }

        override fun getItemCount() = files.size

        inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            internal val ivIcon: ImageView = itemView.findViewById(R.id.iv_file_icon)
            private val tvName: TextView = itemView.findViewById(R.id.tv_file_name)
            private val tvInfo: TextView = itemView.findViewById(R.id.tv_file_info)
            internal var currentItem: SmbFileItem? = null
            private var loadJob: Job? = null

            fun bind(item: SmbFileItem) {
                currentItem = item
                // A rebound holder first drops the load started for its previous item.
                cancelLoad()
                tvName.text = item.name
                when {
                    item.isDirectory -> { ivIcon.setImageResource(R.drawable.ic_folder_tv); tvInfo.text = "文件夹" }
                    item.isImageFile -> { ivIcon.setImageResource(R.drawable.ic_image_tv); tvInfo.text = item.formattedSize; loadThumbnail(item, video = false) }
                    item.isVideoFile -> { ivIcon.setImageResource(R.drawable.ic_video_tv); tvInfo.text = item.formattedSize; loadThumbnail(item, video = true) }
                    else -> { ivIcon.setImageResource(R.drawable.ic_file_tv); tvInfo.text = item.formattedSize }
                }
                itemView.setOnClickListener { onItemClick(item) }
            }

            fun cancelLoad() {
                loadJob?.cancel()
                loadJob = null
            }

            private fun loadThumbnail(item: SmbFileItem, video: Boolean) {
                val server = currentServer ?: return
                // A cached thumbnail is set at once and no coroutine is started.
                thumbnailCache.getThumbnailFromCache(server, item.path)?.let { ivIcon.setImageBitmap(it); return }
                loadJob = lifecycleScope.launch {
                    // Any load error becomes null, so the row keeps its type icon.
                    val bitmap = runCatching {
                        if (video) thumbnailCache.loadVideoThumbnail(server, item, smbClient)
                        else thumbnailCache.loadImageThumbnail(server, item, smbClient)
                    }.getOrNull()
                    // The holder may have been rebound to another file while loading; the path
                    // check stops an old bitmap from landing on the new row.
                    if (bitmap != null && currentItem?.path == item.path) ivIcon.setImageBitmap(bitmap)
                }
            }
        }
    }
}
