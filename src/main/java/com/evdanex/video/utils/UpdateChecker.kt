/*
 * Finds out whether a newer build exists, asks the user about it, downloads the APK with a
 * progress dialog and hands it to installation. checkForUpdate fetches a JSON manifest on the IO
 * dispatcher and returns it only when its versionCode is higher. showUpdateDialog then picks a
 * D-pad TV dialog, an androidx AlertDialog or a framework AlertDialog, and its "立即更新" button posts
 * startDownload. The download callback ends in checkAndRequestInstallPermission, which on Android
 * O+ may park the APK path and UpdateInfo in SharedPreferences until onResumeFromSettings finds
 * the permission granted. isShowingDialog and the process-wide lastPromptedVersionCode keep
 * prompts from stacking or repeating.
 */
package com.evdanex.video.utils

import android.app.Activity
import android.app.Dialog
import android.app.ProgressDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog

import com.evdanex.video.R
import com.evdanex.video.data.model.UpdateInfo
import com.evdanex.video.ui.tv.TvMainActivity
import com.evdanex.video.ui.tv.TvSplashActivity
import com.google.gson.Gson

import java.io.File
import java.net.HttpURLConnection
import java.net.URL

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Every UI path first checks that context is an Activity that is not finishing, so an instance
 * built from a non-Activity context can check for updates but shows nothing. All state below
 * belongs to one instance, except lastPromptedVersionCode and the SharedPreferences file, which
 * outlive it.
 */
class UpdateChecker(private val context: Context) {
    /**
     * Fallback check URL, used only when the bundled config's updateCheckUrl is an empty string.
     */
    private val UPDATE_URL = "https://updates.example/appupdate/update.json"
    
    /**
     * Lazy, so the preferences file is opened only when a pending install is saved, loaded or
     * cleared. The file holds nothing but the two pending-install keys, which lets
     * clearPendingInstall wipe it whole.
     */
    private val pendingPrefs: SharedPreferences by lazy {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    }
    
    /**
     * Cache for the bundled asset config. It is filled only on a successful parse, so a failed
     * read is retried on the next call.
     */
    private var updateConfig: com.evdanex.video.data.model.UpdateConfig? = null
    /**
     * A new helper is created for each download and, lazily, in installApk. The progress dialogs'
     * cancel buttons reach the current download through this field.
     */
    private var downloadHelper: DownloadManagerHelper? = null
    /**
     * In-memory copy of the APK waiting for install permission, mirrored in SharedPreferences by
     * savePendingInstallToPrefs so that it survives a new instance.
     */
    private var pendingInstallFile: File? = null
    /**
     * Set by startDownload before any download or reuse, so savePendingInstallToPrefs can persist
     * the info needed to offer a re-download later.
     */
    private var pendingUpdateInfo: UpdateInfo? = null
    /**
     * Makes onResumeFromSettings show the permission-denied dialog only on the first return
     * without permission. It is reset whenever a new download or a new permission request starts.
     */
    private var hasPromptedAfterSettings = false
    /**
     * True from the moment an update dialog is shown until the user declines, opens the web link,
     * or the download ends in success, error, cancel or failure to start. While it is true,
     * showUpdateDialog refuses to open another dialog.
     */
    private var isShowingDialog = false
    /**
     * Phone progress dialog. It is nulled on dismiss, so late progress posts find nothing to
     * update.
     */
    private var progressDialog: ProgressDialog? = null
    
    // TV 版本使用的进度对话框
    private var tvProgressDialog: Dialog? = null
    /**
     * The TV progress views are kept in fields so updateProgressDialog can write into them.
     * dismissTvProgressDialog nulls all of them together.
     */
    private var tvProgressBar: ProgressBar? = null
    private var tvProgressText: TextView? = null
    private var tvProgressMessage: TextView? = null
    
    /**
     * Returns the cached config, or reads update_config.json from assets and parses it with Gson.
     * Any failure, such as a missing asset or bad JSON, yields a default UpdateConfig() that is
     * not cached.
     */
    private fun loadUpdateConfig(): com.evdanex.video.data.model.UpdateConfig {
        return updateConfig ?: try {
            val json = context.assets.open("update_config.json").bufferedReader().use { it.readText() }
            val config = com.google.gson.Gson().fromJson(json, com.evdanex.video.data.model.UpdateConfig::class.java)
            updateConfig = config
            config
        } catch (e: Exception) {
            e.printStackTrace()
            com.evdanex.video.data.model.UpdateConfig()
        }
    }
    
