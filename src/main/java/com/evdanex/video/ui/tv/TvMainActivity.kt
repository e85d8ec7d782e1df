/*
 * Hosts the TV home screen: three text tabs along a top bar swap one fragment container between a
 * home, an apps and a user fragment, and two toolbar buttons open search and watch history. Tab
 * focus drives selection, so moving the D-pad onto a tab switches the content. currentNavId is the
 * shared state that switchFragment, the highlight helpers, the back handler and the saved instance
 * state all read or write. Back presses go through handleBackPress, which moves focus and content
 * toward the home tab before offering an exit dialog. An update check starts in onCreate, and the
 * checker is told of each resume and of destroy.
 */
package com.evdanex.video.ui.tv

import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent
import android.widget.ImageButton
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.lifecycleScope

import com.evdanex.video.R
import com.evdanex.video.music.player.MusicPlayerManager
import com.evdanex.video.ui.radio.RadioPlayerManager
import com.evdanex.video.ui.tv.fragment.TvAppsFragment
import com.evdanex.video.ui.tv.fragment.TvHomeFragment
import com.evdanex.video.ui.tv.fragment.TvUserFragment
import com.evdanex.video.utils.UpdateChecker

import kotlinx.coroutines.launch

/**
 * TV主界面Activity
 * 使用Fragment实现导航切换
 */
class TvMainActivity : FragmentActivity() {

    private lateinit var navHome: TextView
    private lateinit var navApps: TextView
    private lateinit var navUser: TextView
    private lateinit var btnSearch: ImageButton
    private lateinit var btnHistory: ImageButton

    /**
     * Each fragment is created on its first visit and kept in these fields, so switching back to a
     * tab reuses the same instance. currentFragment is the one most recently put in the container.
     */
    private var currentFragment: Fragment? = null
    private var homeFragment: TvHomeFragment? = null
    private var appsFragment: TvAppsFragment? = null
    private var userFragment: TvUserFragment? = null

    /**
     * Starts at the home tab. Because currentFragment is still null, the first
     * switchFragment(nav_home) call is not skipped.
     */
    private var currentNavId = R.id.nav_home
    
    // 应用更新检查器
    private lateinit var updateChecker: UpdateChecker
    
    // 退出确认对话框
    private var exitDialog: AlertDialog? = null

    private companion object {
        /**
         * Bundle key under which onSaveInstanceState stores currentNavId for onCreate to read back
         * after recreation.
         */
        const val KEY_CURRENT_NAV_ID = "current_nav_id"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_tv_main)

        initViews()
        setupNavigation()
        setupToolbarButtons()

        // A fresh start builds the home fragment. After recreation, the fragment manager has
        // already restored the last fragment into the container, so only the tab id and its
        // highlight are read back and no new transaction is committed.
        if (savedInstanceState == null) {
            // 默认显示Home
            switchFragment(R.id.nav_home)
        } else {
            currentNavId = savedInstanceState.getInt(KEY_CURRENT_NAV_ID, R.id.nav_home)
            currentFragment = supportFragmentManager.findFragmentById(R.id.fragment_container)
            updateNavSelection(currentNavId)
        }
        
