/*
 * Turns a list of quality types into spinner entries, each a white centred label on a rounded
 * background tinted with that type's colour. The closed view and the dropdown rows use separate
 * layouts and paddings but the same styling steps. Every styling property is set again on each
 * call because convertView may come from another position.
 */
package com.evdanex.video.ui.music.adapter

import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.evdanex.video.R
import com.evdanex.video.music.model.MusicBrType

/**
 * 音质下拉选择适配器
 */
class QualitySpinnerAdapter(
    context: Context,
    private val brTypes: List<MusicBrType>
) : ArrayAdapter<MusicBrType>(context, 0, brTypes) {

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val view = convertView ?: LayoutInflater.from(context)
            .inflate(R.layout.item_quality_spinner, parent, false)

        // The cast fails if that layout's root is ever changed from a TextView.
        val tvQuality = view as TextView  // item_quality_spinner 根布局就是 TextView
        val brType = brTypes[position]
        tvQuality.text = brType.label
        tvQuality.setTextColor(ContextCompat.getColor(context, android.R.color.white))
        tvQuality.gravity = Gravity.CENTER

        // 代码设置圆角颜色背景
        val shape = GradientDrawable()
        // GradientDrawable takes corner radius and setPadding takes offsets in raw pixels, so both
        // look smaller on dense screens.
        shape.cornerRadius = 8f
        shape.setColor(ContextCompat.getColor(context, brType.colorResId))
        tvQuality.background = shape

        tvQuality.setPadding(6, 4, 6, 4)
        return view
    }

    override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup): View {
        val view = convertView ?: LayoutInflater.from(context)
            .inflate(R.layout.item_quality_spinner_dropdown, parent, false)

        // Unlike getView, the dropdown layout has a container, and the label is located by id.
        val tvQuality = view.findViewById<TextView>(R.id.tv_quality_label)
        val brType = brTypes[position]
        tvQuality.text = brType.label
        tvQuality.setTextColor(ContextCompat.getColor(context, android.R.color.white))
        tvQuality.gravity = Gravity.CENTER

        // 代码设置圆角颜色背景
        val shape = GradientDrawable()
        shape.cornerRadius = 8f
        shape.setColor(ContextCompat.getColor(context, brType.colorResId))
        tvQuality.background = shape

        tvQuality.setPadding(12, 8, 12, 8)
        return view
    }

    override fun getCount(): Int = brTypes.size

    override fun getItem(position: Int): MusicBrType? {
        // Out-of-range positions give null instead of throwing.
        return brTypes.getOrNull(position)
    }
}