    /**
     * Suspends and runs the HTTP GET on Dispatchers.IO. It returns the parsed UpdateInfo only for
     * HTTP 200 with a strictly higher versionCode: with current 5, a remote 6 is returned and a
     * remote 5 gives null. Non-200 codes, network errors and parse exceptions also give null, so a
     * caller cannot tell "up to date" from "check failed".
     */
    suspend fun checkForUpdate(currentVersionCode: Int): UpdateInfo? {
        Log.d("UpdateChecker", "开始检查更新，当前版本: $currentVersionCode")
        
        val config = loadUpdateConfig()
        // ifEmpty swaps in the fallback only for an empty string; any other configured value is
        // used as given.
        val updateUrl = config.updateCheckUrl.ifEmpty { UPDATE_URL }
        
        Log.d("UpdateChecker", "更新检查URL: $updateUrl")
        
        return withContext(Dispatchers.IO) {
            try {
                val url = URL(updateUrl)
                val connection = url.openConnection() as HttpURLConnection
                // Connect and read are limited to 10 seconds each, so a dead server ends the check
                // with an exception and null instead of hanging the coroutine.
                connection.connectTimeout = 10000
                connection.readTimeout = 10000
                connection.connect()
                
                val responseCode = connection.responseCode
                Log.d("UpdateChecker", "HTTP响应码: $responseCode")
                
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    // The whole body is read into memory and parsed in one go. A body that is not
                    // valid JSON throws and falls into the catch below.
                    val jsonResponse = connection.inputStream.bufferedReader().use { it.readText() }
                    Log.d("UpdateChecker", "响应内容: $jsonResponse")
                    
                    val gson = Gson()
                    val updateInfo = gson.fromJson(jsonResponse, UpdateInfo::class.java)
                    Log.d("UpdateChecker", "解析后的更新信息: versionCode=${updateInfo.versionCode}, versionName=${updateInfo.versionName}")
                    
                    // A manifest whose versionCode is equal to or lower than the current one
                    // counts as "no update", so shipping an older manifest never prompts a
                    // downgrade.
                    if (updateInfo.versionCode > currentVersionCode) {
                        Log.d("UpdateChecker", "发现新版本: ${updateInfo.versionCode} > $currentVersionCode")
                        updateInfo
                    } else {
                        Log.d("UpdateChecker", "当前已是最新版本: ${updateInfo.versionCode} <= $currentVersionCode")
                        null
                    }
                } else {
                    Log.e("UpdateChecker", "HTTP请求失败: $responseCode")
                    null
                }
            } catch (e: Exception) {
                Log.e("UpdateChecker", "检查更新异常", e)
                e.printStackTrace()
                null
            }
        }
    }
    
    /**
     * 显示更新对话框
     * @param updateInfo 更新信息
     * @param onDismiss 对话框关闭时的回调（可选）
     * @param force 是否强制显示（绕过版本检查，用于手动检查更新）
     */
    fun showUpdateDialog(updateInfo: UpdateInfo, onDismiss: (() -> Unit)? = null, force: Boolean = false) {
        // Returns silently unless force is set or this versionCode differs from the last prompted
        // one, and unless the context is a live Activity with no update dialog already up.
        Log.d("UpdateChecker", "尝试显示更新对话框, force=$force, lastPromptedVersionCode=$lastPromptedVersionCode, targetVersionCode=${updateInfo.versionCode}")
        Log.d("UpdateChecker", "context is Activity: ${context is Activity}")
        Log.d("UpdateChecker", "context.isFinishing: ${(context as? Activity)?.isFinishing}")
        Log.d("UpdateChecker", "isShowingDialog: $isShowingDialog")
        
        // 防止同一次进程内对同一版本重复提示（除非是强制检查）
        if (!force && lastPromptedVersionCode == updateInfo.versionCode) {
            Log.d("UpdateChecker", "本进程内已提示过该版本(${updateInfo.versionCode})，跳过")
            return
        }
        
        // lastPromptedVersionCode is recorded before the dialog is built, so a build failure still
        // counts as prompted for this version. Only isShowingDialog is rolled back in the catch.
        if (context is Activity && !context.isFinishing && !isShowingDialog) {
            lastPromptedVersionCode = updateInfo.versionCode
            isShowingDialog = true
            
            val config = loadUpdateConfig()
            
            Log.d("UpdateChecker", "开始构建对话框")
            
            try {
                // AppCompat activities get the androidx dialog so it matches their theme, and all
                // others get the framework one. Both methods switch to the custom TV dialog when
                // the activity is a TV screen.
                if (context is androidx.appcompat.app.AppCompatActivity) {
                    showAppCompatDialog(updateInfo, config, onDismiss)
                } else {
                    showSystemDialog(updateInfo, config, onDismiss)
                }
            } catch (e: Exception) {
                Log.e("UpdateChecker", "显示对话框失败", e)
                e.printStackTrace()
                // 如果显示失败，重置标志
                isShowingDialog = false
            }
        } else {
            Log.w("UpdateChecker", "无法显示对话框: 条件不满足")
        }
    }
    
    /**
     * 检测是否为 TV 版本
     */
    private fun isTvActivity(): Boolean {
        // TV mode is decided only by the concrete class of the context, so another activity
        // running on a TV device gets the phone dialogs.
        return context is TvMainActivity || context is TvSplashActivity
    }
    
    /**
     * 获取 TV 版本的对话框主题
     */
    private fun getTvDialogTheme(): Int {
        return R.style.Theme_EvdaNexVideo_TV_AlertDialog
    }
    
    /**
     * 显示 TV 版本的自定义对话框（支持遥控器导航）
     */
    private fun showTvDialog(
        title: String,
        message: String,
        positiveText: String,
        positiveCallback: (() -> Unit)?,
        negativeText: String? = null,
        negativeCallback: (() -> Unit)? = null,
        neutralText: String? = null,
        neutralCallback: (() -> Unit)? = null,
        cancelable: Boolean = true
    ) {
        // Returns without showing anything when the Activity is gone. Callers have already set
        // isShowingDialog by then.
        if (context !is Activity || context.isFinishing) {
            return
        }
        
        // A plain Dialog with a custom layout is used so the buttons are ordinary focusable views
        // a remote can move between. The negative and neutral buttons are given text, made visible
        // and wired only when their text is non-null.
        val dialog = Dialog(context, android.R.style.Theme_Material_Dialog_Alert)
        val view = LayoutInflater.from(context).inflate(R.layout.dialog_tv_alert, null)
        
        val tvTitle = view.findViewById<TextView>(R.id.tv_title)
        val tvMessage = view.findViewById<TextView>(R.id.tv_message)
        val btnPositive = view.findViewById<Button>(R.id.btn_positive)
        val btnNegative = view.findViewById<Button>(R.id.btn_negative)
        val btnNeutral = view.findViewById<Button>(R.id.btn_neutral)
        
        tvTitle.text = title
        tvMessage.text = message
        
        btnPositive.text = positiveText
        btnPositive.visibility = View.VISIBLE
        // Each button dismisses first, clears the flag and then runs its callback, so the callback
        // can open the next dialog or post a download without being blocked by isShowingDialog.
        btnPositive.setOnClickListener {
            dialog.dismiss()
            isShowingDialog = false
            positiveCallback?.invoke()
        }
        
        if (negativeText != null) {
            btnNegative.text = negativeText
            btnNegative.visibility = View.VISIBLE
            btnNegative.setOnClickListener {
                dialog.dismiss()
                isShowingDialog = false
                negativeCallback?.invoke()
            }
        }
        
        if (neutralText != null) {
            btnNeutral.text = neutralText
            btnNeutral.visibility = View.VISIBLE
            btnNeutral.setOnClickListener {
                dialog.dismiss()
                isShowingDialog = false
                neutralCallback?.invoke()
            }
        }
        
        dialog.setContentView(view)
        dialog.setCancelable(cancelable)
        
        // Back or outside cancel clears the flag and runs the negative callback, like the
        // "later" button.
        dialog.setOnCancelListener {
            isShowingDialog = false
            negativeCallback?.invoke()
        }
        
        // 设置默认焦点到确认按钮，方便遥控器操作
        dialog.setOnShowListener {
            btnPositive.requestFocus()
        }
        
        dialog.show()
    }
    
    /**
     * The web button appears when update.json supplies a URL, whatever the config says, or when
     * the config enables it and has its own URL. The URL from update.json wins. Example: an empty
     * updateInfo.webDownloadUrl, config showWebDownload true and a config URL gives a button that
     * opens the config URL.
     */
    private fun showAppCompatDialog(updateInfo: UpdateInfo, config: com.evdanex.video.data.model.UpdateConfig, onDismiss: (() -> Unit)?) {
        
        // 判断是否显示网页下载按钮（优先使用 update.json 中的配置，如果没有则使用 update_config.json）
        val showWebDownload = updateInfo.webDownloadUrl.isNotEmpty() || 
                (config.showWebDownload && config.webDownloadUrl.isNotEmpty())
        
        val webDownloadUrl = updateInfo.webDownloadUrl.takeIf { it.isNotEmpty() } 
            ?: config.webDownloadUrl
        
        Log.d("UpdateChecker", "AppCompat对话框 - showWebDownload: $showWebDownload, webDownloadUrl: $webDownloadUrl")
        
        // 检测是否为 TV 版本
        if (isTvActivity()) {
            val title = updateInfo.updateTitle
            val message = buildUpdateMessage(updateInfo)
            // Posting lets the dialog finish dismissing before startDownload checks the Activity
            // and opens the progress dialog.
            val positiveCallback: () -> Unit = {
                Handler(Looper.getMainLooper()).post {
                    startDownload(updateInfo)
                }
            }
            // A forced update from either update.json or the config removes the "later" button
            // and, through cancelable below, back and outside-touch cancel as well. That leaves
            // only "立即更新" and possibly the web button.
            val negativeCallback: (() -> Unit)? = if (updateInfo.forceUpdate || config.forceUpdate) {
                null
            } else {
                {
                    isShowingDialog = false
                    onDismiss?.invoke()
                }
            }
            val negativeText = if (updateInfo.forceUpdate || config.forceUpdate) {
                null
            } else {
                "稍后更新"
            }
            
            // The web button closes the dialog and clears the flag but does not run onDismiss,
            // unlike "later".
            val thirdButtonText = if (showWebDownload && webDownloadUrl.isNotEmpty()) {
                "网页下载"
            } else null
            val thirdButtonCallback: (() -> Unit)? = if (showWebDownload && webDownloadUrl.isNotEmpty()) {
                {
                    isShowingDialog = false
                    openWebDownload(webDownloadUrl)
                }
            } else null
            
            showTvDialog(
                title = title,
                message = message,
                positiveText = "立即更新",
                positiveCallback = positiveCallback,
                negativeText = negativeText,
                negativeCallback = negativeCallback,
                neutralText = thirdButtonText,
                neutralCallback = thirdButtonCallback,
                cancelable = !updateInfo.forceUpdate && !config.forceUpdate
            )
            // Returns so the phone builder below is not also shown.
            return
        }
        
        // 手机版本使用系统对话框
        val builder = AlertDialog.Builder(context)
            .setTitle(updateInfo.updateTitle)
            .setMessage(buildUpdateMessage(updateInfo))
            .setPositiveButton("立即更新") { dialog, _ ->
                // 通过 Handler 延后启动下载
                Handler(Looper.getMainLooper()).post {
                    // The positive button leaves isShowingDialog set. startDownload clears it on
                    // each of its exits, keeping a second prompt out while the download runs.
                    startDownload(updateInfo)
                }
            }
        
        // 如果有网页下载地址，添加网页下载按钮
        if (showWebDownload && webDownloadUrl.isNotEmpty()) {
            // The neutral slot is used for the web link, so the dialog can show up to three
            // buttons: update, web and later.
            Log.d("UpdateChecker", "添加网页下载按钮: $webDownloadUrl")
            builder.setNeutralButton("网页下载") { dialog, _ ->
                isShowingDialog = false
                openWebDownload(webDownloadUrl)
            }
        }
        
        // When the update is not forced, both "later" and back/outside cancel clear the flag and
        // call onDismiss. When it is forced, the dialog cannot be cancelled and only its buttons
        // close it.
        if (!updateInfo.forceUpdate && !config.forceUpdate) {
            builder.setNegativeButton("稍后更新") { dialog, _ ->
                isShowingDialog = false
                onDismiss?.invoke()
            }
                .setCancelable(true)
                .setOnCancelListener {
                    isShowingDialog = false
                    onDismiss?.invoke()
                }
        } else {
            builder
                .setCancelable(false)
        }
        
        Log.d("UpdateChecker", "准备显示AppCompat对话框")
        // show() creates and displays the dialog. Its reference is only logged; button handlers do
        // the rest of the work.
        val dialog = builder.show()
        Log.d("UpdateChecker", "AppCompat对话框显示成功: $dialog")
    }
    
    /**
     * Mirrors showAppCompatDialog but uses android.app.AlertDialog for activities that are not
     * AppCompatActivity. The web-button, forced-update and TV rules are identical, so a change in
     * one method needs the same change here.
     */
    private fun showSystemDialog(updateInfo: UpdateInfo, config: com.evdanex.video.data.model.UpdateConfig, onDismiss: (() -> Unit)?) {
        
        // 判断是否显示网页下载按钮（优先使用 update.json 中的配置，如果没有则使用 update_config.json）
        val showWebDownload = updateInfo.webDownloadUrl.isNotEmpty() || 
                (config.showWebDownload && config.webDownloadUrl.isNotEmpty())
        
        val webDownloadUrl = updateInfo.webDownloadUrl.takeIf { it.isNotEmpty() } 
            ?: config.webDownloadUrl
        
        Log.d("UpdateChecker", "系统对话框 - showWebDownload: $showWebDownload, webDownloadUrl: $webDownloadUrl")
        
        // 检测是否为 TV 版本
        if (isTvActivity()) {
            // Same TV branch as in showAppCompatDialog: the "later" button and cancelability are
            // dropped when either source forces the update.
            val title = updateInfo.updateTitle
            val message = buildUpdateMessage(updateInfo)
            val positiveCallback: () -> Unit = {
                Handler(Looper.getMainLooper()).post {
                    startDownload(updateInfo)
                }
            }
            val negativeCallback: (() -> Unit)? = if (updateInfo.forceUpdate || config.forceUpdate) {
                null
            } else {
                {
                    isShowingDialog = false
                    onDismiss?.invoke()
                }
            }
            val negativeText = if (updateInfo.forceUpdate || config.forceUpdate) {
                null
            } else {
                "稍后更新"
            }
            
            // The web button clears the flag and opens the browser without calling onDismiss.
            val thirdButtonText = if (showWebDownload && webDownloadUrl.isNotEmpty()) {
                "网页下载"
            } else null
            val thirdButtonCallback: (() -> Unit)? = if (showWebDownload && webDownloadUrl.isNotEmpty()) {
                {
                    isShowingDialog = false
                    openWebDownload(webDownloadUrl)
                }
            } else null
            
            showTvDialog(
                title = title,
                message = message,
                positiveText = "立即更新",
                positiveCallback = positiveCallback,
                negativeText = negativeText,
                negativeCallback = negativeCallback,
                neutralText = thirdButtonText,
                neutralCallback = thirdButtonCallback,
                cancelable = !updateInfo.forceUpdate && !config.forceUpdate
            )
            // Returns so the framework builder below is not also shown.
            return
        }
        
        // 手机版本使用系统对话框
        val builder = android.app.AlertDialog.Builder(context)
            .setTitle(updateInfo.updateTitle)
            .setMessage(buildUpdateMessage(updateInfo))
            .setPositiveButton("立即更新") { dialog, _ ->
                // 通过 Handler 延后启动下载
                Handler(Looper.getMainLooper()).post {
                    // Posted so the dialog's own dismissal completes before startDownload checks
                    // the Activity state.
                    startDownload(updateInfo)
                }
            }
        
        // 如果有网页下载地址，添加网页下载按钮
        if (showWebDownload && webDownloadUrl.isNotEmpty()) {
            // The web button is added in the neutral slot beside update and, when not forced,
            // later.
            Log.d("UpdateChecker", "添加网页下载按钮: $webDownloadUrl")
            builder.setNeutralButton("网页下载") { dialog, _ ->
                isShowingDialog = false
                openWebDownload(webDownloadUrl)
            }
        }
        
        // A forced update from either source makes this dialog non-cancelable and leaves out
        // "later".
        if (!updateInfo.forceUpdate && !config.forceUpdate) {
            builder.setNegativeButton("稍后更新") { dialog, _ ->
                isShowingDialog = false
                onDismiss?.invoke()
            }
                .setCancelable(true)
                .setOnCancelListener {
                    isShowingDialog = false
                    onDismiss?.invoke()
                }
        } else {
            builder
                .setCancelable(false)
        }
        
        Log.d("UpdateChecker", "准备显示系统对话框")
        // The framework builder's show() both creates and displays the dialog.
        val dialog = builder.show()
        Log.d("UpdateChecker", "系统对话框显示成功: $dialog")
    }
    
    /**
     * 打开网页下载地址
     */
    private fun openWebDownload(url: String) {
        // Opens the URL with ACTION_VIEW in a new task. Failures such as no activity to handle it
        // or a malformed URI are caught and shown as a short toast carrying the exception message.
        try {
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
        } catch (e: Exception) {
            e.printStackTrace()
            android.widget.Toast.makeText(context, "无法打开浏览器: ${e.message}", android.widget.Toast.LENGTH_SHORT).show()
        }
    }
    
    /**
     * Example: versionName "1.2" and fileSize 5242880 give "新版本: 1.2\n大小: 5.00 MB\n\n" followed by
     * the log and a newline. The size line is omitted when fileSize is 0 or negative.
     * updateMessage is used only when updateLog is empty, and may itself be empty.
     */
    private fun buildUpdateMessage(updateInfo: UpdateInfo): String {
        return buildString {
            append("新版本: ${updateInfo.versionName}\n")
            if (updateInfo.fileSize > 0) {
                append("大小: ${formatFileSize(updateInfo.fileSize)}\n")
            }
            append("\n")
            // 优先显示 updateLog，如果没有则显示 updateMessage
            val log = updateInfo.updateLog.takeIf { it.isNotEmpty() } ?: updateInfo.updateMessage
            append(log)
            append("\n")
        }
    }
    
    private fun startDownload(updateInfo: UpdateInfo) {
        // 再次检查 context 是否仍然有效
        if (context !is Activity || context.isFinishing || context.isDestroyed) {
            // This runs from a posted Runnable, so the Activity may have finished in between. The
            // flag is cleared so a later prompt is not blocked forever.
            isShowingDialog = false
            return
        }
        
        // A blank downloadUrl ends the flow with a toast, and no progress dialog is opened.
        if (updateInfo.downloadUrl.isBlank()) {
            isShowingDialog = false
            Toast.makeText(context, "下载链接无效", Toast.LENGTH_SHORT).show()
            return
        }
        
        // Remembered before the reuse check, so a permission request for a reused file can still
        // persist the info.
        pendingUpdateInfo = updateInfo
        hasPromptedAfterSettings = false
        
        // The name depends only on versionName, e.g. "1.2" gives "EvdaNex_update_v1.2.apk", so
        // the same versionName reuses the same file.
        val fileName = "EvdaNex_update_v${updateInfo.versionName}.apk"
        
        // 检查文件是否已存在（如果已下载过，直接使用）
        val updatesDir = java.io.File(context.filesDir, "updates")
        // Files land in the app-private filesDir/updates folder.
        if (!updatesDir.exists()) {
            updatesDir.mkdirs()
        }
        // The same name always maps to the same path, so a later download for this versionName
        // writes to the file checked here.
        val file = java.io.File(updatesDir, fileName)
        
        // A non-empty file is reused when no size is given (fileSize 0 or below) or its length
        // matches exactly. Example: fileSize 1000 with an 800-byte file falls through to a fresh
        // download, while fileSize 0 with any non-empty file installs it directly.
        if (file.exists() && file.length() > 0) {
            // 文件已存在，检查大小是否匹配（如果指定了）
            if (updateInfo.fileSize <= 0 || file.length() == updateInfo.fileSize) {
                android.util.Log.d("UpdateChecker", "发现已下载的 APK 文件，跳过下载: ${file.absolutePath}")
                // 文件已存在，直接检查权限并安装
                isShowingDialog = false
                checkAndRequestInstallPermission(file)
                return
            }
        }
        
        // 文件不存在或大小不匹配，开始下载
        try {
            // A new helper replaces any earlier one, so cancel buttons and cleanup act on this
            // download only.
            downloadHelper = DownloadManagerHelper(context)
            // 显示进度对话框
            showProgressDialog(updateInfo)
            
            // The result is Boolean?, and anything other than true, including null, is treated
            // below as a failed start.
            val downloadStarted = downloadHelper?.startDownload(
                url = updateInfo.downloadUrl,
                fileName = fileName,
                expectedSize = updateInfo.fileSize,
                expectedMd5 = updateInfo.fileMd5,
                downloadCallback = object : DownloadManagerHelper.DownloadCallback {
                // The callbacks are not assumed to run on the main thread, so each one posts its
                // UI work to the main looper and skips it once the Activity is gone.
                override fun onProgress(progress: Int, downloadedBytes: Long, totalBytes: Long) {
                    // 确保在主线程更新UI
                    Handler(Looper.getMainLooper()).post {
                        // 检查 context 有效性
                        if (context !is Activity || context.isFinishing || context.isDestroyed) {
                            return@post
                        }
                        updateProgressDialog(progress, downloadedBytes, totalBytes)
                    }
                }
                
                // The progress dialog is closed and the flag cleared before the Activity check, so
                // a finished Activity cannot leave either one stuck.
                override fun onSuccess(file: File) {
                    // 确保在主线程更新UI
                    Handler(Looper.getMainLooper()).post {
                        // 下载完成，关闭进度对话框
                        dismissProgressDialog()
                        
                        // 检查 context 有效性
                        isShowingDialog = false
                        if (context !is Activity || context.isFinishing || context.isDestroyed) {
                            return@post
                        }
                        
                        checkAndRequestInstallPermission(file)
                    }
                }
                
                // The helper's error text is shown as given in a long toast. The flag is reset, so
                // the user can be prompted again.
                override fun onError(error: String) {
                    // 确保在主线程更新UI
                    Handler(Looper.getMainLooper()).post {
                        // 关闭进度对话框
                        dismissProgressDialog()
                        
                        // 检查 context 有效性
                        isShowingDialog = false
                        if (context !is Activity || context.isFinishing) {
                            return@post
                        }
                        
                        Toast.makeText(context, error, Toast.LENGTH_LONG).show()
                    }
                }
                
                // Also reached after the user presses cancel on either progress dialog, provided
                // the helper reports the cancellation.
                override fun onCancelled() {
                    // 确保在主线程更新UI
                    Handler(Looper.getMainLooper()).post {
                        // 关闭进度对话框
                        dismissProgressDialog()
                        
                        // 检查 context 有效性
                        isShowingDialog = false
                        if (context !is Activity || context.isFinishing) {
                            return@post
                        }
                        
                        Toast.makeText(context, "下载已取消", Toast.LENGTH_SHORT).show()
                    }
                }
            })
            
            // 如果下载启动失败，关闭进度对话框并重置标志
            if (downloadStarted != true) {
                // The start failed without throwing: the dialog is closed and the flag cleared,
                // and no toast is shown.
                dismissProgressDialog()
                isShowingDialog = false
            }
        } catch (e: Exception) {
            // Catches exceptions from building the helper, showing the progress dialog or starting
            // the download, and then cleans up the same way onError does.
            e.printStackTrace()
            // 关闭进度对话框
            dismissProgressDialog()
            
            // 检查 context 有效性
            isShowingDialog = false
            if (context !is Activity || context.isFinishing) {
                return
            }
            
            Toast.makeText(context, "启动下载失败: ${e.message}", Toast.LENGTH_SHORT).show()
        }
    }
    
    /**
     * On API 26+ without install permission, the APK is recorded in memory and in preferences, an
     * explanation dialog is shown, and the method returns. Installation then waits for
     * onResumeFromSettings. Below API 26, or with permission granted, it installs at once.
     */
    private fun checkAndRequestInstallPermission(file: File) {
        Log.d("UpdateChecker", "检查安装权限")
        // 在访问系统服务前检查 context 有效性
        if (context !is Activity || context.isFinishing || context.isDestroyed) {
            Log.w("UpdateChecker", "Activity状态不正确，无法检查权限")
            return
        }
        
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val canInstall = context.packageManager.canRequestPackageInstalls()
            Log.d("UpdateChecker", "是否可以安装: $canInstall")
            if (!canInstall) {
                // 需要请求安装权限，先记录待安装的 APK（应用关闭后可恢复）
                pendingInstallFile = file
                hasPromptedAfterSettings = false
                // Saved before the dialog so the pending install survives the process being killed
                // while the user is in the settings screen.
                savePendingInstallToPrefs(file)
                
                Log.d("UpdateChecker", "显示权限请求对话框")
                try {
                    showPermissionDialog()
                } catch (e: Exception) {
                    Log.e("UpdateChecker", "显示权限对话框失败", e)
                    e.printStackTrace()
                }
                return
            }
        }
        
        // 有权限，直接安装
        Log.d("UpdateChecker", "有安装权限，直接安装")
        installApk(file)
    }
    
    /**
     * Stores the APK's absolute path and UpdateInfo as JSON. When pendingUpdateInfo is null the
     * JSON is null, and putString with a null value removes that key. apply() writes
     * asynchronously.
     */
    private fun savePendingInstallToPrefs(file: File) {
        try {
            // 保存更新信息（用于应用关闭后恢复）
            val json = pendingUpdateInfo?.let { updateInfo ->
                Gson().toJson(updateInfo)
            }
            
            val editor = pendingPrefs.edit()
            editor.putString(KEY_PENDING_APK_PATH, file.absolutePath)
            editor.putString(KEY_PENDING_UPDATE_INFO, json)
            
            editor.apply()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
    
    /**
     * Returns null only when no path is stored. The UpdateInfo half is null when the JSON is
     * missing, empty or unparseable. The file may no longer exist, and the caller checks that.
     */
    private fun loadPendingInstallFromPrefs(): Pair<File, UpdateInfo?>? {
        val path = pendingPrefs.getString(KEY_PENDING_APK_PATH, null) ?: return null
        val file = File(path)
        
        val json = pendingPrefs.getString(KEY_PENDING_UPDATE_INFO, null)
        val updateInfo = try {
            if (json != null && json.isNotEmpty()) {
                Gson().fromJson(json, UpdateInfo::class.java)
            } else {
                null
            }
        } catch (e: Exception) {
            null
        }
        
        return Pair(file, updateInfo)
    }
    
    /**
     * Resets both the memory copy and the whole preferences file, which holds only pending-install
     * keys.
     */
    private fun clearPendingInstall() {
        pendingInstallFile = null
        pendingUpdateInfo = null
        hasPromptedAfterSettings = false
        try {
            pendingPrefs.edit().clear().apply()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
    
    /**
     * Non-cancelable, so the user must choose. "Cancel" only shows a toast, and the pending state
     * stays saved, so a later onResumeFromSettings can still install if permission is granted some
     * other way.
     */
    private fun showPermissionDialog() {
        // 检测是否为 TV 版本
        if (isTvActivity()) {
            showTvDialog(
                title = "需要安装权限",
                message = "为了安装更新，需要您授予安装应用的权限。请在设置中开启此权限。",
                positiveText = "去开启",
                positiveCallback = {
                    openInstallSettings()
                },
                negativeText = "取消",
                negativeCallback = {
                    Toast.makeText(context, "已取消安装", Toast.LENGTH_SHORT).show()
                },
                neutralText = null,
                neutralCallback = null,
                cancelable = false
            )
            return
        }
        
        if (context is androidx.appcompat.app.AppCompatActivity) {
            val dialog = AlertDialog.Builder(context)
                .setTitle("需要安装权限")
                .setMessage("为了安装更新，需要您授予安装应用的权限。请在设置中开启此权限。")
                .setPositiveButton("去开启") { dialog, _ ->
                    openInstallSettings()
                }
                .setNegativeButton("取消") { dialog, _ ->
                    Toast.makeText(context, "已取消安装", Toast.LENGTH_SHORT).show()
                }
                .setCancelable(false)
                .show()
        } else {
            val dialog = android.app.AlertDialog.Builder(context)
                .setTitle("需要安装权限")
                .setMessage("为了安装更新，需要您授予安装应用的权限。请在设置中开启此权限。")
                .setPositiveButton("去开启") { dialog, _ ->
                    openInstallSettings()
                }
                .setNegativeButton("取消") { dialog, _ ->
                    Toast.makeText(context, "已取消安装", Toast.LENGTH_SHORT).show()
                }
                .setCancelable(false)
                .show()
        }
    }
    
    private fun openInstallSettings() {
        // Opens this app's own "install unknown apps" page through a package: URI. It is reached
        // only from flows that run on API 26+, where this settings action exists.
        val intent = Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES)
        intent.data = Uri.parse("package:${context.packageName}")
        
        try {
            context.startActivity(intent)
        } catch (e: Exception) {
            e.printStackTrace()
            Toast.makeText(context, "无法打开设置", Toast.LENGTH_SHORT).show()
        }
    }
    
    /**
     * A helper is created when missing, for example after onResumeFromSettings restored the
     * pending file in a fresh instance that never downloaded.
     */
    private fun installApk(file: File) {
        // 仅在 Activity 仍有效时提示
        if (context is Activity && !context.isFinishing) {
            Toast.makeText(context, "下载完成，开始安装", Toast.LENGTH_SHORT).show()
        }
        
        // 确保 downloadHelper 已初始化
        if (downloadHelper == null) {
            downloadHelper = DownloadManagerHelper(context)
        }
        downloadHelper?.installApk(file)
    }
    
    /**
     * 当用户从设置页面返回时调用此方法
     * 检查是否有待安装的 APK 文件，如果有则尝试安装
     */
    fun onResumeFromSettings() {
        // 优先使用内存中的数据，如果没有则从持久化存储中恢复
        var file = pendingInstallFile
        // Memory takes priority. Preferences are consulted only when no file is held in memory,
        // such as in a new instance after the process restarted.
        var updateInfo = pendingUpdateInfo
        
        // Restored values are copied back into the fields, so a later clearPendingInstall or
        // repeat call sees them.
        if (file == null) {
            // 尝试从持久化存储中恢复（应用关闭后重新打开的情况）
            val savedData = loadPendingInstallFromPrefs()
            if (savedData != null) {
                file = savedData.first
                updateInfo = savedData.second
                
                // 恢复到内存中
                pendingInstallFile = file
                pendingUpdateInfo = updateInfo
            }
        }
        
        // Without a pending file this does nothing, so it can be called on every resume.
        if (file != null) {
            // 检查 context 状态
            if (context !is Activity || context.isFinishing || context.isDestroyed) {
                Log.w("UpdateChecker", "Activity 状态不正确，跳过 onResumeFromSettings")
                return
            }
            // Below API 26 there is no per-app install permission, so the saved file is treated as
            // installable.
            val canInstall = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.packageManager.canRequestPackageInstalls()
            } else {
                true
            }
            if (canInstall) {
                // 获得了安装权限，检查 APK 文件是否存在
                if (!file.exists()) {
                    // The file is gone, for example because app data was cleared. State is cleared
                    // first so the dead path is not retried, and the saved UpdateInfo, if any, is
                    // used to offer a re-download.
                    Log.w("UpdateChecker", "待安装 APK 文件不存在: ${file.absolutePath}")
                    // 文件不存在，清理状态并尝试重新下载
                    clearPendingInstall()
                    showApkFileMissingDialog(updateInfo)
                    return
                }
                // 使用保存的 file 引用触发安装
                android.util.Log.d("UpdateChecker", "权限已授予，使用已保存的路径触发安装: ${file.absolutePath}")
                // The pending state is cleared right after the install is handed off, whether or
                // not the user completes it in the installer.
                installApk(file)
                // 安装触发后清理状态
                clearPendingInstall()
                return
            } else {
                // 只在首次检测到没有权限时提示
                if (!hasPromptedAfterSettings) {
                    // Only the first return without permission shows the dialog. Later returns
                    // stay silent until a new download or permission request resets the flag.
                    hasPromptedAfterSettings = true
                    android.util.Log.d("UpdateChecker", "用户未授权安装权限，保留 APK 文件以便再次尝试")
                    showPermissionDeniedDialog()
                }
            }
        }
    }
    
    /**
     * Both buttons leave the pending state in place, so returning from settings again retries the
     * install. On TV, "取消" just closes the dialog because no callback is passed.
     */
    private fun showPermissionDeniedDialog() {
        // 检测是否为 TV 版本
        if (isTvActivity()) {
            showTvDialog(
                title = "需要安装权限",
                message = "尚未授予安装权限，已下载的安装包已保留。是否前往设置开启权限后再次安装？",
                positiveText = "去开启",
                positiveCallback = {
                    openInstallSettings()
                },
                negativeText = "取消",
                negativeCallback = null,
                neutralText = null,
                neutralCallback = null,
                cancelable = false
            )
            return
        }
        
        if (context is androidx.appcompat.app.AppCompatActivity) {
            AlertDialog.Builder(context)
                .setTitle("需要安装权限")
                .setMessage("尚未授予安装权限，已下载的安装包已保留。是否前往设置开启权限后再次安装？")
                .setPositiveButton("去开启") { dialog, _ ->
                    openInstallSettings()
                }
                .setNegativeButton("取消") { dialog, _ ->
                    // 不清理，保留文件允许再次尝试
                }
                .setCancelable(false)
                .show()
        } else {
            android.app.AlertDialog.Builder(context)
                .setTitle("需要安装权限")
                .setMessage("尚未授予安装权限，已下载的安装包已保留。是否前往设置开启权限后再次安装？")
                .setPositiveButton("去开启") { dialog, _ ->
                    openInstallSettings()
                }
                .setNegativeButton("取消") { dialog, _ ->
                    // 不清理，保留文件允许再次尝试
                }
                .setCancelable(false)
                .show()
        }
    }
    
    /**
     * Without UpdateInfo or a usable URL, only a toast is shown. Otherwise "重新下载" posts
     * startDownload, which runs the whole flow again, including the check for a reusable file.
     */
    private fun showApkFileMissingDialog(updateInfo: UpdateInfo?) {
        if (updateInfo == null || updateInfo.downloadUrl.isBlank()) {
            // 没有下载链接，无法重新下载
            Toast.makeText(context, "安装包已被清理，请重新检查更新", Toast.LENGTH_LONG).show()
            return
        }
        
        // 检测是否为 TV 版本
        if (isTvActivity()) {
            // Non-cancelable: the user must pick re-download or cancel. Cancel drops the update
            // until the next check because the pending state was already cleared.
            showTvDialog(
                title = "安装包缺失",
                message = "安装包文件已被系统清理，需要重新下载。是否立即重新下载？",
                positiveText = "重新下载",
                positiveCallback = {
                    // 重新下载
                    Handler(Looper.getMainLooper()).post {
                        startDownload(updateInfo)
                    }
                },
                negativeText = "取消",
                negativeCallback = null,
                neutralText = null,
                neutralCallback = null,
                cancelable = false
            )
            return
        }
        
        if (context is androidx.appcompat.app.AppCompatActivity) {
            AlertDialog.Builder(context)
                .setTitle("安装包缺失")
                .setMessage("安装包文件已被系统清理，需要重新下载。是否立即重新下载？")
                .setPositiveButton("重新下载") { dialog, _ ->
                    // 重新下载
                    // 使用 Handler 确保在下一帧执行
                    Handler(Looper.getMainLooper()).post {
                        // Posting keeps the dialog's dismissal ahead of startDownload's Activity
                        // check and progress dialog.
                        startDownload(updateInfo)
                    }
                }
                .setNegativeButton("取消") { dialog, _ ->
                }
                .setCancelable(false)
                .show()
        } else {
            android.app.AlertDialog.Builder(context)
                .setTitle("安装包缺失")
                .setMessage("安装包文件已被系统清理，需要重新下载。是否立即重新下载？")
                .setPositiveButton("重新下载") { dialog, _ ->
                    // 重新下载
                    // 使用 Handler 确保在下一帧执行
                    Handler(Looper.getMainLooper()).post {
                        // Same deferral as the AppCompat branch: startDownload runs after the
                        // dialog has closed.
                        startDownload(updateInfo)
                    }
                }
                .setNegativeButton("取消") { dialog, _ ->
                }
                .setCancelable(false)
                .show()
        }
    }
    
    /**
     * Phone path: a horizontal 0..100 bar that back cannot dismiss. Its "取消" button asks the
     * helper to cancel, and AlertDialog buttons close the dialog on click.
     */
    private fun showProgressDialog(updateInfo: UpdateInfo) {
        if (context !is Activity || context.isFinishing) {
            return
        }
        
        // TV 版本使用自定义进度对话框
        if (isTvActivity()) {
            // Returns after the TV dialog so the phone ProgressDialog is never created alongside
            // it.
            showTvProgressDialog(updateInfo)
            return
        }
        
        try {
            progressDialog = ProgressDialog(context).apply {
                setTitle("下载更新")
                setMessage("正在下载 ${updateInfo.versionName}...")
                setProgressStyle(ProgressDialog.STYLE_HORIZONTAL)
                setCancelable(false)
                max = 100
                progress = 0
                
                // 取消按钮，取消当前下载
                setButton(DialogInterface.BUTTON_NEGATIVE, "取消") { _, _ ->
                    downloadHelper?.cancelDownload()
                }
                
                show()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
    
    /**
     * TV 版本的进度对话框
     */
    private fun showTvProgressDialog(updateInfo: UpdateInfo) {
        if (context !is Activity || context.isFinishing) {
            return
        }
        
        try {
            // Built like showTvDialog, with a custom layout so the cancel button can take remote
            // focus. The views are kept in fields for updateProgressDialog.
            tvProgressDialog = Dialog(context, android.R.style.Theme_Material_Dialog_Alert)
            val view = LayoutInflater.from(context).inflate(R.layout.dialog_tv_progress, null)
            
            tvProgressMessage = view.findViewById(R.id.tv_message)
            tvProgressBar = view.findViewById(R.id.progress_bar)
            tvProgressText = view.findViewById(R.id.tv_progress_text)
            val btnCancel: Button = view.findViewById(R.id.btn_cancel)
            
            tvProgressMessage?.text = "正在下载 ${updateInfo.versionName}..."
            tvProgressBar?.max = 100
            tvProgressBar?.progress = 0
            tvProgressText?.text = ""
            
            // A plain Dialog does not close itself on a button click, so cancel dismisses it here
            // as well as stopping the download.
            btnCancel.setOnClickListener {
                downloadHelper?.cancelDownload()
                dismissTvProgressDialog()
            }
            
            tvProgressDialog?.setContentView(view)
            tvProgressDialog?.setCancelable(false)
            
            // 设置默认焦点到取消按钮
            tvProgressDialog?.setOnShowListener {
                // Focus goes to cancel, the only control on this dialog.
                btnCancel.requestFocus()
            }
            
            tvProgressDialog?.show()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
    
    /**
     * The TV dialog wins when it exists. progress is expected in 0..100 to match both bars' max.
     * Example: 5 MB of 20 MB at 25 gives "已下载: 5.00 MB / 20.00 MB (25%)". When totalBytes is 0 or
     * unknown, only the bar moves.
     */
    private fun updateProgressDialog(progress: Int, downloadedBytes: Long, totalBytes: Long) {
        // 更新 TV 版本进度对话框
        if (tvProgressDialog != null) {
            try {
                tvProgressBar?.progress = progress
                if (totalBytes > 0) {
                    val downloadedFormatted = formatFileSize(downloadedBytes)
                    val totalFormatted = formatFileSize(totalBytes)
                    tvProgressText?.text = "已下载: $downloadedFormatted / $totalFormatted (${progress}%)"
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
            return
        }
        
        // 更新手机版本进度对话框
        progressDialog?.let { dialog ->
            try {
                // On the phone the message replaces the initial "正在下载" text once byte totals are
                // known.
                dialog.progress = progress
                if (totalBytes > 0) {
                    val downloadedFormatted = formatFileSize(downloadedBytes)
                    val totalFormatted = formatFileSize(totalBytes)
                    dialog.setMessage("已下载: $downloadedFormatted / $totalFormatted (${progress}%)")
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }
    
    /**
     * Closes whichever progress dialog exists and nulls the references. Progress updates that are
     * still queued then find nothing and do nothing.
     */
    private fun dismissProgressDialog() {
        // 关闭 TV 版本进度对话框
        dismissTvProgressDialog()
        
        // 关闭手机版本进度对话框
        progressDialog?.let {
            try {
                if (it.isShowing) {
                    it.dismiss()
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        // Nulled even if dismiss threw, so a broken dialog is never reused.
        progressDialog = null
    }
    
    /**
     * The isShowing check and the catch cover a dialog that is already closed or a window that is
     * already gone.
     */
    private fun dismissTvProgressDialog() {
        tvProgressDialog?.let {
            try {
                if (it.isShowing) {
                    it.dismiss()
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        tvProgressDialog = null
        tvProgressBar = null
        tvProgressText = null
        tvProgressMessage = null
    }
    
    /**
     * Uses 1024-based units with two decimals: 1023 gives "1023 B", 1536 gives "1.50 KB",
     * 3221225472 gives "3.00 GB". String.format uses the default locale, so the decimal separator
     * follows the device's language.
     */
    private fun formatFileSize(size: Long): String {
        return when {
            size >= 1024 * 1024 * 1024 -> String.format("%.2f GB", size / (1024.0 * 1024 * 1024))
            size >= 1024 * 1024 -> String.format("%.2f MB", size / (1024.0 * 1024))
            size >= 1024 -> String.format("%.2f KB", size / 1024.0)
            else -> "$size B"
        }
    }
    
    /**
     * Cancels a running download, closes progress dialogs, clears the flag and wipes the pending
     * install in memory and in preferences. Calling it while an APK waits for permission discards
     * that pending install. lastPromptedVersionCode is left untouched.
     */
    fun cleanup() {
        downloadHelper?.let {
            if (it.isDownloading()) {
                it.cancelDownload()
            }
        }
        dismissProgressDialog()
        isShowingDialog = false
        clearPendingInstall()
    }

    companion object {
        private const val PREFS_NAME = "update_install_pending"
        private const val KEY_PENDING_APK_PATH = "pending_apk_path"
        private const val KEY_PENDING_UPDATE_INFO = "pending_update_info"
        // 记录最近一次已提示过的更新版本, 避免同一进程内重复弹出对话框
        @Volatile
        private var lastPromptedVersionCode: Int = 0
    }
}
