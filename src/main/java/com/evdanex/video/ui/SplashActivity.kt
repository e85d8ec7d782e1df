/*
 * Shows the splash layout, asks PermissionManager to check permissions, and then opens
 * MainActivity after a 1.5 second delay, whether or not every permission was granted. A recreated
 * instance skips the splash and opens MainActivity at once.
 */
package com.evdanex.video.ui

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.evdanex.video.R
import com.evdanex.video.utils.OrientationUtils
import com.evdanex.video.utils.PermissionManager
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class SplashActivity : AppCompatActivity() {
    
    private val permissionManager = PermissionManager()
    /**
     * Set before any launch of MainActivity; the delayed coroutine checks it together with
     * isFinishing so that it starts MainActivity at most once.
     */
    internal var isNavigating = false
    
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        
        // 平板适配：设置方向
        OrientationUtils.applyTabletOrientation(this)
        
        // If restored from saved state, go straight to the main screen
        if (savedInstanceState != null) {
            // A recreated splash opens MainActivity and closes, since the earlier pending launch was cancelled.
            isNavigating = true
            startActivity(Intent(this, MainActivity::class.java))
            finish()
            return
        }
        
        setContentView(R.layout.activity_splash)
        
        // 检查并请求权限，完成后跳转
        permissionManager.checkAndRequestPermissions(this) { allGranted ->
            // 延迟1.5秒后跳转到主页
            lifecycleScope.launch {
                // lifecycleScope cancels this delay if the activity is destroyed first, so a
                // destroyed splash never launches MainActivity from here.
                delay(1500)
                if (!isNavigating && !isFinishing) {
                    isNavigating = true
                    startActivity(Intent(this@SplashActivity, MainActivity::class.java))
                    finish()
                }
            }
        }
    }
}
