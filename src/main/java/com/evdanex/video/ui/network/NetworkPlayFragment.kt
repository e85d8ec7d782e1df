/*
 * Lets the user keep a list of SMB servers, browse a chosen server's folders, and open videos in
 * PlayerActivity or images in ImageViewerActivity. The view switches between a server layout and a
 * file layout. currentServer, currentPath and pathStack describe the folder on screen, and every
 * listing goes through smbClient inside lifecycleScope, hiding progressBar once the Result
 * arrives. Saved servers come from SmbServerPreferences and are read again by loadServers after
 * each add, edit or delete. A LAN search runs a NetBIOS broadcast and a TCP sweep of port 445 side
 * by side, merges the hits by host and offers them for saving. onViewCreated must run first,
 * because it creates the preferences, the client and both adapters that the other methods use.
 */
package com.evdanex.video.ui.network

import android.content.Context
import android.content.Intent
import android.net.wifi.WifiManager
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.evdanex.video.R
import com.evdanex.video.data.model.SmbFileItem
import com.evdanex.video.data.model.SmbServer
import com.evdanex.video.data.preferences.SmbServerPreferences
import com.evdanex.video.ui.ImageViewerActivity
import com.evdanex.video.ui.player.PlayerActivity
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
 * 共享播放Fragment - SMB共享协议
 */
class NetworkPlayFragment : Fragment() {
    
    /**
     * Bundle keys shared by onSaveInstanceState and restoreState; both sides must use the same
     * strings for a recreated fragment to find its state.
     */
    companion object {
        private const val TAG = "NetworkPlayFragment"
        private const val KEY_CURRENT_SERVER = "current_server"
        private const val KEY_CURRENT_PATH = "current_path"
        private const val KEY_PATH_STACK = "path_stack"
        private const val KEY_SHOWING_FILES = "showing_files"
    }
    
    // 错误信息转换
    private fun getErrorMessage(error: Throwable): String {
        // Checks run in the order below, matching case-insensitively, and the first substring
        // found wins. A message holding both "Logon failure" and "Access is denied" therefore gets
        // the access-denied text. A null message becomes the generic unknown-error text, and a
        // message that matches nothing is returned unchanged.
        val msg = error.message ?: "未知错误"
        
        // Windows错误
        if (msg.contains("Access is denied", ignoreCase = true)) {
            return "访问被拒绝，请检查用户名和密码是否正确"
        }
        if (msg.contains("Connection refused", ignoreCase = true)) {
            return "连接被拒绝，请检查服务器地址和端口"
        }
        if (msg.contains("Connection timed out", ignoreCase = true)) {
            return "连接超时，请检查网络连接"
        }
        if (msg.contains("No route to host", ignoreCase = true)) {
            return "无法连接到服务器，请检查网络"
        }
        if (msg.contains("Network is unreachable", ignoreCase = true)) {
            return "网络不可达，请检查网络连接"
        }
        if (msg.contains("Authentication failed", ignoreCase = true)) {
            return "认证失败，请检查用户名和密码"
        }
        if (msg.contains("Logon failure", ignoreCase = true)) {
            return "登录失败，请检查用户名和密码"
        }
        if (msg.contains("Unknown host", ignoreCase = true)) {
            return "无法解析服务器地址，请检查地址是否正确"
        }
        if (msg.contains("Permission denied", ignoreCase = true)) {
            return "权限不足，请检查访问权限"
        }
        if (msg.contains("File not found", ignoreCase = true)) {
            return "文件不存在"
        }
        if (msg.contains("Path not found", ignoreCase = true)) {
            return "路径不存在"
        }
        if (msg.contains("The network path was not found", ignoreCase = true)) {
            return "网络路径不存在，请检查共享名称"
        }
        if (msg.contains("Unable to access", ignoreCase = true)) {
            return "无法访问，请检查权限设置"
        }
        if (msg.contains("SocketTimeoutException", ignoreCase = true)) {
            return "连接超时，请检查网络"
        }
        if (msg.contains("ConnectException", ignoreCase = true)) {
            return "连接失败，请检查服务器地址"
        }
        // Tested last and needs both words: "SMB negotiate error" matches, while "SMB timeout"
        // falls through and the raw message is returned.
        if (msg.contains("SMB", ignoreCase = true) && msg.contains("error", ignoreCase = true)) {
            return "SMB连接错误，请检查服务器配置"
        }
        
        return msg
    }
    
    /**
     * Holds the inflated root view from onCreateView until onDestroyView; the binding getter
     * throws if it is read outside that window.
     */
    private var _binding: View? = null
    private val binding get() = _binding!!
    
    private lateinit var serverPreferences: SmbServerPreferences
    /**
     * Created anew in each onViewCreated and closed in onDestroyView; the file adapter also passes
     * it to the thumbnail cache.
     */
    lateinit var smbClient: SmbClient
    private lateinit var serverAdapter: ServerAdapter
    private lateinit var fileAdapter: FileAdapter
    
    // 视图
    private lateinit var btnSearchDevices: View
    private lateinit var btnHelp: View
    private lateinit var layoutServers: View
    private lateinit var layoutFiles: View
    private lateinit var tvEmptyServers: View
    private lateinit var recyclerServers: RecyclerView
    private lateinit var recyclerFiles: RecyclerView
    private lateinit var tvCurrentPath: TextView
    private lateinit var progressBar: View
    private lateinit var fabAddServer: View
    private lateinit var btnBackToParent: View
    private lateinit var btnSwitchToServers: View
    
    // 當前狀态
    private var currentServer: SmbServer? = null
    /**
     * Last list read from preferences; it is replaced whole on each loadServers.
     */
    private var serverList: List<SmbServer> = emptyList()
    /**
     * An empty string means the root listing of currentServer, which is fetched with listRoot
     * instead of listFiles.
     */
    private var currentPath: String = ""
    /**
     * Paths left behind on each descent, with "" standing for the root. From the root, opening
     * folder A and then folder B leaves ["", A.path] here and B.path in currentPath. navigateBack
     * pops this list, and an empty list means the root is showing.
     */
    private var pathStack: MutableList<String> = mutableListOf()
    /**
     * The listing now on screen; viewImage reads it to build the ordered set of images for the
     * viewer.
     */
    private var currentFileList: List<SmbFileItem> = emptyList()
    
