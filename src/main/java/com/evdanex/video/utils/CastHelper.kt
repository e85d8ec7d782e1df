/*
 * Runs DLNA casting for an activity: it finds MediaRenderer devices over SSDP, lets the user pick
 * one or type an IP address, and then tells the device to load and play a video URL. startCast
 * stores the URL and the callbacks, shows a progress dialog, and queues the search on a
 * single-thread executor that fills discoveredDevices. When the search ends, the UI thread shows
 * either the device list or the manual-IP dialog. Picking a device calls performCast, which queues
 * the network work on the same executor: it reads the device description, finds the AVTransport
 * control URL, and posts SetAVTransportURI and then Play. Friendly names are fetched on extra
 * threads and written back into the shared list, and release cancels the search and shuts the
 * executor down, so later tasks are rejected.
 */
package com.evdanex.video.utils

import android.app.AlertDialog
import android.app.Dialog
import android.graphics.drawable.ColorDrawable
import android.widget.EditText
import android.widget.Toast
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.evdanex.video.R
import com.google.android.material.button.MaterialButton
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.MulticastSocket
import java.net.URL
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * 投屏辅助类
 * 负责DLNA设备搜索、列表显示和投屏操作
 */
class CastHelper(private val activity: androidx.appcompat.app.AppCompatActivity) {

    /**
     * Progress dialog from showCastSearchDialog; it is dismissed when the search completes or
     * fails, or by its own cancel button.
     */
    private var castDialog: Dialog? = null
    private var castDeviceDialog: AlertDialog? = null
    /**
     * The adapter wraps discoveredDevices itself rather than a copy, so replacing an entry and
     * calling notifyItemChanged redraws that row.
     */
    private var castDeviceAdapter: CastDeviceAdapter? = null
    /**
     * Read and written by the search thread, the name-fetch threads and the UI thread. Entries are
     * unique by IP, and the receive loop stops once there are 10.
     */
    private val discoveredDevices = mutableListOf<DLNADevice>()
    /**
     * Set by startCast and cleared by release; the code only invokes these callbacks from
     * UI-thread blocks.
     */
    private var onSuccessCallback: (() -> Unit)? = null
    private var onErrorCallback: ((String) -> Unit)? = null
    /**
     * Because there is one thread, a cast request queued while a search is still running waits for
     * the search to finish.
     */
    private val executor: ExecutorService = Executors.newSingleThreadExecutor()
    
    /**
     * Volatile because the cancel button, startCast and release write it on the UI thread while
     * the receive loop reads it on the executor thread.
     */
    @Volatile
    private var isSearchCancelled = false
    
    private var currentCastDevice: DLNADevice? = null

    /**
     * Empty until startCast sets it; performCast reports an error instead of casting an empty URL.
     */
    private var currentVideoUrl: String = ""

    /**
     * 开始投屏流程
     */
    fun startCast(
        videoUrl: String,
        onSuccess: () -> Unit = {},
        onError: (String) -> Unit = {}
    ) {
        // Clears any earlier cancellation so the new search's receive loop and completion dialog
        // are not suppressed.
        isSearchCancelled = false
        this.currentVideoUrl = videoUrl
        this.onSuccessCallback = onSuccess
        this.onErrorCallback = onError
        
        discoverAndShowCastDevices()
    }

    /**
     * 释放资源
     */
    fun release() {
        // Setting the flag ends the receive loop on its next check; shutdown still lets tasks that
        // are already queued finish.
        isSearchCancelled = true
        executor.shutdown()
        onSuccessCallback = null
        onErrorCallback = null
    }

    /**
     * 搜索设备并显示选择对话框
     */
    private fun discoverAndShowCastDevices() {
        // Shown before the background task is queued, so castDialog is already set when the worker
        // later dismisses it.
        showCastSearchDialog()
        
        executor.execute {
            try {
                // Starts each search, including one from the re-search button, with an empty list.
                discoveredDevices.clear()
                discoverDLNADevices()
                showCastSearchComplete()
            } catch (e: Exception) {
                e.printStackTrace()
                activity.runOnUiThread {
                    try {
                        castDialog?.dismiss()
                        // After a user cancel, the error callback only reports cancellation and no
                        // manual-entry dialog opens.
                        if (!isSearchCancelled) {
                            Toast.makeText(activity, "搜索设备失败: ${e.message}", Toast.LENGTH_SHORT).show()
                            onErrorCallback?.invoke("搜索设备失败: ${e.message}")
                            showManualCastDialog()
                        } else {
                            onErrorCallback?.invoke("搜索已取消")
                        }
                    } catch (e2: Exception) {
                        e2.printStackTrace()
                    }
                }
            }
        }
    }

