/*
 * Cancels the wrapped OkHttp call whenever invoked, whatever the cause.
 */
package com.evdanex.video.ui.migu.repository

import okhttp3.Call

/** 协程取消时取消对应的 OkHttp 请求。 */
internal class CallCancelHandler(private val call: Call) : (Throwable?) -> Unit {
    override fun invoke(cause: Throwable?) {
        call.cancel()
    }
}
