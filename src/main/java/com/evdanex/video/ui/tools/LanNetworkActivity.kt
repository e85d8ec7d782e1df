/*
 * Puts the fragment on a full screen with a close button. Back presses go to the fragment first,
 * and the screen closes only when the fragment reports that it did not handle the press. Every way
 * out passes through finish, which plays the slide-down exit animation.
 */
package com.evdanex.video.ui.tools

import android.os.Bundle
import android.widget.ImageButton
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import com.evdanex.video.R
import com.evdanex.video.ui.network.NetworkPlayFragment

/**
 * The "局域网" tool: hosts NetworkPlayFragment (saved SMB servers, discovery, browsing). Back first
 * goes up the fragment's folders, then closes the screen.
 */
class LanNetworkActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_lan_network)

        findViewById<ImageButton>(R.id.btn_close).setOnClickListener { finish() }

        // Added only on a first start; after a configuration change, the fragment manager restores
        // the existing fragment.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                .replace(R.id.fragment_container, NetworkPlayFragment())
                .commit()
        }

        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                val fragment = supportFragmentManager.findFragmentById(R.id.fragment_container) as? NetworkPlayFragment
                // A missing fragment and a false result both close the screen.
                if (fragment?.onBackPressed() != true) finish()
            }
        })
    }

    override fun finish() {
        super.finish()
        overridePendingTransition(R.anim.stay_still, R.anim.slide_out_bottom)
    }
}