        // 检查应用更新
        checkForUpdate()
    }

    private fun initViews() {
        navHome = findViewById(R.id.nav_home)
        navApps = findViewById(R.id.nav_apps)
        navUser = findViewById(R.id.nav_user)
        btnSearch = findViewById(R.id.btn_search)
        btnHistory = findViewById(R.id.btn_history)
    }

    private fun setupNavigation() {
        navHome.setOnClickListener { switchFragment(R.id.nav_home) }
        // Focus alone switches content: when the D-pad lands on a tab, that tab becomes current.
        // The id check avoids a second switch when focus returns to the tab already shown.
        navHome.setOnFocusChangeListener { _, hasFocus ->
            if (hasFocus && currentNavId != R.id.nav_home) {
                switchFragment(R.id.nav_home)
            }
        }

        navApps.setOnClickListener { switchFragment(R.id.nav_apps) }
        navApps.setOnFocusChangeListener { _, hasFocus ->
            if (hasFocus && currentNavId != R.id.nav_apps) {
                switchFragment(R.id.nav_apps)
            }
        }

        navUser.setOnClickListener { switchFragment(R.id.nav_user) }
        navUser.setOnFocusChangeListener { _, hasFocus ->
            if (hasFocus && currentNavId != R.id.nav_user) {
                switchFragment(R.id.nav_user)
            }
        }

        // 设置初始焦点
        navHome.requestFocus()
    }

    private fun setupToolbarButtons() {
        btnSearch.setOnClickListener {
            startActivity(Intent(this, TvSearchActivity::class.java))
        }
        // While a toolbar button holds focus, no tab is highlighted; when focus leaves the button,
        // the highlight for currentNavId is put back.
        btnSearch.setOnFocusChangeListener { _, hasFocus ->
            if (hasFocus) {
                // 清除所有导航焦点
                clearNavSelection()
            } else {
                // 恢复当前导航焦点
                restoreNavSelection()
            }
        }

        btnHistory.setOnClickListener {
            startActivity(Intent(this, TvWatchHistoryActivity::class.java))
        }
        btnHistory.setOnFocusChangeListener { _, hasFocus ->
            if (hasFocus) {
                clearNavSelection()
            } else {
                restoreNavSelection()
            }
        }
    }

    private fun clearNavSelection() {
        navHome.isSelected = false
        navApps.isSelected = false
        navUser.isSelected = false
    }

    /**
     * Only sets the current tab and relies on an earlier clear for the other two. An id that is
     * not one of the three tabs leaves all of them unselected.
     */
    private fun restoreNavSelection() {
        when (currentNavId) {
            R.id.nav_home -> navHome.isSelected = true
            R.id.nav_apps -> navApps.isSelected = true
            R.id.nav_user -> navUser.isSelected = true
        }
    }

    private fun switchFragment(navId: Int) {
        // Skips the transaction when the requested tab is already showing. On the very first call,
        // currentNavId is already nav_home but currentFragment is null, so the guard lets the call
        // through.
        if (currentNavId == navId && currentFragment != null) return

        currentNavId = navId
        updateNavSelection(navId)

        // An id outside the three tabs returns here without committing any transaction.
        val fragment = when (navId) {
            R.id.nav_home -> {
                if (homeFragment == null) {
                    homeFragment = TvHomeFragment()
                }
                homeFragment!!
            }
            R.id.nav_apps -> {
                if (appsFragment == null) {
                    appsFragment = TvAppsFragment()
                }
                appsFragment!!
            }
            R.id.nav_user -> {
                if (userFragment == null) {
                    userFragment = TvUserFragment()
                }
                userFragment!!
            }
            else -> return
        }

        // replace removes whatever sits in the container and adds the chosen fragment. commit only
        // schedules the transaction, so currentFragment is updated before the transaction actually
        // runs.
        supportFragmentManager.beginTransaction()
            .replace(R.id.fragment_container, fragment)
            .commit()

        currentFragment = fragment
    }

    /**
     * Clears all three highlights and then sets the one for selectedId, so exactly one tab shows
     * as selected when the id is a tab id.
     */
    private fun updateNavSelection(selectedId: Int) {
        // 清除所有选中状态
        navHome.isSelected = false
        navApps.isSelected = false
        navUser.isSelected = false

        // 设置当前选中
        when (selectedId) {
            R.id.nav_home -> navHome.isSelected = true
            R.id.nav_apps -> navApps.isSelected = true
            R.id.nav_user -> navUser.isSelected = true
        }
    }

    /**
     * 检查应用更新
     */
    private fun checkForUpdate() {
        android.util.Log.d("TvMainActivity", "开始检查更新...")
        updateChecker = UpdateChecker(this)
        // Runs in lifecycleScope, so the check is cancelled together with the activity. Any
        // exception is logged and the screen carries on.
        lifecycleScope.launch {
            try {
                // 获取当前版本号
                val packageInfo = packageManager.getPackageInfo(packageName, 0)
                // versionCode is deprecated, hence the suppression; this int value is what gets
                // passed to the checker.
                @Suppress("DEPRECATION")
                val currentVersionCode = packageInfo.versionCode
                android.util.Log.d("TvMainActivity", "当前版本号: $currentVersionCode")
                
                // 检查是否有可用更新
                val updateInfo = updateChecker.checkForUpdate(currentVersionCode)
                android.util.Log.d("TvMainActivity", "更新信息: $updateInfo")
                
                // A non-null result is handed to the checker's update dialog, while a null result
                // is only logged.
                if (updateInfo != null) {
                    // 发现新版本，显示更新对话框
                    android.util.Log.d("TvMainActivity", "发现新版本: ${updateInfo.versionName}, 版本号: ${updateInfo.versionCode}")
                    updateChecker.showUpdateDialog(updateInfo)
                } else {
                    android.util.Log.d("TvMainActivity", "没有新版本或检查失败")
                }
            } catch (e: Exception) {
                android.util.Log.e("TvMainActivity", "检查更新失败", e)
                e.printStackTrace()
            }
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putInt(KEY_CURRENT_NAV_ID, currentNavId)
    }

    override fun onDestroy() {
        super.onDestroy()
        // 清理更新检查器
        if (::updateChecker.isInitialized) {
            // The lateinit check keeps cleanup from throwing if the activity is destroyed before
            // checkForUpdate has assigned the checker.
            updateChecker.cleanup()
        }
    }

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // 记录所有按键事件
        android.util.Log.d("TvMainActivity", "dispatchKeyEvent: keyCode=${event.keyCode}, action=${event.action}")
        // Back and Escape are acted on at key release and then consumed, so the release never
        // reaches the default handling. The matching key-down still passes through to super.
        if ((event.keyCode == KeyEvent.KEYCODE_BACK || event.keyCode == KeyEvent.KEYCODE_ESCAPE) && 
            event.action == KeyEvent.ACTION_UP) {
            android.util.Log.d("TvMainActivity", "返回键按下")
            handleBackPress()
            return true
        }
        
        // 处理方向键事件，同步状态
        if (event.action == KeyEvent.ACTION_DOWN) {
            // Left and right between tabs are moved by hand in the fixed order home, apps, user.
            // At either end, or when focus is elsewhere, the event falls through to super. Because
            // focusing a tab fires its listener, pressing Right on Home focuses Apps and also
            // switches to the apps fragment.
            val currentFocus = currentFocus
            when (event.keyCode) {
                KeyEvent.KEYCODE_DPAD_LEFT -> {
                    if (currentFocus == navUser) {
                        navApps.requestFocus()
                        return true
                    } else if (currentFocus == navApps) {
                        navHome.requestFocus()
                        return true
                    }
                }
                KeyEvent.KEYCODE_DPAD_RIGHT -> {
                    if (currentFocus == navHome) {
                        navApps.requestFocus()
                        return true
                    } else if (currentFocus == navApps) {
                        navUser.requestFocus()
                        return true
                    }
                }
            }
        }
        return super.dispatchKeyEvent(event)
    }

    /**
     * Back works through four stages in order: close an open exit dialog, pull focus from the
     * content to the Home tab, return a non-home tab to Home, and only then ask to exit. For
     * example, with Apps current and focus inside its content, the first back switches to Home and
     * focuses it, and the second back shows the dialog.
     */
    private fun handleBackPress() {
        android.util.Log.d("TvMainActivity", "处理返回键，当前导航: $currentNavId")
        
        // 检查对话框是否正在显示，如果是则关闭它
        exitDialog?.let { dialog ->
            if (dialog.isShowing) {
                android.util.Log.d("TvMainActivity", "关闭退出对话框")
                dialog.dismiss()
                exitDialog = null
                return
            }
        }
        
        // 检查焦点是否在导航栏或导航栏周围
        val currentFocus = currentFocus
        // The toolbar buttons count as part of the nav bar here, so pressing back on Search while
        // Home is current goes straight to the exit dialog.
        val isFocusOnNavBarOrAround = when (currentFocus) {
            navHome, navApps, navUser, btnSearch, btnHistory -> true
            else -> false
        }
        
        if (!isFocusOnNavBarOrAround) {
            // 焦点不在导航栏，将焦点移到影视导航
            android.util.Log.d("TvMainActivity", "焦点不在导航栏，将焦点移到影视导航")
            // 确保导航状态正确
            if (currentNavId != R.id.nav_home) {
                switchFragment(R.id.nav_home)
            }
            // Runs even when Home is already current, because a toolbar button may have cleared
            // every highlight and switchFragment would skip restoring it.
            updateNavSelection(R.id.nav_home)
            navHome.requestFocus()
            return
        }
        
        // 焦点在导航栏或导航栏周围
        if (currentNavId != R.id.nav_home) {
            // 当前不在影视导航，返回首页
            android.util.Log.d("TvMainActivity", "返回首页")
            switchFragment(R.id.nav_home)
            navHome.requestFocus()
            return
        }
        
        // 在首页，显示退出确认对话框
        android.util.Log.d("TvMainActivity", "显示退出确认对话框")
        showExitConfirmDialog()
    }

    /**
     * Sends any back press that reaches the default path through the same staged handling.
     */
    override fun onBackPressed() {
        // 返回键通常已在dispatchKeyEvent中处理
        handleBackPress()
    }
    
    /**
     * 显示退出确认对话框
     */
    private fun showExitConfirmDialog() {
        android.util.Log.d("TvMainActivity", "构建退出对话框")
        try {
            // The dialog reference is kept so handleBackPress can tell whether the dialog is
            // showing. Every way of closing it (confirm, cancel, or dismiss) clears the field.
            exitDialog = AlertDialog.Builder(this, R.style.Theme_EvdaNexVideo_TV_AlertDialog)
                .setTitle("退出应用")
                .setMessage("确定要退出应用吗？")
                .setPositiveButton("确定退出") { _, _ ->
                    android.util.Log.d("TvMainActivity", "用户确认退出")
                    // Clears the reference, stops the shared music and radio players so audio does
                    // not outlast the screen, and then finishes the activity.
                    exitDialog = null
                    // 退出时停止音乐和电台播放
                    MusicPlayerManager.getInstance(this).stop()
                    RadioPlayerManager.getInstance(this).stop()
                    finish()
                }
                .setNegativeButton("取消") { _, _ ->
                    android.util.Log.d("TvMainActivity", "用户取消退出")
                    exitDialog = null
                }
                .setOnCancelListener {
                    android.util.Log.d("TvMainActivity", "对话框取消")
                    exitDialog = null
                }
                .setCancelable(true)
                .show()
            
            // 确保按钮可以获得焦点
            exitDialog?.setOnShowListener {
                val positiveButton = exitDialog?.getButton(AlertDialog.BUTTON_POSITIVE)
                val negativeButton = exitDialog?.getButton(AlertDialog.BUTTON_NEGATIVE)
                // 设置按钮为可聚焦状态
                positiveButton?.isFocusable = true
                positiveButton?.isFocusableInTouchMode = true
                negativeButton?.isFocusable = true
                negativeButton?.isFocusableInTouchMode = true
                // 确保对话框中有焦点
                positiveButton?.requestFocus()
            }
            android.util.Log.d("TvMainActivity", "退出对话框显示成功")
        } catch (e: Exception) {
            // A failure to build or show the dialog is only logged, so back on Home then has no
            // visible effect.
            android.util.Log.e("TvMainActivity", "显示退出对话框失败", e)
            e.printStackTrace()
        }
    }
    
    override fun onResume() {
        super.onResume()
        // 从设置页面返回后通知更新检查器
        if (::updateChecker.isInitialized) {
            // The checker is told of every resume, including a return from a settings screen. The
            // lateinit check covers the case where onCreate has not yet assigned the checker.
            updateChecker.onResumeFromSettings()
        }
    }
}
