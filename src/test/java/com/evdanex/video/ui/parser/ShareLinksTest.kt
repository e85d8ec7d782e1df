package com.evdanex.video.ui.parser

import com.evdanex.video.ui.parser.engine.PlatformDetector
import com.evdanex.video.ui.parser.engine.VideoParserEngine
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** A share link of each of the nine platforms, as their apps share them, parses against the platforms' stand-in. */
@RunWith(RobolectricTestRunner::class)
class ShareLinksTest {

    @Test
    fun eachPlatformsShareLinkParses() {
        // link → (detected platform, parser's platform name, title)
        val links = mapOf(
            "https://v.douyin.com/iRNBx1A/" to Triple("douyin", "抖音", "江边的晚霞"),
            "https://v.kuaishou.com/KsAbc1" to Triple("kuaishou", "快手", "雨后的竹林"),
            "http://xhslink.com/a/Bc12De" to Triple("xiaohongshu", "小红书", "周末去海边"),
            "https://h5.pipix.com/s/ABC123/" to Triple("pipixia", "皮皮虾", "猫咪跳上了冰箱"),
            "https://h5.pipigx.com/s/pp7Qw" to Triple("ppgx", "皮皮搞笑", "小狗学会了开门"),
            "https://share.xiaochuankeji.cn/hybrid/share/post?pid=260000001" to Triple("zuiyou", "最右", "今天的云像一只鲸鱼"),
            "https://video.weishi.qq.com/WsAbc1" to Triple("weishi", "微视", "小猫睡午觉"),
            "https://b23.tv/AbCdEf1" to Triple("bilibili", "哔哩哔哩", "三分钟学会折纸鹤"),
            "https://m.weibo.cn/status/NdQx7aBcd" to Triple("weibo", "微博", "雪后的故宫"),
        )
        links.forEach { (link, expected) ->
            assertEquals(link, expected.first, PlatformDetector.detect(link))
            val result = VideoParserEngine.parse(link)
            assertTrue("$link: ${result.errorMessage}", result.success)
            assertEquals(link, expected.second, result.platform)
            assertEquals(link, expected.third, result.title)
            assertTrue(link, result.videoUrl.isNotEmpty() || result.images.isNotEmpty())
        }
    }
}
