/*
 * Splash screen for TV: it asks for permissions through PermissionManager and then, whatever the
 * result, opens TvMainActivity after 1500 ms and closes itself.
 */
package com.evdanex.video.ui.tv

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper

import androidx.fragment.app.FragmentActivity

import com.evdanex.video.R
import com.evdanex.video.utils.PermissionManager

/**
 * TV版启动页
 * 处理权限请求后跳转到主页
 */
class TvSplashActivity : FragmentActivity() {

    private val handler = Handler(Looper.getMainLooper())
    private var isNavigating = false  // 防止重复跳转
    private val permissionManager = PermissionManager()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_tv_splash)

        // 检查并请求权限
        permissionManager.checkAndRequestPermissions(this) { _ ->
            // 无论权限是否授予,都继续
            navigateToMain()
        }
    }

    private fun navigateToMain() {
        handler.postDelayed({
            // The flag and isFinishing stop a second queued post from opening the main screen
            // twice.
            if (!isNavigating && !isFinishing) {
                isNavigating = true
                startActivity(Intent(this, TvMainActivity::class.java))
                finish()
            }
        }, 1500)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Passing null removes every pending post, so the delayed start cannot fire after
        // destruction.
        handler.removeCallbacksAndMessages(null)  // 清理所有回调
    }
}
