/*
 * Shows the user-center screen: it draws login state and avatar from locally stored preferences,
 * and on every resume it re-checks the session with the server and recomputes the cache size.
 * Buttons lead to login, registration, history, favorites, cache, log and update screens, and a
 * dialog edits download settings. Login and registration results return through onActivityResult
 * and trigger a redraw. The view binding lives only between onCreateView and onDestroyView.
 * Coroutines run in the view lifecycle scope and read the nullable binding field, so late results
 * are dropped once the view is gone.
 */
package com.evdanex.video.ui.user

import android.app.Activity
import android.app.ProgressDialog
import android.content.Intent
import android.graphics.BitmapFactory
import android.os.Bundle
import android.text.format.Formatter
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.evdanex.video.App
import com.evdanex.video.R
import com.evdanex.video.data.preferences.DownloadSettings
import com.evdanex.video.databinding.FragmentUserBinding
import com.evdanex.video.ui.settings.CacheStatsActivity
import com.evdanex.video.ui.settings.LogViewerActivity
import com.evdanex.video.utils.M3U8DownloadManager
import com.evdanex.video.utils.PreferenceHelper
import com.evdanex.video.utils.UpdateChecker
import com.bumptech.glide.Glide
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import com.evdanex.video.data.api.RetrofitClient
import java.net.HttpURLConnection
import java.net.URL

/**
 * 用户中心Fragment
 */
class UserFragment : Fragment() {
    
    /**
     * Set in onCreateView and cleared in onDestroyView so the fragment holds no views after its
     * view is destroyed; asynchronous code reads this nullable field rather than binding.
     */
    private var _binding: FragmentUserBinding? = null
    /**
     * Throws if used outside the view's lifetime, so only code that runs while the view exists may
     * use it.
     */
    private val binding get() = _binding!!
    
