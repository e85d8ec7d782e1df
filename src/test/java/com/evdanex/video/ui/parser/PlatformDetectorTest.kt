/*
 * Checks PlatformDetector.detect against one share link per platform and one unrecognised link. It
 * then calls VideoParserEngine.parse on that unrecognised link, with no activity involved.
 */
package com.evdanex.video.ui.parser

import com.evdanex.video.ui.parser.engine.PlatformDetector
import com.evdanex.video.ui.parser.engine.VideoParserEngine
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PlatformDetectorTest {

    @Test
    fun eachShareLinkGoesToItsPlatform() {
        val links = mapOf(
            "https://v.douyin.com/iAbCdEf/" to "douyin",
            "https://v.kuaishou.com/5xYzAb" to "kuaishou",
            "http://xhslink.com/a/Bc12De" to "xiaohongshu",
            "https://h5.pipix.com/s/ABC123/" to "pipixia",
            "https://h5.pipigx.com/pp/post/123456" to "ppgx",
            "https://share.xiaochuankeji.cn/hybrid/share/post?pid=987" to "zuiyou",
            "https://isee.weishi.qq.com/ws/app-pages/share/index.html?id=abc" to "weishi",
            "https://b23.tv/AbCdEf1" to "bilibili",
            "https://weibo.com/tv/show/1034:4890000000000000" to "weibo",
            "https://video.example/watch/1" to "unknown"
        )
        // The link is the assertion message, so a failure names the link that was misrouted.
        links.forEach { (url, platform) -> assertEquals(url, platform, PlatformDetector.detect(url)) }
    }

    @Test
    fun theFirstMatchingPlatformWinsWhenALinkNamesTwo() {
        // A Weibo page that quotes a Bilibili link is parsed as Bilibili: that branch comes first.
        assertEquals("bilibili", PlatformDetector.detect("https://weibo.com/share?u=https://www.bilibili.com/video/BV1x"))
    }

    @Test
    fun anUnknownLinkFailsWithAMessage() {
        // An unrecognised link returns a failed result rather than throwing. Its message is the
        // one the parser screen shows as a toast.
        val result = VideoParserEngine.parse("https://video.example/watch/1")
        assertFalse(result.success)
        assertEquals("不支持的平台", result.errorMessage)
    }
}
