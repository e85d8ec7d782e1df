/*
 * Shows a given list of DLNADevice entries in a RecyclerView, inflating item_cast_device for each
 * row, filling its name and IP labels, and passing the tapped device to the onItemClick lambda
 * supplied at construction.
 */
package com.evdanex.video.utils

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.evdanex.video.R

/**
 * 投屏设备列表适配器
 */
class CastDeviceAdapter(
    private val devices: List<DLNADevice>,
    private val onItemClick: (DLNADevice) -> Unit
) : RecyclerView.Adapter<CastDeviceAdapter.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_cast_device, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bind(devices[position])
    }

    override fun getItemCount() = devices.size

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val tvDeviceName: TextView = itemView.findViewById(R.id.tv_device_name)
        private val tvDeviceIp: TextView = itemView.findViewById(R.id.tv_device_ip)

        fun bind(device: DLNADevice) {
            tvDeviceName.text = device.name
            tvDeviceIp.text = device.ip

            // The listener is set again on every bind, so a recycled row reports the device it
            // shows now, not the one it was first bound to.
            itemView.setOnClickListener {
                onItemClick(device)
            }
        }
    }
}
