/*
 * Picks the phone/tablet home screen or hands off to the TV screen, then runs that home screen. On
 * creation it applies the tablet orientation rule. It then sends television-mode devices to
 * TvMainActivity and stops. Otherwise it binds the bottom navigation to the NavHostFragment's
 * controller, styles the tools badge, wires the toolbar buttons and creates the UpdateChecker,
 * which it uses for an update check only on a fresh start. The exitDialog field is shared by the
 * back handler, the dialog's own callbacks and onDestroy, so that at most one exit confirmation is
 * tracked at a time.
 */
package com.evdanex.video.ui

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.NavHostFragment
import androidx.navigation.ui.setupWithNavController
import com.evdanex.video.R
import com.evdanex.video.databinding.ActivityMainBinding
import com.evdanex.video.ui.search.SearchActivity
import com.evdanex.video.ui.user.WatchHistoryActivity
import com.evdanex.video.utils.OrientationUtils
import com.evdanex.video.utils.UpdateChecker
import kotlinx.coroutines.launch

class MainActivity : AppCompatActivity() {
    
    private lateinit var binding: ActivityMainBinding
    /**
     * Non-null only while the exit confirmation exists; every button and cancel callback resets
     * it, and onDestroy dismisses whatever is left.
     */
    private var exitDialog: AlertDialog? = null // Track exit dialog for proper cleanup
    /**
     * Stays uninitialized when onCreate returns early through the TV branch, which is why onResume
     * and onDestroy check isInitialized before using it.
     */
    private lateinit var updateChecker: UpdateChecker
    
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        
        // 平板适配：设置方向
        OrientationUtils.applyTabletOrientation(this)
        
