/*
 * Styles a TextView either as a clickable underlined link or as greyed text that does not respond
 * to taps.
 */
package com.evdanex.video.ui.music

import android.graphics.Paint
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.evdanex.video.R

/**
 * 有 id 且启用时显示为可点击的下划线文本，否则变灰且不可点击。
 */
internal fun bindClickableMeta(view: TextView, id: String?, enabled: Boolean, onClick: () -> Unit) {
    // A null or empty id disables the link even when enabled is true.
    if (!id.isNullOrEmpty() && enabled) {
        view.setTextColor(ContextCompat.getColor(view.context, R.color.primary))
        view.paintFlags = view.paintFlags or Paint.UNDERLINE_TEXT_FLAG
        view.isClickable = true
        view.isFocusable = true
        view.setOnClickListener { onClick() }
    } else {
        view.setTextColor(ContextCompat.getColor(view.context, R.color.text_secondary))
        // Clears only the underline bit and leaves the other paint flags intact.
        view.paintFlags = view.paintFlags and Paint.UNDERLINE_TEXT_FLAG.inv()
        view.isClickable = false
        view.isFocusable = false
        view.setOnClickListener(null)
    }
}
