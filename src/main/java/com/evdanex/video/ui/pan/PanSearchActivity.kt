/*
 * Hosts PanSearchFragment in a container under a close button and always ends with a slide-down
 * transition.
 */
package com.evdanex.video.ui.pan

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.evdanex.video.R
import com.evdanex.video.databinding.ActivityPanSearchBinding

/** The "搜网盘" tool: a close button over PanSearchFragment. */
class PanSearchActivity : AppCompatActivity() {

    private lateinit var binding: ActivityPanSearchBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityPanSearchBinding.inflate(layoutInflater)
        setContentView(binding.root)

        binding.btnClose.setOnClickListener { finish() }

        // Only on first creation; after recreation the fragment manager restores the fragment, and
        // a new one would replace it and its state.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                .replace(binding.fragmentContainer.id, PanSearchFragment())
                .commit()
        }
    }

    override fun finish() {
        super.finish()
        // Applied on every finish, so the close button and any other exit play the same animation.
        overridePendingTransition(R.anim.stay_still, R.anim.slide_out_bottom)
    }
}