    // 搜索相關
    private var searchJob: Job? = null
    /**
     * Thread-safe queue; searchLanDevices empties it at the start of each new search.
     */
    private val foundDevices = ConcurrentLinkedQueue<SmbServer>()
    
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // attachToParent is false because the fragment manager adds the returned view to container
        // itself.
        _binding = inflater.inflate(R.layout.fragment_network_play, container, false)
        return binding
    }
    
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // View references must be bound before initViews attaches listeners and adapters to them.
        initViewReferences(view)
        serverPreferences = SmbServerPreferences(requireContext())
        smbClient = SmbClient(requireContext())

        // Adapters are created here, before loadServers or restoreState submits any list to them.
        initViews()

        // A non-null bundle means the fragment is being recreated, for example after rotation, and
        // may have been inside a server's folders.
        if (savedInstanceState != null) {
            // 从保存的状态恢复
            restoreState(savedInstanceState)
        } else {
            // 正常加载服务器列表
            loadServers()
        }
    }

    /**
     * 初始化视图引用
     */
    private fun initViewReferences(view: View) {
        btnSearchDevices = view.findViewById(R.id.btn_search_devices)
        btnHelp = view.findViewById(R.id.btn_help)
        layoutServers = view.findViewById(R.id.layout_servers)
        layoutFiles = view.findViewById(R.id.layout_files)
        tvEmptyServers = view.findViewById(R.id.tv_empty_servers)
        recyclerServers = view.findViewById(R.id.recycler_servers)
        recyclerFiles = view.findViewById(R.id.recycler_files)
        btnBackToParent = view.findViewById(R.id.btn_back_to_parent)
        tvCurrentPath = view.findViewById(R.id.tv_current_path)
        btnSwitchToServers = view.findViewById(R.id.btn_switch_to_servers)
        progressBar = view.findViewById(R.id.progress_bar)
        fabAddServer = view.findViewById(R.id.fab_add_server)
    }

    /**
     * 保存当前状态
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // putSerializable implies SmbServer is Serializable. With no current server the key is
        // simply absent, and restoreState then falls back to the server list.
        currentServer?.let { outState.putSerializable(KEY_CURRENT_SERVER, it) }
        outState.putString(KEY_CURRENT_PATH, currentPath)
        // Copied into an ArrayList because putStringArrayList accepts only that type.
        outState.putStringArrayList(KEY_PATH_STACK, ArrayList(pathStack))
        // The visible layout is saved rather than derived from currentServer, because
        // connectToServer sets currentServer before its listing has succeeded.
        outState.putBoolean(KEY_SHOWING_FILES, layoutFiles.visibility == View.VISIBLE)
    }

    /**
     * 恢复之前保存的状态
     */
    private fun restoreState(savedInstanceState: Bundle) {
        val showingFiles = savedInstanceState.getBoolean(KEY_SHOWING_FILES, false)
        
        // File browsing resumes only when the bundle says files were showing and also holds a
        // server; every other case reloads the server list alone.
        if (showingFiles) {
            // 之前显示的是文件列表，恢复文件浏览状态
            val server = savedInstanceState.getSerializable(KEY_CURRENT_SERVER) as? SmbServer
            val path = savedInstanceState.getString(KEY_CURRENT_PATH, "")
            val stack = savedInstanceState.getStringArrayList(KEY_PATH_STACK)
            
            if (server != null) {
                currentServer = server
                currentPath = path
                // A missing stack becomes empty, so the next Back press returns to the server
                // list.
                pathStack = java.util.ArrayList(stack ?: emptyList())
                // The server list is filled as well, so it is ready when the user later backs out
                // of the files.
                loadServers()
                // Lists currentPath again over the network, because the file entries themselves
                // are not saved in the bundle.
                reloadFileList()
                return
            }
        }
        
        // 默认加载服务器列表
        loadServers()
    }

    /**
     * 重新加载文件列表
     */
    private fun reloadFileList() {
        // With no server there is nothing to list, so the server layout is shown and the browse
        // state is reset.
        val server = currentServer ?: run {
            showServerList()
            return
        }
        progressBar.visibility = View.VISIBLE

        lifecycleScope.launch {
            // An empty path means the server root, which needs listRoot instead of listFiles.
            val result = if (currentPath.isEmpty()) {
                smbClient.listRoot(server)
            } else {
                smbClient.listFiles(server, currentPath)
            }

            // Hidden before either branch runs, so the spinner stops on success and on failure
            // alike.
            progressBar.visibility = View.GONE

            // The title here is always the server name, even when currentPath points into a
            // subfolder.
            result.onSuccess { files ->
                showFileList(files, server.displayName)
            }
            // On failure the browse state is dropped and the server list shown, so the user is not
            // left on an empty file list.
            result.onFailure { error ->
                Toast.makeText(requireContext(), "加载失败: ${getErrorMessage(error)}", Toast.LENGTH_LONG).show()
                showServerList()
            }
        }
    }
    
    /**
     * Wires click listeners and both adapters; runs once per view, before any data is loaded.
     */
    private fun initViews() {
        // 搜索局域网设备
        btnSearchDevices.setOnClickListener {
            searchLanDevices()
        }
        
        // 帮助按钮
        btnHelp.setOnClickListener {
            showHelpDialog()
        }
        
        // 服务器列表适配器
        serverAdapter = ServerAdapter(
            onConnect = { server -> connectToServer(server) },
            onEdit = { server -> showEditServerDialog(server) },
            onDelete = { server -> showDeleteConfirm(server) }
        )
        recyclerServers.layoutManager = LinearLayoutManager(requireContext())
        recyclerServers.adapter = serverAdapter
        
        // 文件列表适配器
        fileAdapter = FileAdapter { item ->
            when {
                // Branch order: a directory flag beats the video and image flags, and video beats
                // image, if an item reports more than one.
                item.isDirectory -> navigateToFolder(item)
                item.isVideoFile -> playVideo(item)
                item.isImageFile -> viewImage(item)
                else -> Toast.makeText(requireContext(), "不支持打开此文件类型", Toast.LENGTH_SHORT).show()
            }
        }
        recyclerFiles.layoutManager = LinearLayoutManager(requireContext())
        recyclerFiles.adapter = fileAdapter
        
        // 添加服务器按钮
        fabAddServer.setOnClickListener {
            showAddServerDialog()
        }
        
        // 后退按钮
        btnBackToParent.setOnClickListener {
            navigateBack()
        }
        
        // 切换到服务器列表按钮
        btnSwitchToServers.setOnClickListener {
            showServerList()
        }
    }
    
    // ============ 服务器管理 ============
    
    private fun loadServers() {
        // Reads every saved server from preferences; called after each add, edit, delete, search
        // pick and restore, so the adapter always matches storage.
        serverList = serverPreferences.getAllServers().toMutableList()
        serverAdapter.submitList(serverList)
        
        // Either the empty-state text or the list is visible, never both.
        if (serverList.isEmpty()) {
            tvEmptyServers.visibility = View.VISIBLE
            recyclerServers.visibility = View.GONE
        } else {
            tvEmptyServers.visibility = View.GONE
            recyclerServers.visibility = View.VISIBLE
        }
    }
    
    /**
     * Starts at the server root. Path and stack are reset before the listing is requested, so
     * folders from an earlier server never carry over into this one.
     */
    private fun connectToServer(server: SmbServer) {
        currentServer = server
        currentPath = ""
        pathStack.clear()
        
        progressBar.visibility = View.VISIBLE
        
        lifecycleScope.launch {
            val result = smbClient.listRoot(server)
            
            progressBar.visibility = View.GONE
            
            // showFileList switches the layouts, so the file list appears only after the root
            // listing has succeeded.
            result.onSuccess { files ->
                showFileList(files, server.displayName)
            }
            // On failure only a toast is shown and the server layout stays; currentServer still
            // holds this server until showServerList or the next connect.
            result.onFailure { error ->
                Toast.makeText(requireContext(), "连接失败: ${getErrorMessage(error)}", Toast.LENGTH_LONG).show()
            }
        }
    }
    
    /**
     * Opens a subfolder. The folder being left is pushed onto pathStack and currentPath is set
     * before the request; the layouts are not switched because this is reached only from the file
     * list.
     */
    private fun navigateToFolder(item: SmbFileItem) {
        val server = currentServer ?: return
        
        pathStack.add(currentPath)
        currentPath = item.path
        
        progressBar.visibility = View.VISIBLE
        
        lifecycleScope.launch {
            val result = smbClient.listFiles(server, item.path)
            
            progressBar.visibility = View.GONE
            
            result.onSuccess { files ->
                currentFileList = files
                fileAdapter.submitList(files)
                // The title is just the folder's own name, not its full path.
                tvCurrentPath.text = item.name
            }
            // On failure the pop mirrors the push made above, bringing currentPath back to the
            // folder still on screen and keeping stack and path in step.
            result.onFailure { error ->
                Toast.makeText(requireContext(), "加载失败: ${getErrorMessage(error)}", Toast.LENGTH_LONG).show()
                // 回退路径
                currentPath = pathStack.removeAt(pathStack.size - 1)
            }
        }
    }
    
    /**
     * Steps up one folder by popping the parent path and listing it. With an empty stack the root
     * is showing, so it leaves to the server list instead.
     */
    private fun navigateBack() {
        if (pathStack.isEmpty()) {
            showServerList()
            return
        }
        
        val server = currentServer ?: return
        
        // The parent is popped before the listing is requested.
        currentPath = pathStack.removeAt(pathStack.size - 1)
        
        progressBar.visibility = View.VISIBLE
        
        lifecycleScope.launch {
            val result = if (currentPath.isEmpty()) {
                smbClient.listRoot(server)
            } else {
                smbClient.listFiles(server, currentPath)
            }
            
            progressBar.visibility = View.GONE
            
            result.onSuccess { files ->
                currentFileList = files
                fileAdapter.submitList(files)
                // At the root the server name is shown; otherwise the text after the last '/', so
                // "a/b/c" gives "c" and a path with no '/' is shown whole.
                tvCurrentPath.text = if (currentPath.isEmpty()) {
                    server.displayName
                } else {
                    currentPath.substringAfterLast('/')
                }
            }
            result.onFailure { error ->
                Toast.makeText(requireContext(), "加载失败: ${getErrorMessage(error)}", Toast.LENGTH_LONG).show()
            }
        }
    }
    
    /**
     * Together with showServerList, the only place that swaps the two layouts; it also records the
     * listing for viewImage.
     */
    private fun showFileList(files: List<SmbFileItem>, title: String) {
        layoutServers.visibility = View.GONE
        layoutFiles.visibility = View.VISIBLE
        
        currentFileList = files
        fileAdapter.submitList(files)
        tvCurrentPath.text = title
    }
    
    /**
     * Hides the files and clears every piece of browse state, so Back, connect and reload all
     * start fresh afterwards.
     */
    private fun showServerList() {
        layoutFiles.visibility = View.GONE
        layoutServers.visibility = View.VISIBLE
        currentServer = null
        currentPath = ""
        pathStack.clear()
    }
    
    // ============ 直接在Activity中播放SMB视频 ============
    
    private fun playVideo(item: SmbFileItem) {
        // 启动播放器Activity播放
        val intent = Intent(requireContext(), PlayerActivity::class.java).apply {
            // Only the item's name and path travel in the extras, with is_network_play set to
            // true; no host or credentials are added here.
            putExtra("vod_name", item.name)
            putExtra("play_url", item.path) // 传递SMB路径
            putExtra("play_source", "SMB共享")
            putExtra("is_network_play", true)
        }
        startActivity(intent)
    }

    private fun viewImage(item: SmbFileItem) {
        // Without a current server there are no connection details for the viewer, so the tap does
        // nothing.
        val server = currentServer ?: return
        // Non-image entries are dropped, so the viewer receives only this folder's images, in
        // listing order.
        val imageFiles = currentFileList.filter { it.isImageFile }
        val imagePaths = ArrayList(imageFiles.map { it.path })
        // indexOfFirst gives -1 when the path is absent, and that case opens the first image. For
        // images [a, b, c], tapping b yields index 1.
        val currentIndex = imageFiles.indexOfFirst { it.path == item.path }
        
        val intent = Intent(requireContext(), ImageViewerActivity::class.java).apply {
            // Host, port, credentials and domain of the current server are handed over together
            // with the path list and the start index.
            putExtras(ImageViewerActivity.createExtras(
                host = server.host,
                port = server.port,
                username = server.username,
                password = server.password,
                domain = server.domain,
                imagePaths = imagePaths,
                currentIndex = if (currentIndex >= 0) currentIndex else 0
            ))
        }
        startActivity(intent)
    }
    
    // ============ 服务器配置对话框 ============
    
    private fun showAddServerDialog() {
        showServerDialog(null)
    }
    
    private fun showEditServerDialog(server: SmbServer) {
        showServerDialog(server)
    }
    
    /**
     * Shared by add (server is null) and edit. Fields are prefilled from the given server; when
     * adding, only the port is preset to 445.
     */
    private fun showServerDialog(server: SmbServer?) {
        val dialogView = LayoutInflater.from(requireContext())
            .inflate(R.layout.dialog_smb_server, null)
        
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
            etPort.setText("445")
        }
        
        // Buttons get null listeners here and real ones after show(). Builder listeners always
        // dismiss the dialog, and getButton returns the buttons only once the dialog is shown.
        val dialog = AlertDialog.Builder(requireContext())
            .setTitle(if (server == null) "添加服务器" else "编辑服务器")
            .setView(dialogView)
            .setPositiveButton("保存", null)
            .setNegativeButton("取消", null)
            .setNeutralButton("测试连接", null)
            .create()
        
        dialog.show()
        
        // 保存按钮
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
            // Editing keeps the server's id; a new server gets the current time in milliseconds as
            // its id string. A port that does not parse as an integer, an empty field included,
            // falls back to 445.
            val newServer = SmbServer(
                id = server?.id ?: System.currentTimeMillis().toString(),
                name = etName.text.toString().trim(),
                host = etHost.text.toString().trim(),
                port = etPort.text.toString().toIntOrNull() ?: 445,
                username = etUsername.text.toString().trim(),
                password = etPassword.text.toString().trim()
            )
            
            // An empty host keeps the dialog open with a toast. No other field is checked, so
            // name, user and password may all be blank.
            if (newServer.host.isEmpty()) {
                Toast.makeText(requireContext(), "服务器地址不能为空", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            
            // The same addServer call stores both new and edited servers.
            serverPreferences.addServer(newServer)
            loadServers()
            
            // 如果正在编辑当前连接的服务器，刷新连接
            if (server != null && currentServer?.id == server.id) {
                // If the edited server is the one being browsed, it is reconnected with the new
                // settings, which also sends browsing back to the root.
                connectToServer(newServer)
            }
            
            // The dialog closes only after a save has gone through.
            dialog.dismiss()
        }
        
        // 测试连接按钮
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener {
            // Built from the unsaved field values with the fixed id "test"; it is never written to
            // preferences.
            val testServer = SmbServer(
                id = "test",
                name = etName.text.toString().trim(),
                host = etHost.text.toString().trim(),
                port = etPort.text.toString().toIntOrNull() ?: 445,
                username = etUsername.text.toString().trim(),
                password = etPassword.text.toString().trim()
            )
            
            if (testServer.host.isEmpty()) {
                Toast.makeText(requireContext(), "请先输入服务器地址", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            
            testServerConnectionWithDialog(testServer, dialog)
        }
    }
    
    /**
     * Reports by toast only. A success holding false and a failure both read as a failed
     * connection; the failure also shows the mapped error text.
     */
    private fun testServerConnectionWithDialog(server: SmbServer, dialog: AlertDialog) {
        Toast.makeText(requireContext(), "正在测试连接...", Toast.LENGTH_SHORT).show()
        
        lifecycleScope.launch {
            val result = smbClient.testConnection(server)
            
            result.onSuccess { success ->
                if (success) {
                    Toast.makeText(requireContext(), "连接成功", Toast.LENGTH_SHORT).show()
                } else {
                    Toast.makeText(requireContext(), "连接失败", Toast.LENGTH_SHORT).show()
                }
            }
            result.onFailure { error ->
                Toast.makeText(requireContext(), "连接失败: ${getErrorMessage(error)}", Toast.LENGTH_LONG).show()
            }
        }
    }
    
    /**
     * Same check as the dialog version, but it drives progressBar instead of showing a starting
     * toast.
     */
    private fun testServerConnection(server: SmbServer) {
        progressBar.visibility = View.VISIBLE
        
        lifecycleScope.launch {
            val result = smbClient.testConnection(server)
            
            progressBar.visibility = View.GONE
            
            result.onSuccess { success ->
                if (success) {
                    Toast.makeText(requireContext(), "连接成功", Toast.LENGTH_SHORT).show()
                } else {
                    Toast.makeText(requireContext(), "连接失败", Toast.LENGTH_SHORT).show()
                }
            }
            result.onFailure { error ->
                Toast.makeText(requireContext(), "连接失败: ${getErrorMessage(error)}", Toast.LENGTH_LONG).show()
            }
        }
    }
    
    /**
     * Deleting the server now being browsed also resets the browse state through showServerList.
     */
    private fun showDeleteConfirm(server: SmbServer) {
        AlertDialog.Builder(requireContext())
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
    
    // ============ 返回键处理 ============
    
    fun onBackPressed(): Boolean {
        // Returns true when the press was handled. On the file list it steps back one folder, or
        // to the server list from the root. On the server list it returns false, so the caller
        // deals with Back.
        return if (layoutFiles.visibility == View.VISIBLE) {
            navigateBack()
            true
        } else {
            false
        }
    }
    
    // ============ 局域网设备搜索 ============

    /**
     * 搜索局域网设备（使用NetBIOS名称解析和端口扫描）
     */
    private fun searchLanDevices() {
        // 取消之前的搜索
        searchJob?.cancel()
        // Any earlier search is cancelled first, so only one search at a time owns searchJob and
        // the progress bar.
        foundDevices.clear()

        Toast.makeText(requireContext(), "正在搜索局域网设备...", Toast.LENGTH_SHORT).show()
        progressBar.visibility = View.VISIBLE

        // searchJob keeps this coroutine so a new search or cancelSearch can cancel it;
        // scanNetworkSegment also checks it between batches.
        searchJob = lifecycleScope.launch {
            try {
                val allDevices = mutableListOf<SmbServer>()

                // 使用多线程并行扫描，设置30秒超时
                val scanJobs = listOf(
                    async { discoverByNetbios() },
                    async { discoverByParallelScan() }
                )

                // 等待所有扫描完成，但设置超时
                val results = withTimeoutOrNull(30_000L) {
                    // Both discoveries run at once as children of this coroutine. If both are not
                    // done within 30 s, withTimeoutOrNull returns null, and neither result is
                    // used, not even hosts already found.
                    scanJobs.awaitAll()
                }

                // Merges by host with the NetBIOS list first, so an address found by both methods
                // keeps its NetBIOS entry. [A@.20] and [B@.20, C@.30] give [A, C].
                results?.forEach { devices ->
                    devices.forEach { device ->
                        if (allDevices.none { it.host == device.host }) {
                            allDevices.add(device)
                        }
                    }
                }

                // Hidden here only on the completed path; the cancellation branch below leaves the
                // spinner alone.
                progressBar.visibility = View.GONE

                if (allDevices.isEmpty()) {
                    Toast.makeText(requireContext(), "未找到局域网SMB设备", Toast.LENGTH_LONG).show()
                } else {
                    Log.d(TAG, "发现 ${allDevices.size} 个SMB设备")
                    showFoundDevicesDialog(allDevices)
                }

            } catch (e: CancellationException) {
                // On the JVM coroutine cancellation throws this exception type, so a cancelled
                // search ends here quietly, with no toast and no dialog.
                Log.d(TAG, "搜索已取消")
            } catch (e: Exception) {
                Log.e(TAG, "搜索失败", e)
                progressBar.visibility = View.GONE
                Toast.makeText(requireContext(), "搜索失败: ${getErrorMessage(e)}", Toast.LENGTH_LONG).show()
            }
        }
    }

    /**
     * 使用NetBIOS名称解析发现SMB设备
     */
    internal suspend fun discoverByNetbios(): List<SmbServer> = withContext(Dispatchers.IO) {
        // Runs on the IO dispatcher. For each interface address that is up, not loopback and has a
        // broadcast address, it sends one name query to UDP port 137 and collects replies. A
        // responder is kept only if its TCP port 445 accepts a connection within 200 ms.
        val devices = mutableListOf<SmbServer>()
        // Shared across all interfaces, so a host that answers on two broadcasts is probed and
        // listed once.
        val discoveredIps = mutableSetOf<String>()

        try {
            // 获取所有网络接口
            val interfaces = Collections.list(NetworkInterface.getNetworkInterfaces())

            for (networkInterface in interfaces) {
                if (!networkInterface.isUp || networkInterface.isLoopback) continue

                for (interfaceAddress in networkInterface.interfaceAddresses) {
                    // Addresses without a broadcast address, such as IPv6 ones, are skipped.
                    val broadcast = interfaceAddress.broadcast ?: continue
                    val localAddress = interfaceAddress.address ?: continue

                    // NetBIOS广播
                    try {
                        val socket = DatagramSocket()
                        socket.broadcast = true
                        // Each receive waits at most 2 s, and a timeout ends the listening loop
                        // for this broadcast.
                        socket.soTimeout = 2000

                        // NetBIOS名称请求包
                        val packet = createNetbiosQueryPacket()

                        // 发送广播到 137 端口
                        val sendPacket = DatagramPacket(packet, packet.size, broadcast, 137)
                        socket.send(sendPacket)

                        // 接收响应
                        val startTime = System.currentTimeMillis()
                        // Listening window of 3 s per broadcast. A receive started near the end
                        // can still block for 2 s, so one loop can last close to 5 s.
                        while (System.currentTimeMillis() - startTime < 3000) {
                            try {
                                // A fresh 1024-byte buffer per reply; only the sender's address is
                                // used, not the payload.
                                val receiveData = ByteArray(1024)
                                val receivePacket = DatagramPacket(receiveData, receiveData.size)
                                socket.receive(receivePacket)

                                val senderIp = receivePacket.address.hostAddress
                                // Replies from an address already seen, or from this interface's
                                // own address, are ignored.
                                if (senderIp != null && senderIp !in discoveredIps && senderIp != localAddress.hostAddress) {
                                    discoveredIps.add(senderIp)
                                    // 验证SMB端口并获取名称
                                    if (isSmbPortOpen(senderIp, 200)) {
                                        val hostName = resolveHostName(senderIp)
                                        val name = if (hostName != null && hostName != senderIp) {
                                            "$hostName ($senderIp)"
                                        } else {
                                            "SMB设备 ($senderIp)"
                                        }
                                        devices.add(SmbServer(
                                            name = name,
                                            host = senderIp,
                                            port = 445
                                        ))
                                        Log.d(TAG, "NetBIOS发现设备: $senderIp")
                                    }
                                }
                            } catch (e: SocketTimeoutException) {
                                break
                            }
                        }

                        socket.close()
                    } catch (e: Exception) {
                        // A failure on one broadcast address is logged, and the next address is
                        // still tried.
                        Log.w(TAG, "NetBIOS广播失败: $broadcast", e)
                    }
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "NetBIOS发现失败", e)
        }

        return@withContext devices
    }

    /**
     * 创建NetBIOS名称查询包
     */
    private fun createNetbiosQueryPacket(): ByteArray {
        // A random transaction id from 0 to 65534 fills the first two bytes, high byte first:
        // 0x1234 is sent as 0x12 and then 0x34. The rest of the packet is a fixed byte table.
        val transactionId = (Math.random() * 0xFFFF).toInt()
        // NetBIOS Name Service Query
        // Flags: 0x0110 (Query, Recursion Desired, Broadcast)
        // Questions: 1
        // Name: * (0x2A)
        return byteArrayOf(
            (transactionId shr 8).toByte(), transactionId.toByte(),  // Transaction ID
            0x01, 0x10,                                            // Flags
            0x00, 0x01,                                            // Questions: 1
            0x00, 0x00,                                            // Answer RRs: 0
            0x00, 0x00,                                            // Authority RRs: 0
            0x00, 0x00,                                            // Additional RRs: 0
            0x20,                                                   // Name length
            0x43, 0x4B, 0x41, 0x41, 0x41, 0x41, 0x41, 0x41,       // *
            0x41, 0x41, 0x41, 0x41, 0x41, 0x41, 0x41, 0x41,
            0x41, 0x41, 0x41, 0x41, 0x41, 0x41, 0x41, 0x41,
            0x41, 0x41, 0x41, 0x41, 0x41, 0x41, 0x41, 0x41,
            0x00,                                                   // Null terminator
            0x00, 0x20,                                             // Type: NB
            0x00, 0x01                                              // Class: IN (Internet)
        )
    }

    /**
     * 并行扫描局域网段（多线程探测）
     */
    internal suspend fun discoverByParallelScan(): List<SmbServer> = withContext(Dispatchers.IO) {
        // Thread-safe queue, because several segment scans and their probe coroutines add to it at
        // the same time.
        val devices = ConcurrentLinkedQueue<SmbServer>()

        // 获取所有本机IP地址
        val localIps = getLocalIpAddresses()
        // With no IPv4 address there is no segment to sweep.
        if (localIps.isEmpty()) {
            Log.w(TAG, "无法获取本机IP地址")
            return@withContext emptyList()
        }

        // 并行扫描所有网段
        val scanJobs = localIps.map { localIp ->
            async {
                // Each local address gets its own concurrent sweep, even when two addresses share
                // a segment.
                scanNetworkSegment(localIp, devices)
            }
        }

        // 等待所有扫描完成，最多等待25秒
        try {
            // After 25 s the wait gives up and returns null; the jobs are cancelled next, and
            // whatever devices were added so far are returned.
            withTimeoutOrNull(25_000L) {
                scanJobs.awaitAll()
            }
        } catch (e: Exception) {
            Log.w(TAG, "扫描任务异常", e)
        }
        scanJobs.forEach { it.cancel() }

        // A snapshot copy of the queue at this moment.
        devices.toList()
    }

    /**
     * 扫描单个网段
     */
    internal suspend fun scanNetworkSegment(
        localIp: String,
        devices: ConcurrentLinkedQueue<SmbServer>
    ) {
        val networkPrefix = localIp.substringBeforeLast(".")
        // An unparsable last octet counts as 1 when ordering the sweep.
        val localLastOctet = localIp.substringAfterLast(".").toIntOrNull() ?: 1

        // 按与本机IP的距离排序，先扫描相近的地址
        val sortedIps = (1..254).sortedBy { abs(it - localLastOctet) }

        // 分批扫描，每批20个IP
        val batches = sortedIps.chunked(20)

        // For local .57 the order is 57, 56, 58, 55, 59, and so on; sortedBy is stable, so the
        // lower of two equal distances goes first. 254 addresses in batches of 20 make 13 batches,
        // the last holding 14.
        for (batch in batches) {
            // 检查是否已取消
            coroutineCheck { return }

            // 并行扫描这20个IP
            val batchJobs = batch.map { i ->
                CoroutineScope(Dispatchers.IO).async {
                    // Each probe runs in its own CoroutineScope on the IO dispatcher, not as a
                    // child of this function's coroutine.
                    val targetIp = "$networkPrefix.$i"
                    // The device's own address is skipped; it is .57 in the example above, which
                    // sits first in the order.
                    if (targetIp != localIp) {
                        // TCP端口连接测试（快速）
                        if (isSmbPortOpen(targetIp, 100)) {
                            // A host is listed only if port 445 opens within 100 ms and
                            // quickSmbVerify then accepts it.
                            if (quickSmbVerify(targetIp)) {
                                val hostName = resolveHostName(targetIp)
                                val name = if (hostName != null && hostName != targetIp) {
                                    "$hostName ($targetIp)"
                                } else {
                                    "SMB设备 ($targetIp)"
                                }
                                devices.add(SmbServer(
                                    name = name,
                                    host = targetIp,
                                    port = 445
                                ))
                                Log.d(TAG, "发现SMB设备: $targetIp")
                            }
                        }
                    }
                }
            }

            // 等待这20个任务完成
            batchJobs.awaitAll()

            // 每批之间短暂延迟
            delay(50)
        }
    }

    /**
     * 检查协程是否已取消
     */
    private inline fun coroutineCheck(onInactive: () -> Unit) {
        // Tests searchJob, which is the whole user search, not the coroutine that calls this.
        // Being inline, a return written inside onInactive returns from the caller, which is how
        // scanNetworkSegment stops between batches.
        if (searchJob?.isCancelled == true) {
            onInactive()
        }
    }

    /**
     * 检查指定IP的SMB端口是否开放
     */
    internal fun isSmbPortOpen(ip: String, timeoutMs: Int): Boolean {
        // Plain TCP connect to port 445 with the given timeout. Refused, timed-out and unreachable
        // connects all return false, and use closes the socket in every case.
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
     * 快速SMB服务验证
     */
    internal fun quickSmbVerify(ip: String): Boolean {
        // Connects to 445 again, allowing 500 ms to connect and 1 s to read, sends a fixed
        // negotiate byte table and reads up to 4 bytes. Any exception, a read timeout included,
        // returns true, so a host whose port opened but then stays silent is still listed.
        return try {
            Socket().use { socket ->
                socket.connect(InetSocketAddress(ip, 445), 500)
                socket.soTimeout = 1000

                // SMB Negotiate请求
                val smbNegotiate = byteArrayOf(
                    0x00, 0x00, 0x00, 0x85.toByte(),  // NetBIOS头
                    0xFF.toByte(), 0x53, 0x4D, 0x42, 0x72,  // SMB头
                    0, 0, 0, 0, 24, 1, 40, 0, 0, 0, 0, 0, 0,
                    0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 38, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                    0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0
                )

                val input = socket.getInputStream()

                socket.getOutputStream().run {
                    write(smbNegotiate)
                    flush()
                }

                val response = ByteArray(4)
                val bytesRead = input.read(response)

                // read returns -1 at end of stream, which fails the bytesRead test; a first byte
                // other than 0x00 also gives false.
                bytesRead > 0 && response[0].toInt() == 0x00
            }
        } catch (e: Exception) {
            // 出错时仍然认为是SMB设备
            true
        }
    }

    /**
     * 解析主机名
     */
    internal fun resolveHostName(ip: String): String? {
        // getByName on an IP literal does no lookup. hostName then tries a reverse lookup and
        // returns the address text when none is found, and that case is mapped to null.
        return try {
            val address = InetAddress.getByName(ip)
            val hostname = address.hostName
            if (hostname != ip) hostname else null
        } catch (e: Exception) {
            null
        }
    }

    /**
     * 获取本机所有IP地址
     */
    private fun getLocalIpAddresses(): List<String> {
        // Collects IPv4 addresses of up, non-loopback interfaces. Only when none is found does it
        // fall back to the Wi-Fi connection's address.
        val ips = mutableListOf<String>()

        try {
            val interfaces = Collections.list(NetworkInterface.getNetworkInterfaces())

            for (networkInterface in interfaces) {
                if (!networkInterface.isUp || networkInterface.isLoopback) continue

                for (address in Collections.list(networkInterface.inetAddresses)) {
                    if (!address.isLoopbackAddress) {
                        val ip = address
                        if (ip is Inet4Address) {
                            val hostAddress = ip.hostAddress
                            // Addresses under 127. are skipped as a second guard on top of the
                            // loopback checks above.
                            if (hostAddress != null && !hostAddress.startsWith("127.")) {
                                ips.add(hostAddress)
                            }
                        }
                    }
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "获取IP地址失败", e)
        }

        // 如果上面的方法没找到，尝试使用WifiManager获取
        if (ips.isEmpty()) {
            try {
                val wifiManager = requireContext().applicationContext
                    .getSystemService(Context.WIFI_SERVICE) as WifiManager
                val wifiInfo = wifiManager.connectionInfo
                val ipAddress = wifiInfo.ipAddress
                val ip = String.format(
                    "%d.%d.%d.%d",
                    ipAddress and 0xff,
                    (ipAddress shr 8) and 0xff,
                    (ipAddress shr 16) and 0xff,
                    (ipAddress shr 24) and 0xff
                )
                if (ip != "0.0.0.0") {
                    ips.add(ip)
                }
            } catch (e: Exception) {
                Log.e(TAG, "获取WiFi IP失败", e)
            }
        }

        return ips
    }

    /**
     * 取消搜索
     */
    private fun cancelSearch() {
        // Cancelling makes scanNetworkSegment stop at its next batch check and sends
        // searchLanDevices into its quiet cancellation branch. The spinner is hidden and the toast
        // shown here for that reason.
        searchJob?.cancel()
        searchJob = null
        progressBar.visibility = View.GONE
        Toast.makeText(requireContext(), "搜索已取消", Toast.LENGTH_SHORT).show()
    }

    /**
     * 显示发现的设备列表
     */
    private fun showFoundDevicesDialog(devices: List<SmbServer>) {
        // Labels and devices share indexes, so the tapped position selects the matching server.
        val deviceNames = devices.map { it.displayName }.toTypedArray()

        AlertDialog.Builder(requireContext())
            .setTitle("发现 ${devices.size} 个设备")
            .setItems(deviceNames) { _, which ->
                val deviceToAdd = devices[which]
                // Saving a found device reloads the server list. Tapping an item closes the
                // dialog, so each showing adds one device.
                serverPreferences.addServer(deviceToAdd)
                loadServers()
                Toast.makeText(requireContext(), "已添加: ${deviceToAdd.displayName}", Toast.LENGTH_SHORT).show()
            }
            .setNegativeButton("取消", null)
            .show()
    }

    /**
     * 显示帮助对话框
     */
    private fun showHelpDialog() {
        // Static help text; trimIndent removes the blank first and last lines of the raw string.
        AlertDialog.Builder(requireContext())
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
    
    override fun onDestroyView() {
        super.onDestroyView()
        // The client is closed before the binding is cleared; a new client is made on the next
        // onViewCreated.
        smbClient.close()
        _binding = null
    }
    
    // ============ 适配器 ============
    
    inner class ServerAdapter(
        private val onConnect: (SmbServer) -> Unit,
        private val onEdit: (SmbServer) -> Unit,
        private val onDelete: (SmbServer) -> Unit
    ) : RecyclerView.Adapter<ServerAdapter.ViewHolder>() {
        
        /**
         * Replaced whole by submitList, after which notifyDataSetChanged rebinds every row.
         */
        private var servers: List<SmbServer> = emptyList()
        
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
             * Listeners are set again on each bind, so a recycled row always acts on the server it
             * now shows. Tapping the row or its connect button both connect.
             */
            fun bind(server: SmbServer) {
                tvName.text = server.displayName
                tvHost.text = "${server.host}:${server.port}"
                
                btnConnect.setOnClickListener { onConnect(server) }
                btnEdit.setOnClickListener { onEdit(server) }
                btnDelete.setOnClickListener { onDelete(server) }
                
                itemView.setOnClickListener { onConnect(server) }
            }
        }
    }
    
    inner class FileAdapter(
        private val onItemClick: (SmbFileItem) -> Unit
    ) : RecyclerView.Adapter<FileAdapter.ViewHolder>() {

        /**
         * Replaced whole by submitList; rows index into it by adapter position.
         */
        private var files: List<SmbFileItem> = emptyList()

        // 缩略图缓存管理器
        internal val thumbnailCache = ThumbnailCacheManager.getInstance()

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
         * Stops a thumbnail load for a row that has scrolled off, so it does not go on running
         * after the row is reused.
         */
        override fun onViewRecycled(holder: ViewHolder) {
            super.onViewRecycled(holder)
            // 取消正在进行的缩略图加载
            holder.cancelLoad()
        }

        override fun getItemCount() = files.size

        inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            val ivIcon: ImageView = itemView.findViewById(R.id.iv_file_icon)
            private val tvName: TextView = itemView.findViewById(R.id.tv_file_name)
            private val tvInfo: TextView = itemView.findViewById(R.id.tv_file_info)

            // 当前绑定的item
            internal var currentItem: SmbFileItem? = null
            /**
             * The thumbnail load still running for this row, if any; cancelLoad cancels it, and
             * each bind starts over.
             */
            private var currentLoadJob: Job? = null

            /**
             * currentItem is set first, so a load started for an earlier item can see that the row
             * has moved on.
             */
            fun bind(item: SmbFileItem) {
                currentItem = item
                tvName.text = item.name

                // 取消之前的加载任务
                cancelLoad()

                // 清除之前的图标
                ivIcon.setImageDrawable(null)

                // Branch order matches the click handler: directory, image, video, then any other
                // file. Folders and other files are tinted with the primary colour, while image
                // and video placeholders lose their tint so a thumbnail shows in its true colours.
                when {
                    item.isDirectory -> {
                        // 文件夹图标
                        ivIcon.setImageResource(R.drawable.ic_folder_large)
                        ivIcon.setColorFilter(itemView.context.getColor(R.color.primary))
                        tvInfo.text = "文件夹"
                    }
                    item.isImageFile -> {
                        // 图片文件 - 显示默认图标
                        tvInfo.text = item.formattedSize

                        // 设置默认图片图标
                        ivIcon.setImageResource(R.drawable.ic_image_large)
                        ivIcon.setColorFilter(null) // 图片不需要染色

                        Log.d(TAG, "bind: 检测到图片文件，开始加载缩略图: ${item.name}")

                        // 尝试异步加载缩略图
                        loadImageThumbnail(item)
                    }
                    item.isVideoFile -> {
                        // 视频文件 - 显示默认图标
                        tvInfo.text = item.formattedSize

                        // 设置默认视频图标
                        ivIcon.setImageResource(R.drawable.ic_video_large)
                        ivIcon.setColorFilter(null) // 视频不需要染色

                        Log.d(TAG, "bind: 检测到视频文件，开始加载缩略图: ${item.name}")

                        // 尝试异步加载缩略图
                        loadVideoThumbnail(item)
                    }
                    else -> {
                        // 其他文件类型
                        ivIcon.setImageResource(R.drawable.ic_file)
                        ivIcon.setColorFilter(itemView.context.getColor(R.color.primary))
                        tvInfo.text = item.formattedSize
                    }
                }

                itemView.setOnClickListener { onItemClick(item) }
            }
            
            /**
             * 取消当前加载任务
             */
            fun cancelLoad() {
                currentLoadJob?.cancel()
                currentLoadJob = null
            }
            
            /**
             * 加载图片缩略图（使用缩略图缓存服务）
             */
            private fun loadImageThumbnail(item: SmbFileItem) {
                // Without a current server the placeholder icon stays.
                val server = currentServer ?: return

                // 先尝试从缓存获取
                val cachedThumbnail = thumbnailCache.getThumbnailFromCache(server, item.path)
                // A cache hit is applied at once, without starting a coroutine.
                if (cachedThumbnail != null) {
                    Log.d(TAG, "使用缓存的图片缩略图: ${item.name}")
                    ivIcon.clearColorFilter()
                    ivIcon.setImageBitmap(cachedThumbnail)
                    return
                }

                // 保存加载任务，以便回收时取消
                currentLoadJob = lifecycleScope.launch {
                    // Runs in the fragment's lifecycleScope, so it is also cancelled when the
                    // fragment is destroyed, apart from cancelLoad.
                    try {
                        // After the suspend call returns, the bitmap is applied only if
                        // currentItem still has this path, because the holder may have been
                        // rebound in the meantime. A non-null bitmap for a row that has moved on
                        // is dropped without a log.
                        val thumbnail = thumbnailCache.loadImageThumbnail(server, item, smbClient)

                        // 检查item是否还绑定着相同数据
                        if (thumbnail != null && currentItem?.path == item.path) {
                            Log.d(TAG, "图片缩略图加载成功: ${item.name}")
                            ivIcon.clearColorFilter()
                            ivIcon.setImageBitmap(thumbnail)
                        } else if (thumbnail == null) {
                            Log.d(TAG, "图片缩略图加载失败，返回null: ${item.name}")
                        }
                    } catch (e: kotlinx.coroutines.CancellationException) {
                        // 协程被取消是正常情况，不需要处理
                        Log.d(TAG, "图片缩略图加载被取消: ${item.name}")
                    } catch (e: Exception) {
                        Log.e(TAG, "图片缩略图加载失败: ${item.name}", e)
                    }
                }
            }
            
            /**
             * 加载视频缩略图（使用缩略图缓存服务）
             */
            private fun loadVideoThumbnail(item: SmbFileItem) {
                // Same flow as the image loader. The cache is keyed by server and item path for
                // both kinds; only the load call differs.
                val server = currentServer ?: return

                // 先尝试从缓存获取
                val cachedThumbnail = thumbnailCache.getThumbnailFromCache(server, item.path)
                if (cachedThumbnail != null) {
                    Log.d(TAG, "使用缓存的视频缩略图: ${item.name}")
                    ivIcon.clearColorFilter()
                    ivIcon.setImageBitmap(cachedThumbnail)
                    return
                }

                // 保存加载任务，以便回收时取消
                currentLoadJob = lifecycleScope.launch {
                    try {
                        // The same path check against currentItem decides whether the finished
                        // bitmap still belongs to this row.
                        val thumbnail = thumbnailCache.loadVideoThumbnail(server, item, smbClient)

                        // 检查item是否还绑定着相同数据
                        if (thumbnail != null && currentItem?.path == item.path) {
                            Log.d(TAG, "视频缩略图加载成功: ${item.name}")
                            ivIcon.clearColorFilter()
                            ivIcon.setImageBitmap(thumbnail)
                        } else if (thumbnail == null) {
                            Log.d(TAG, "视频缩略图加载失败，返回null: ${item.name}")
                        }
                    } catch (e: kotlinx.coroutines.CancellationException) {
                        // 协程被取消是正常情况，不需要处理
                        Log.d(TAG, "视频缩略图加载被取消: ${item.name}")
                    } catch (e: Exception) {
                        Log.e(TAG, "视频缩略图加载失败: ${item.name}", e)
                    }
                }
            }
        }
    }
}
