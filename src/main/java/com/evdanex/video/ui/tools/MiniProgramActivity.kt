/*
 * Shows the parser fragment full screen with a close button and leaves by sliding down.
 */
package com.evdanex.video.ui.tools

import android.os.Bundle
import android.widget.ImageButton
import androidx.appcompat.app.AppCompatActivity
import com.evdanex.video.R
import com.evdanex.video.ui.parser.VideoParserFragment

/**
 * The "去水印" tool: hosts the share-link parser.
 */
class MiniProgramActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_mini_program)

        findViewById<ImageButton>(R.id.btn_close).setOnClickListener { finish() }

        // A restored activity gets the fragment back from saved state, so it is added only on a
        // first start.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                .replace(R.id.fragment_container, VideoParserFragment())
                .commit()
        }
    }

    override fun finish() {
        super.finish()
        // ToolsFragment slides the screen in from the bottom; it leaves the same way.
        overridePendingTransition(R.anim.stay_still, R.anim.slide_out_bottom)
    }
}