    /**
     * 显示搜索进度对话框
     */
    private fun showCastSearchDialog() {
        val dialog = Dialog(activity)
        dialog.setContentView(R.layout.dialog_cast_search)
        // Transparent window background and no back-key cancel, so only the layout's cancel button
        // closes the dialog.
        dialog.window?.setBackgroundDrawable(ColorDrawable(0))
        dialog.setCancelable(false)
        
        val btnCancel = dialog.findViewById<MaterialButton>(R.id.btn_cancel)
        btnCancel?.setOnClickListener {
            // The flag stops the receive loop within one socket timeout round and stops the
            // completion dialogs from opening.
            isSearchCancelled = true
            dialog.dismiss()
        }
        
        dialog.show()
        castDialog = dialog
    }

    /**
     * 更新搜索进度显示
     */
    private fun updateCastSearchDialog(deviceCount: Int) {
        // Called from the search thread each time a device is added, so the text update is posted
        // to the UI thread.
        activity.runOnUiThread {
            try {
                castDialog?.findViewById<android.widget.TextView>(R.id.tv_device_count)?.apply {
                    text = "已找到 $deviceCount 个设备"
                    visibility = android.view.View.VISIBLE
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * 搜索完成后显示结果
     */
    private fun showCastSearchComplete() {
        // Checked on the worker and again on the UI thread, because a cancel can happen after the
        // block is posted but before it runs.
        if (isSearchCancelled) return
        
        activity.runOnUiThread {
            if (isSearchCancelled) return@runOnUiThread
            try {
                castDialog?.dismiss()
                
                // With no devices found, the user goes straight to manual IP entry.
                if (discoveredDevices.isNotEmpty()) {
                    showCastDeviceDialog()
                } else {
                    showManualCastDialog()
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * 发现DLNA设备
     */
    private fun discoverDLNADevices() {
        // Replies to an M-SEARCH are unicast back to the sender's port, so the sending socket is
        // the main receiver; the multicast socket is an extra source when it can be created.
        var multicastSocket: MulticastSocket? = null
        var unicastSocket: DatagramSocket? = null
        
        try {
            // The request asks only for MediaRenderer:1 devices. MX: 3 lets them delay their reply
            // by up to 3 seconds, which fits inside the 5-second receive window below.
            val msearch = "M-SEARCH * HTTP/1.1\r\n" +
                    "HOST: 239.255.255.250:1900\r\n" +
                    "MAN: \"ssdp:discover\"\r\n" +
                    "MX: 3\r\n" +
                    "ST: urn:schemas-upnp-org:device:MediaRenderer:1\r\n" +
                    "\r\n"
            val sendData = msearch.toByteArray()
            
            // Created unbound with null; the first send binds it to a local port, and replies
            // arrive on that port.
            unicastSocket = DatagramSocket(null).apply {
                reuseAddress = true
                broadcast = true
                // The 800 ms timeout makes receive return regularly, so the loop can recheck the
                // deadline, the device count and the cancel flag.
                soTimeout = 800
            }
            
            // 组播不可用时仅通过单播搜索
            multicastSocket = try {
                MulticastSocket(null).apply {
                    reuseAddress = true
                    soTimeout = 800
                    joinGroup(InetAddress.getByName("239.255.255.250"))
                }
            } catch (e: Exception) {
                null
            }
            
            val broadcastAddress = InetAddress.getByName("239.255.255.250")
            val sendPacket = DatagramPacket(sendData, sendData.size, broadcastAddress, 1900)
            
            // The request is sent three times, 300 ms apart (about 0.9 s), because UDP packets can
            // be lost. A failed send is ignored and the next attempt still runs.
            repeat(3) {
                try {
                    unicastSocket.send(sendPacket)
                    multicastSocket?.send(sendPacket)
                } catch (e: Exception) {}
                Thread.sleep(300)
            }
            
            val buffer = ByteArray(4096)
            val startTime = System.currentTimeMillis()
            // The 5 s window starts after sending, so a search takes about 0.9 s + 5 s, plus up to
            // one more round of socket timeouts.
            val timeout = 5000L
            
            // The loop ends when 5 s have passed, when 10 devices are found, or when the search is
            // cancelled. Each pass adds at most one device.
            while (System.currentTimeMillis() - startTime < timeout && 
                   discoveredDevices.size < 10 && !isSearchCancelled) {
                try {
                    val packet = DatagramPacket(buffer, buffer.size)
                    unicastSocket.receive(packet)
                    processSSDPResponse(packet)
                } catch (e: Exception) {
                    // The multicast socket is polled only after the unicast receive fails, so an
                    // empty pass can wait up to 800 + 800 = 1600 ms.
                    if (multicastSocket != null) {
                        try {
                            val packet = DatagramPacket(buffer, buffer.size)
                            multicastSocket.receive(packet)
                            processSSDPResponse(packet)
                        } catch (e2: Exception) {}
                    }
                }
            }
            
            if (discoveredDevices.isNotEmpty() && !isSearchCancelled) {
                // A separate thread, so this method returns without waiting for names. The list
                // first shows names taken from the SERVER header.
                Thread {
                    try {
                        fetchDeviceFriendlyNames()
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }.start()
            }
            
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            // Each cleanup step has its own try so that a failure in one still lets the others
            // run.
            try {
                multicastSocket?.leaveGroup(InetAddress.getByName("239.255.255.250"))
            } catch (e: Exception) {}
            try {
                multicastSocket?.close()
            } catch (e: Exception) {}
            try {
                unicastSocket?.close()
            } catch (e: Exception) {}
        }
    }

    /**
     * 处理SSDP响应
     */
    private fun processSSDPResponse(packet: DatagramPacket) {
        try {
            // Only packet.length bytes are decoded, because the 4096-byte buffer is reused and may
            // still hold bytes from an earlier, longer reply.
            val response = String(packet.data, 0, packet.length)
            // Only success responses are kept; any other datagram on these sockets is skipped.
            if (response.contains("HTTP/1.1 200")) {
                val location = response.lines()
                    .firstOrNull { it.trim().startsWith("LOCATION:", true) }
                    ?.substringAfter(":", "")
                    ?.trim()
                    ?: return
                if (location.isEmpty()) return
                
                // A malformed LOCATION makes URL throw; the outer catch then drops the packet.
                val deviceIp = URL(location).host
                // Devices are deduplicated by host IP, so repeated replies from the three sends
                // count only once.
                if (discoveredDevices.any { it.ip == deviceIp }) return
                
                // The name is the first space-separated token of SERVER; for example, "Linux/3.0
                // UPnP/1.0 X/2" gives "Linux/3.0". A missing or blank header gives "未知设备".
                val deviceName = response.lines()
                    .firstOrNull { it.trim().startsWith("SERVER:", true) }
                    ?.substringAfter(":", "")
                    ?.trim()
                    ?.takeIf { it.isNotEmpty() }
                    ?.let { it.split(" ").firstOrNull() ?: "UPnP设备" }
                    ?: "未知设备"
                
                // From "USN: uuid:abc-123::urn:..." this yields "abc-123"; a USN without "uuid:"
                // yields an empty string.
                val uuid = response.lines()
                    .firstOrNull { it.trim().startsWith("USN:", true) }
                    ?.substringAfter("uuid:", "")
                    ?.substringBefore("::")
                    ?.trim()
                    ?: ""
                
                discoveredDevices.add(DLNADevice(deviceName, deviceIp, location, uuid))
                updateCastSearchDialog(discoveredDevices.size)
            }
        } catch (e: Exception) {}
    }

    /**
     * 批量获取所有设备的友好名称
     */
    private fun fetchDeviceFriendlyNames() {
        // The snapshot fixes the set of devices being queried, even if the shared list changes
        // meanwhile.
        val deviceList = discoveredDevices.toList()
        val friendlyNameMap = mutableMapOf<String, String>()
        
        // Descriptions are fetched in parallel, one thread per device. The joins run one after
        // another, each waiting up to 2 s, so a slow device cannot hold this thread for more than
        // 2 s per device.
        deviceList.map { device ->
            Thread {
                try {
                    val friendlyName = fetchDeviceDescription(device.location)
                    if (friendlyName.isNotEmpty()) {
                        friendlyNameMap[device.ip] = friendlyName
                    }
                } catch (e: Exception) {}
            }.apply { start() }
        }.forEach {
            try {
                it.join(2000)
            } catch (e: Exception) {}
        }
        
        // Names are matched back by IP, and each updated entry is a copy that keeps the same ip,
        // location and uuid.
        for (i in discoveredDevices.indices) {
            val device = discoveredDevices[i]
            val friendlyName = friendlyNameMap[device.ip]
            if (friendlyName != null) {
                discoveredDevices[i] = device.copy(name = friendlyName)
            }
        }
    }

    /**
     * 获取设备的friendlyName
     */
    private fun fetchDeviceDescription(location: String): String {
        // Any failure, such as a timeout, a non-HTTP URL or a bad response, returns an empty
        // string, which callers treat as "no name".
        return try {
            val url = URL(location)
            val connection = url.openConnection() as HttpURLConnection
            connection.apply {
                requestMethod = "GET"
                connectTimeout = 2000
                readTimeout = 2000
                setRequestProperty("User-Agent", "Android UPnP/1.0")
            }
            
            val content = connection.inputStream.bufferedReader().use { it.readText() }
            connection.disconnect()
            
            // The match is case-insensitive and uses only the first element, so "<friendlyName>
            // Living Room </friendlyName>" gives "Living Room". XML entities are left as they are.
            val friendlyNameRegex = "<friendlyName>([^<]+)</friendlyName>".toRegex(RegexOption.IGNORE_CASE)
            val match = friendlyNameRegex.find(content)
            match?.groupValues?.get(1)?.trim() ?: ""
        } catch (e: Exception) {
            ""
        }
    }

    /**
     * 显示设备选择列表
     */
    private fun showCastDeviceDialog() {
        val dialogView = activity.layoutInflater.inflate(R.layout.dialog_cast_devices, null)
        val recyclerView = dialogView.findViewById<RecyclerView>(R.id.rv_devices)
        val emptyView = dialogView.findViewById<android.view.View>(R.id.tv_empty)
        
        // The empty case is still handled, although showCastSearchComplete only opens this dialog
        // when the list is non-empty.
        if (discoveredDevices.isEmpty()) {
            recyclerView.visibility = android.view.View.GONE
            emptyView.visibility = android.view.View.VISIBLE
        } else {
            recyclerView.visibility = android.view.View.VISIBLE
            emptyView.visibility = android.view.View.GONE
            
            recyclerView.layoutManager = LinearLayoutManager(activity)
            // A row click records the device and starts the cast right away.
            castDeviceAdapter = CastDeviceAdapter(discoveredDevices) { device ->
                currentCastDevice = device
                performCast(device)
            }
            recyclerView.adapter = castDeviceAdapter
        }
        
        // The count in the title is taken when the dialog is built, so later name updates do not
        // change it.
        val dialog = AlertDialog.Builder(activity)
            .setTitle("选择投屏设备 (${discoveredDevices.size}个)")
            .setView(dialogView)
            .setNegativeButton("取消", null)
            .setNeutralButton("手动输入") { _, _ -> showManualCastDialog() }
            .create()
        
        castDeviceDialog = dialog
        dialog.show()
        // Started after show, so name updates arrive while the list is on screen.
        fetchDeviceFriendlyNamesAsync()
    }

    /**
     * 异步获取设备友好名称
     */
    private fun fetchDeviceFriendlyNamesAsync() {
        // Devices are queried one at a time with a 100 ms pause. Each list update is posted to the
        // UI thread, where the adapter reads the list.
        Thread {
            try {
                val deviceList = discoveredDevices.toList()
                for ((index, device) in deviceList.withIndex()) {
                    try {
                        val friendlyName = fetchDeviceDescription(device.location)
                        // The UI is left untouched when the fetched name equals the current one.
                        if (friendlyName.isNotEmpty() && friendlyName != device.name) {
                            activity.runOnUiThread {
                                try {
                                    // The bounds check avoids an index error if the list has
                                    // shrunk, for example after a new search cleared it.
                                    if (index < discoveredDevices.size) {
                                        discoveredDevices[index] = device.copy(name = friendlyName)
                                        castDeviceAdapter?.notifyItemChanged(index)
                                    }
                                } catch (e: Exception) {
                                    e.printStackTrace()
                                }
                            }
                        }
                    } catch (e: Exception) {}
                    Thread.sleep(100)
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }.start()
    }

    /**
     * 显示手动输入IP对话框
     */
    private fun showManualCastDialog() {
        val dialogView = activity.layoutInflater.inflate(R.layout.dialog_cast_manual, null)
        val etIp = dialogView.findViewById<EditText>(R.id.et_ip_address)
        
        MaterialAlertDialogBuilder(activity)
            .setTitle("未找到投屏设备")
            .setMessage("未搜索到可用的DLNA设备。请确保：\n\n" +
                    "1. 手机和电视/盒子连接同一WiFi\n" +
                    "2. 电视/盒子已开启投屏/DLNA功能\n" +
                    "3. 部分路由器可能屏蔽设备发现\n\n" +
                    "您也可以手动输入设备IP地址：")
            .setView(dialogView)
            .setPositiveButton("连接") { _, _ ->
                val ip = etIp.text.toString().trim()
                // Blank input is ignored, and the dialog closes without casting or calling a
                // callback.
                if (ip.isNotEmpty()) {
                    // The description location is built from port 49152 and a fixed path. If the
                    // device does not serve it there, getDLNAControlURL returns null and the cast
                    // reports failure.
                    val manualDevice = DLNADevice("手动输入设备", ip, "http://$ip:49152/description.xml", "")
                    currentCastDevice = manualDevice
                    performCast(manualDevice)
                }
            }
            .setNegativeButton("取消", null)
            .setNeutralButton("重新搜索") { _, _ -> discoverAndShowCastDevices() }
            .show()
    }

    /**
     * 执行投屏操作
     */
    private fun performCast(device: DLNADevice) {
        val videoUrl = currentVideoUrl
        if (videoUrl.isEmpty()) {
            onErrorCallback?.invoke("视频地址无效")
            return
        }
        
        // The toast is shown on the calling UI thread before any network work begins.
        Toast.makeText(activity, "正在投屏到 ${device.name}...", Toast.LENGTH_SHORT).show()
        
        // Queued on the search executor, so it runs only after any search still in progress.
        executor.execute {
            try {
                val success = sendDLNAPlayCommand(device, videoUrl)
                activity.runOnUiThread {
                    if (success) {
                        Toast.makeText(activity, "已成功投屏到 ${device.name}", Toast.LENGTH_LONG).show()
                        onSuccessCallback?.invoke()
                    } else {
                        Toast.makeText(activity, "投屏失败，请检查设备是否支持DLNA", Toast.LENGTH_SHORT).show()
                        onErrorCallback?.invoke("投屏失败，请检查设备是否支持DLNA")
                    }
                }
            } catch (e: Exception) {
                activity.runOnUiThread {
                    Toast.makeText(activity, "投屏失败: ${e.message}", Toast.LENGTH_SHORT).show()
                    onErrorCallback?.invoke("投屏失败: ${e.message}")
                }
            }
        }
    }

    /**
     * 发送DLNA播放命令
     */
    private fun sendDLNAPlayCommand(device: DLNADevice, url: String): Boolean {
        // The control URL is looked up again on every cast; if it cannot be found, the cast fails
        // without sending anything.
        val controlURL = getDLNAControlURL(device) ?: return false
        
        val soapAction = "urn:schemas-upnp-org:service:AVTransport:1#SetAVTransportURI"
        // Only &, < and > are escaped in the URL. The metadata is left empty and instance 0 is
        // targeted.
        val soapBody = """<?xml version="1.0" encoding="utf-8" standalone="no"?>
<s:Envelope xmlns:s="http://schemas.xmlsoap.org/soap/envelope/" s:encodingStyle="http://schemas.xmlsoap.org/soap/encoding/">
  <s:Body>
    <u:SetAVTransportURI xmlns:u="urn:schemas-upnp-org:service:AVTransport:1">
      <InstanceID>0</InstanceID>
      <CurrentURI>${url.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")}</CurrentURI>
      <CurrentURIMetaData></CurrentURIMetaData>
    </u:SetAVTransportURI>
  </s:Body>
</s:Envelope>"""
        
        try {
            val url = URL(controlURL)
            val connection = url.openConnection() as HttpURLConnection
            connection.apply {
                requestMethod = "POST"
                setRequestProperty("Content-Type", "text/xml; charset=utf-8")
                // The action name is sent inside double quotes in the SOAPAction header.
                setRequestProperty("SOAPAction", "\"$soapAction\"")
                doOutput = true
                connectTimeout = 10000
                readTimeout = 10000
            }
            
            // Kotlin's toByteArray() encodes as UTF-8, which matches the charset declared in
            // Content-Type.
            connection.outputStream.use { it.write(soapBody.toByteArray()) }
            
            // Reading responseCode sends the request and waits for the reply; only HTTP 200 counts
            // as success.
            val responseCode = connection.responseCode
            connection.disconnect()
            
            if (responseCode == 200) {
                // Play is sent only after the URI is accepted. Its own result is ignored, so
                // success here means only that SetAVTransportURI succeeded.
                sendDLNAPlay(controlURL)
                return true
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        
        return false
    }

    /**
     * 获取DLNA设备的控制URL
     */
    private fun getDLNAControlURL(device: DLNADevice): String? {
        return try {
            val url = URL(device.location)
            val connection = url.openConnection() as HttpURLConnection
            connection.apply {
                requestMethod = "GET"
                connectTimeout = 5000
                readTimeout = 5000
            }
            
            val content = connection.inputStream.bufferedReader().use { it.readText() }
            connection.disconnect()
            
            // Uses plain text search for the first serviceList. Adding 14, the length of
            // "</serviceList>", keeps the closing tag in the substring.
            val serviceListStart = content.indexOf("<serviceList>")
            val serviceListEnd = content.indexOf("</serviceList>")
            
            if (serviceListStart != -1 && serviceListEnd != -1 && serviceListEnd > serviceListStart) {
                val serviceList = content.substring(serviceListStart, serviceListEnd + 14)
                // Splitting on "<service>" gives one piece per service plus the text before the
                // first one, which drop(1) skips.
                val services = serviceList.split("<service>")
                
                for (service in services.drop(1)) {
                    // The first service that mentions AVTransport:1 is used, with the first
                    // controlURL inside it.
                    if (service.contains("urn:schemas-upnp-org:service:AVTransport:1")) {
                        val controlURLRegex = "<controlURL>([^<]+)</controlURL>".toRegex()
                        val matchResult = controlURLRegex.find(service)
                        val controlPath = matchResult?.groupValues?.get(1)
                        
                        if (controlPath != null) {
                            val baseURL = device.location.substringBeforeLast("/")
                            return if (controlPath.startsWith("/")) {
                                val port = URL(device.location).port
                                "${URL(device.location).protocol}://${device.ip}:$port$controlPath"
                            } else {
                                "$baseURL/$controlPath"
                            }
                        }
                    }
                }
            }
            
            null
        } catch (e: Exception) {
            null
        }
    }

    /**
     * 发送播放命令
     */
    private fun sendDLNAPlay(controlURL: String) {
        // Asks the renderer to start playing the loaded URI at normal speed (Speed 1).
        val soapAction = "urn:schemas-upnp-org:service:AVTransport:1#Play"
        val soapBody = """<?xml version="1.0" encoding="utf-8" standalone="no"?>
<s:Envelope xmlns:s="http://schemas.xmlsoap.org/soap/envelope/" s:encodingStyle="http://schemas.xmlsoap.org/soap/encoding/">
  <s:Body>
    <u:Play xmlns:u="urn:schemas-upnp-org:service:AVTransport:1">
      <InstanceID>0</InstanceID>
      <Speed>1</Speed>
    </u:Play>
  </s:Body>
</s:Envelope>"""
        
        try {
            val url = URL(controlURL)
            val connection = url.openConnection() as HttpURLConnection
            connection.apply {
                requestMethod = "POST"
                setRequestProperty("Content-Type", "text/xml; charset=utf-8")
                setRequestProperty("SOAPAction", "\"$soapAction\"")
                doOutput = true
                connectTimeout = 10000
                readTimeout = 10000
            }
            
            connection.outputStream.use { it.write(soapBody.toByteArray()) }
            
            // Reading the code sends the request and waits for it to finish; the value itself is
            // not used.
            connection.responseCode
            connection.disconnect()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
