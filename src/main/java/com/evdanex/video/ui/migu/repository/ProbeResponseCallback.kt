package com.evdanex.video.ui.migu.repository

import java.io.IOException
import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

/**
 * OkHttp Callback → suspend fun 桥接。
 * 收到响应后判断：
 * - 带非空 Location 头且状态码为 3xx 或 200 → 可用
 * - 其余情况：成功响应且响应体以 #EXTM3U 开头 → 可用
 * - 请求失败或处理异常 → 不可用
 */
class ProbeResponseCallback(
    private val cont: CancellableContinuation<Boolean>
) : Callback {
    override fun onFailure(call: Call, e: IOException) {
        if (cont.isActive) cont.resume(false)
    }

    override fun onResponse(call: Call, response: Response) {
        // Any exception while reading the response counts as not alive. peekBody reads at most 64
        // bytes.
        val alive = try {
            // use closes the response on every path, including when an exception is thrown.
            response.use { r ->
                if (r.header("Location")?.isNotBlank() == true && (r.code in 300..399 || r.code == 200)) {
                    true // 重定向
                } else {
                    // 成功响应且内容为 M3U 播放列表
                    r.isSuccessful && r.peekBody(64).string().trimStart().startsWith("#EXTM3U")
                }
            }
        } catch (e: Exception) {
            false
        }
        // The isActive check skips resuming a continuation that was already cancelled.
        if (cont.isActive) cont.resume(alive)
    }
}