        // TV设备检测：自动跳转到TV界面
        if (isTvDevice()) {
            // The redirect runs before the layout is inflated, and the return skips the rest of
            // onCreate, so binding is never set for television devices.
            val tvIntent = Intent(this, com.evdanex.video.ui.tv.TvMainActivity::class.java)
            startActivity(tvIntent)
            finish()
            return
        }
        
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)
        
        val navHostFragment = supportFragmentManager
            .findFragmentById(R.id.nav_host_fragment) as NavHostFragment
        val navController = navHostFragment.navController
        
        // Item selection now drives the NavController; the user toolbar button depends on this
        // wiring when it sets selectedItemId.
        binding.bottomNavigation.setupWithNavController(navController)
        
        // 目的地变化时也更新徽章
        navController.addOnDestinationChangedListener { _, destination, _ ->
            if (destination.id == R.id.navigation_tools) {
                // The listener only switches the badge back on and never hides it, so the badge
                // stays visible after the tools screen is visited.
                binding.bottomNavigation.getOrCreateBadge(R.id.navigation_tools).isVisible = true
            }
        }
        
        // Setup tools badge to highlight this feature
        setupToolsBadge()
        
        // Setup toolbar buttons
        setupToolbarButtons()
        
        // Initialize UpdateChecker
        updateChecker = UpdateChecker(this)
        
        // Check for updates on first launch only
        if (savedInstanceState == null) {
            // A null bundle means a fresh start rather than a recreation such as a rotation, so
            // the update check is not repeated.
            checkForUpdate()
        }
    }
    
    /**
     * 检测是否为TV设备
     * 检查uiMode类型是否为TELEVISION
     */
    private fun isTvDevice(): Boolean {
        val uiModeManager = getSystemService(android.content.Context.UI_MODE_SERVICE) as android.app.UiModeManager
        return uiModeManager.currentModeType == android.content.res.Configuration.UI_MODE_TYPE_TELEVISION
    }
    
    /**
     * 检查应用更新
     */
    private fun checkForUpdate() {
        lifecycleScope.launch {
            try {
                // 获取当前版本号
                val packageInfo = packageManager.getPackageInfo(packageName, 0)
                // Compared with minVersionCode below; for example, a current code of 10 against a
                // minimum of 12 forces the update even when forceUpdate is false.
                val currentVersionCode = packageInfo.versionCode
                
                // 检查更新
                val updateInfo = updateChecker.checkForUpdate(currentVersionCode)
                
                if (updateInfo != null) {
                    // 判断是否需要强制更新
                    val isForceUpdate = updateInfo.forceUpdate || currentVersionCode < updateInfo.minVersionCode
                    
                    // 显示更新弹窗
                    updateChecker.showUpdateDialog(
                        updateInfo = updateInfo,
                        force = isForceUpdate
                    )
                }
            } catch (e: Exception) {
                // Any failure while reading package info or checking for updates is printed and
                // swallowed, and no dialog is shown.
                e.printStackTrace()
            }
        }
    }
    
    override fun onResume() {
        super.onResume()
        
        // 从设置页面返回后检查安装权限
        if (::updateChecker.isInitialized) {
            updateChecker.onResumeFromSettings()
        }
    }
    
    override fun onDestroy() {
        super.onDestroy()
        
        // Cleanup UpdateChecker
        if (::updateChecker.isInitialized) {
            updateChecker.cleanup()
        }
        
        // Clean up dialog to prevent window leak
        exitDialog?.dismiss()
        exitDialog = null
    }
    
    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // If dialog is showing, dismiss it first (same as clicking outside)
        if (exitDialog?.isShowing == true) {
            // A back press while the dialog is open only closes it and consumes the event.
            exitDialog?.dismiss()
            exitDialog = null
            return
        }
        
        // If not on home page, navigate back
        val navHostFragment = supportFragmentManager
            .findFragmentById(R.id.nav_host_fragment) as NavHostFragment
        // If there is no current destination, the id comparison is false and the default back
        // behavior runs.
        val currentDestination = navHostFragment.navController.currentDestination
        
        if (currentDestination?.id == R.id.navigation_home) {
            // On home page, show exit confirmation
            showExitConfirmDialog()
        } else {
            // Not on home page, use default back behavior
            super.onBackPressed()
        }
    }
    
    private fun showExitConfirmDialog() {
        // Kept in the field so a back press or onDestroy can dismiss it; the positive button stops
        // the music and radio player singletons before finishing.
        exitDialog = AlertDialog.Builder(this)
            .setTitle("退出应用")
            .setMessage("确定要退出应用吗？")
            .setPositiveButton("确定退出") { _, _ ->
                exitDialog = null
                
                // Stop music playback before exiting
                com.evdanex.video.music.player.MusicPlayerManager.getInstance(this).stop()
                
                // Stop radio playback before exiting
                com.evdanex.video.ui.radio.RadioPlayerManager.getInstance(this).stop()
                
                finish()
            }
            .setNegativeButton("取消") { _, _ ->
                exitDialog = null
            }
            .setOnCancelListener {
                // setCancelable(true) allows cancelling by back press or an outside touch, and
                // this clears the reference in that case too.
                exitDialog = null
            }
            .setCancelable(true)
            .show()
    }
    
    private fun setupToolsBadge() {
        val badge = binding.bottomNavigation.getOrCreateBadge(R.id.navigation_tools)
        // 清除旧的数字徽章
        badge.clearNumber()
        // 显示fire emoji作为热门标识
        badge.text = "🔥"
        // A colour int of 0 is fully transparent, so only the emoji and its text colour show.
        badge.backgroundColor = 0
        badge.badgeTextColor = getColor(R.color.rating_low)
        badge.isVisible = true
    }
    
    private fun setupToolbarButtons() {
        binding.btnHistory.setOnClickListener {
            startActivity(Intent(this, WatchHistoryActivity::class.java))
        }
        
        binding.btnSearch.setOnClickListener {
            startActivity(Intent(this, SearchActivity::class.java))
        }
        
        binding.btnUser.setOnClickListener {
            // Switches tabs through the bottom navigation instead of starting a separate activity.
            binding.bottomNavigation.selectedItemId = R.id.navigation_user
        }
    }
}