    /**
     * Resolved from the application singleton on first use; it holds the session flag and cached
     * profile fields that every UI update reads.
     */
    private val preferenceHelper: PreferenceHelper by lazy {
        App.instance.getPreferenceHelper()
    }
    
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // attachToParent is false because the fragment manager adds the returned root to the
        // container itself.
        _binding = FragmentUserBinding.inflate(inflater, container, false)
        return binding.root
    }
    
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        
        // Draws from local data at once; the server check started in onResume may redraw it later.
        updateUserInfo()
        
        // One button toggles: with a stored session it logs out, otherwise it opens login and
        // waits for the result handled in onActivityResult.
        binding.btnLogin.setOnClickListener {
            if (preferenceHelper.isLoggedIn()) {
                logout()
            } else {
                startActivityForResult(
                    Intent(context, LoginActivity::class.java),
                    REQUEST_LOGIN
                )
            }
        }
        
        // 处理注册事件
        binding.btnRegister.setOnClickListener {
            startActivityForResult(
                Intent(context, RegisterActivity::class.java),
                REQUEST_REGISTER
            )
        }
        
        // History and favorites need a session; without one a prompt is shown and login opens with
        // the same request code, so a successful login also refreshes the header.
        binding.layoutHistory.setOnClickListener {
            if (preferenceHelper.isLoggedIn()) {
                startActivity(Intent(context, WatchHistoryActivity::class.java))
            } else {
                Toast.makeText(context, "请先登录", Toast.LENGTH_SHORT).show()
                startActivityForResult(Intent(context, LoginActivity::class.java), REQUEST_LOGIN)
            }
        }
        
        binding.layoutFavorite.setOnClickListener {
            if (preferenceHelper.isLoggedIn()) {
                startActivity(Intent(context, FavoriteActivity::class.java))
            } else {
                Toast.makeText(context, "请先登录", Toast.LENGTH_SHORT).show()
                startActivityForResult(Intent(context, LoginActivity::class.java), REQUEST_LOGIN)
            }
        }
        
        binding.layoutDownloadSettings.setOnClickListener {
            showDownloadSettingsDialog()
        }
        
        binding.layoutCacheManager.setOnClickListener {
            startActivity(Intent(context, CacheStatsActivity::class.java))
        }
        
        // 检查更新按钮
        binding.layoutCheckUpdate.setOnClickListener {
            checkForUpdateManually()
        }
        
        binding.layoutAbout.setOnClickListener {
            Toast.makeText(context, "StreamHub.example v2.7.9", Toast.LENGTH_SHORT).show()
        }
        
        setupDebugFeatures()
    }
    
    private fun setupDebugFeatures() {
        binding.layoutLogs.setOnClickListener {
            startActivity(Intent(context, LogViewerActivity::class.java))
        }
    }
    
    /**
     * 手动检查更新
     */
    private fun checkForUpdateManually() {
        // Returns before creating any dialog when the fragment is not attached to an activity.
        val activity = activity ?: return
        val updateChecker = UpdateChecker(activity)
        // Not cancelable, so the user waits for the check; both the success path and the exception
        // path dismiss it.
        val progressDialog = ProgressDialog(activity)
        progressDialog.setMessage("正在检查更新...")
        progressDialog.setCancelable(false)
        progressDialog.show()
        
        viewLifecycleOwner.lifecycleScope.launch {
            try {
                // Passes the installed version code read from the package manager; a null result
                // is treated as already up to date.
                val updateInfo = updateChecker.checkForUpdate(activity.packageManager.getPackageInfo(activity.packageName, 0).versionCode)
                progressDialog.dismiss()
                // The isAdded guard stops the update dialog from opening after the fragment has
                // left its activity.
                if (updateInfo != null && isAdded) {
                    updateChecker.showUpdateDialog(updateInfo, force = true)
                } else {
                    Toast.makeText(activity, "已是最新版本", Toast.LENGTH_SHORT).show()
                }
            } catch (e: Exception) {
                // Any exception, including a failed package-info lookup, ends here with the dialog
                // closed and the message shown.
                progressDialog.dismiss()
                Toast.makeText(activity, "检查更新失败: ${e.message}", Toast.LENGTH_SHORT).show()
            }
        }
    }
    
    override fun onResume() {
        super.onResume()
        // Both calls are asynchronous, so each return to this screen revalidates the session and
        // refreshes the cache figure without blocking.
        checkLoginStatus()
        updateCacheSize()
    }
    
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        
        // Login and registration share handling: only RESULT_OK redraws, and canceled results
        // leave the header unchanged.
        if (requestCode == REQUEST_LOGIN || requestCode == REQUEST_REGISTER) {
            if (resultCode == Activity.RESULT_OK) {
                updateUserInfo()
            }
        }
    }
    
    private fun logout() {
        // Local user data is cleared first so the later updateUserInfo sees the logged-out state.
        preferenceHelper.clearUser()
        
        // Clear WebView cookies to ensure logout status
        CookieManager.getInstance().removeAllCookies(null)
        // Writes the cookie store to persistent storage after the removal request.
        CookieManager.getInstance().flush()
        
        updateUserInfo()
        Toast.makeText(context, "已退出登录", Toast.LENGTH_SHORT).show()
    }
    
    /**
     * Treats the server reply as the source of truth for the stored session and overwrites local
     * profile fields with it.
     */
    private fun checkLoginStatus() {
        viewLifecycleOwner.lifecycleScope.launch {
            try {
                val response = RetrofitClient.apiService.getUserInfo()
                
                val data = response.info
                // Only code 1 with non-null info counts as valid. The nickname is preferred over
                // the account name, a missing email or avatar becomes an empty string, and
                // loginTime is reset to now.
                if (response.code == 1 && data != null) {
                    // 更新用户信息到本地
                    preferenceHelper.userId = data.userId
                    preferenceHelper.userName = data.userNickName ?: data.userName
                    preferenceHelper.userEmail = data.userEmail ?: ""
                    val originalAvatarUrl = data.userPortrait ?: ""
                    // The stored avatar is already normalized. A second pass in updateUserInfo
                    // leaves it unchanged, because the result is absolute and no longer holds a
                    // replaced host.
                    val processedAvatarUrl = processAvatarUrl(originalAvatarUrl)
                    preferenceHelper.userAvatar = processedAvatarUrl
                    preferenceHelper.loginTime = System.currentTimeMillis()
                } else if (preferenceHelper.isLoggedIn()) {
                    // 服务端未返回有效用户信息，清除本地登录状态
                    preferenceHelper.clearUser()
                }
                // The view may be gone when the call returns, so it redraws only while the binding
                // exists; on a network error the local state is kept and simply redrawn.
                _binding?.let { updateUserInfo() }
            } catch (e: Exception) {
                e.printStackTrace()
                _binding?.let { updateUserInfo() }
            }
        }
    }
    
    /**
     * Reads local preferences only and writes to binding directly, so it must run while the view
     * exists.
     */
    private fun updateUserInfo() {
        if (preferenceHelper.isLoggedIn()) {
            // 已登录状态，显示用户信息
            binding.tvUserName.text = preferenceHelper.userName
            binding.btnLogin.text = "退出登录"
            // 隐藏注册按钮
            binding.btnRegister.visibility = View.GONE
            // 加载用户头像
            val originalAvatarUrl = preferenceHelper.userAvatar
            val avatarUrl = processAvatarUrl(originalAvatarUrl)
            Log.d("UserFragment", "原始头像URL: $originalAvatarUrl")
            Log.d("UserFragment", "处理后头像URL: $avatarUrl")
            
            // An empty result from processAvatarUrl means no avatar is stored, so the default icon
            // is used.
            if (avatarUrl.isNotEmpty()) {
                // 使用多种方式尝试加载头像
                loadAvatarWithDebug(avatarUrl)
            } else {
                Log.w("UserFragment", "头像URL为空，使用默认头像")
                binding.ivAvatar.setImageResource(R.drawable.ic_user)
            }
        } else {
            // 未登录状态
            binding.tvUserName.text = "未登录"
            binding.btnLogin.text = "登录"
            // 显示注册按钮
            binding.btnRegister.visibility = View.VISIBLE
            binding.ivAvatar.setImageResource(R.drawable.ic_user)
        }
    }
    
    /**
     * 加载头像并记录详细日志
     */
    private fun loadAvatarWithDebug(url: String) {
        Log.d("UserFragment", "开始加载头像: $url")
        
        // 首先尝试正常的 Glide 加载
        try {
            // The request is tied to this fragment's lifecycle; while loading and on a later load
            // failure the default icon shows, and the image is cropped to a circle.
            Glide.with(this)
                .load(url)
                .placeholder(R.drawable.ic_user)
                .error(R.drawable.ic_user)
                .circleCrop()
                .into(binding.ivAvatar)
            
            Log.d("UserFragment", "Glide加载请求已发送")
        } catch (e: Exception) {
            // Reached only when building the request throws at once; failures reported later by
            // Glide show the error drawable instead of reaching this fallback.
            Log.e("UserFragment", "Glide加载异常: ${e.message}")
            e.printStackTrace()
            
            // 如果 Glide 失败，尝试直接使用 HttpURLConnection
            loadAvatarWithUrlConnection(url)
        }
    }
    
    /**
     * 使用 HttpURLConnection 尝试加载图片
     */
    private fun loadAvatarWithUrlConnection(urlString: String) {
        Log.d("UserFragment", "尝试使用 HttpURLConnection 加载: $urlString")
        
        // Runs on the IO dispatcher inside the view lifecycle scope, so destroying the view
        // cancels the download.
        viewLifecycleOwner.lifecycleScope.launch(kotlinx.coroutines.Dispatchers.IO) {
            try {
                val connection = URL(urlString).openConnection() as HttpURLConnection
                connection.doInput = true
                connection.connect()
                // decodeStream returns null for data it cannot decode; use closes the stream
                // before the connection is closed.
                val bitmap = connection.inputStream.use { BitmapFactory.decodeStream(it) }
                connection.disconnect()
                // Views are touched only on the main thread and only while the binding still
                // exists; a null bitmap falls back to the default icon.
                withContext(Dispatchers.Main) {
                    if (bitmap != null) {
                        _binding?.ivAvatar?.setImageBitmap(bitmap)
                    } else {
                        _binding?.ivAvatar?.setImageResource(R.drawable.ic_user)
                    }
                }
            } catch (e: Exception) {
                Log.e("UserFragment", "HttpURLConnection加载异常: ${e.message}")
                withContext(Dispatchers.Main) {
                    _binding?.ivAvatar?.setImageResource(R.drawable.ic_user)
                }
            }
        }
    }
    
    /**
     * 处理头像URL，将cravatar.com替换为中国区可访问的镜像
     */
    private fun processAvatarUrl(avatarUrl: String): String {
        // Empty input stays empty, so callers fall back to the default icon.
        if (avatarUrl.isEmpty()) {
            return ""
        }
        
        // 如果是完整的URL，检查是否需要替换镜像
        if (avatarUrl.startsWith("http://", ignoreCase = true) || avatarUrl.startsWith("https://", ignoreCase = true)) {
            return when {
                // 替换 cn.cravatar.com 为 gravatar.loli.net
                avatarUrl.contains("cn.cravatar.com") -> {
                    avatarUrl.replace("cn.cravatar.com", "gravatar.loli.net")
                }
                // 替换 www.gravatar.com 为 gravatar.loli.net
                avatarUrl.contains("www.gravatar.com") -> {
                    avatarUrl.replace("www.gravatar.com", "gravatar.loli.net")
                }
                // 其他完整URL直接返回
                else -> {
                    avatarUrl
                }
            }
        }
        
        // 如果是相对路径，拼接域名
        return "https://v.streamhub.example/" + avatarUrl.trimStart('/')
    }
    
    /**
     * Loads the current download settings into a custom view; changes are written only when OK is
     * pressed, so Cancel discards slider and switch edits.
     */
    private fun showDownloadSettingsDialog() {
        val context = requireContext()
        val downloadSettings = DownloadSettings(context)
        
        // 创建自定义视图
        val view = LayoutInflater.from(context).inflate(R.layout.dialog_download_settings, null)
        
        // 获取当前设置值
        val maxDownloads = downloadSettings.maxConcurrentDownloads
        val maxSegments = downloadSettings.maxConcurrentSegments
        val wifiOnly = downloadSettings.isWifiOnlyDownload
        val autoResume = downloadSettings.isAutoResumeDownload
        
        // 获取视图控件
        val switchWifiOnly = view.findViewById<androidx.appcompat.widget.SwitchCompat>(R.id.switch_wifi_only)
        val switchAutoResume = view.findViewById<androidx.appcompat.widget.SwitchCompat>(R.id.switch_auto_resume)
        val seekBarDownloads = view.findViewById<android.widget.SeekBar>(R.id.seekbar_downloads)
        val tvDownloadsValue = view.findViewById<android.widget.TextView>(R.id.tv_downloads_value)
        val seekBarSegments = view.findViewById<android.widget.SeekBar>(R.id.seekbar_segments)
        val tvSegmentsValue = view.findViewById<android.widget.TextView>(R.id.tv_segments_value)
        
        // 设置当前值
        switchWifiOnly.isChecked = wifiOnly
        switchAutoResume.isChecked = autoResume
        
        // 设置滑块最大值和当前值
        seekBarDownloads.max = 4  // 1-5 对应 0-4
        // Seek bars start at zero, so progress is the value minus one; for example, 3 concurrent
        // downloads shows as progress 2.
        seekBarDownloads.progress = maxDownloads - 1
        tvDownloadsValue.text = maxDownloads.toString()
        
        seekBarDownloads.setOnSeekBarChangeListener(object : android.widget.SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: android.widget.SeekBar?, progress: Int, fromUser: Boolean) {
                // The label tracks progress + 1 live while dragging, but nothing is saved here.
                tvDownloadsValue.text = (progress + 1).toString()
            }
            
            override fun onStartTrackingTouch(seekBar: android.widget.SeekBar?) {}
            override fun onStopTrackingTouch(seekBar: android.widget.SeekBar?) {}
        })
        
        // The same offset of one applies here: 10 segments maps to progress 9.
        seekBarSegments.max = 9  // 1-10 对应 0-9
        seekBarSegments.progress = maxSegments - 1
        tvSegmentsValue.text = maxSegments.toString()
        
        seekBarSegments.setOnSeekBarChangeListener(object : android.widget.SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: android.widget.SeekBar?, progress: Int, fromUser: Boolean) {
                tvSegmentsValue.text = (progress + 1).toString()
            }
            
            override fun onStartTrackingTouch(seekBar: android.widget.SeekBar?) {}
            override fun onStopTrackingTouch(seekBar: android.widget.SeekBar?) {}
        })
        
        // 创建对话框
        AlertDialog.Builder(context)
            .setTitle("下载设置")
            .setView(view)
            .setPositiveButton("确定") { _, _ ->
                // 保存设置
                val newMaxDownloads = seekBarDownloads.progress + 1
                // Reading progress + 1 back keeps saved values within 1..5 downloads and 1..10
                // segments.
                val newMaxSegments = seekBarSegments.progress + 1
                val newWifiOnly = switchWifiOnly.isChecked
                val newAutoResume = switchAutoResume.isChecked
                
                // All four values are written before the download manager is notified, so it sees
                // a complete set of new settings.
                downloadSettings.maxConcurrentDownloads = newMaxDownloads
                downloadSettings.maxConcurrentSegments = newMaxSegments
                downloadSettings.isWifiOnlyDownload = newWifiOnly
                downloadSettings.isAutoResumeDownload = newAutoResume
                
                // 通知下载管理器设置变更
                M3U8DownloadManager.notifySettingsChanged()
                
                Toast.makeText(context, "设置已保存并立即生效", Toast.LENGTH_SHORT).show()
            }
            .setNegativeButton("取消", null)
            .setNeutralButton("恢复默认") { _, _ ->
                downloadSettings.resetToDefaults()
                
                // 通知下载管理器设置变更
                M3U8DownloadManager.notifySettingsChanged()
                
                // Reset is applied and announced the same way as a save, without reading the
                // sliders.
                Toast.makeText(context, "已恢复默认设置并立即生效", Toast.LENGTH_SHORT).show()
            }
            .show()
    }
    
    private fun updateCacheSize() {
        viewLifecycleOwner.lifecycleScope.launch {
            try {
                // Walks the app cache directory recursively on IO and adds up the length of every
                // regular file; the total is formatted in readable size units for the current
                // locale.
                val cacheSize = withContext(Dispatchers.IO) {
                    // 统计应用缓存目录下所有文件的大小
                    val app = App.instance
                    val totalBytes = app.cacheDir.walkTopDown()
                        .filter { it.isFile }
                        .sumOf { it.length() }
                    Formatter.formatFileSize(app, totalBytes)
                }
                // Sets the text only if the view still exists when the IO work finishes; any
                // failure shows "--" instead.
                _binding?.let { binding ->
                    binding.tvCacheSize.text = cacheSize
                }
            } catch (e: Exception) {
                // 忽略错误，显示默认值
                _binding?.let { binding ->
                    binding.tvCacheSize.text = "--"
                }
            }
        }
    }
    
    override fun onDestroyView() {
        super.onDestroyView()
        // Releases the views; pending coroutine callbacks then see a null binding and skip UI
        // work.
        _binding = null
    }
    
    /**
     * These request codes only need to be distinct so onActivityResult can tell the login and
     * registration results apart.
     */
    companion object {
        const val REQUEST_LOGIN = 1001
        const val REQUEST_REGISTER = 1002
    }
}
