/*
 * Resolution outcome: either a resolved URL or a failure reason.
 */
package com.evdanex.video.music.api.kw

sealed class KwUrlResolveResult {
    data class Success(val url: String) : KwUrlResolveResult()
    data class Failure(val reason: String) : KwUrlResolveResult()
}
