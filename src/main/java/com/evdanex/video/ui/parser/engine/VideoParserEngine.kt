/*
 * Serves as the entry point for parsing: it detects the platform from the URL, passes the URL to
 * that platform's parser, and logs the start and the outcome.
 */
package com.evdanex.video.ui.parser.engine

import android.util.Log

import com.evdanex.video.ui.parser.platform.BilibiliParser
import com.evdanex.video.ui.parser.platform.DouyinParser
import com.evdanex.video.ui.parser.platform.KuaishouParser
import com.evdanex.video.ui.parser.platform.PipixiaParser
import com.evdanex.video.ui.parser.platform.PpgxParser
import com.evdanex.video.ui.parser.platform.WeiboParser
import com.evdanex.video.ui.parser.platform.WeishiParser
import com.evdanex.video.ui.parser.platform.XiaohongshuParser
import com.evdanex.video.ui.parser.platform.ZuiyouParser

object VideoParserEngine {

    private const val TAG = "VideoParser"

    fun parse(url: String): ParseResult {
        val platform = PlatformDetector.detect(url)
        Log.d(TAG, "开始解析, platform=$platform, url=$url")
        // These keys must match the strings PlatformDetector returns, because a key added there
        // without a branch here falls through to the unsupported-platform failure, which sets only
        // errorMessage.
        val result = when (platform) {
            "douyin" -> DouyinParser.parse(url)
            "kuaishou" -> KuaishouParser.parse(url)
            "xiaohongshu" -> XiaohongshuParser.parse(url)
            "pipixia" -> PipixiaParser.parse(url)
            "ppgx" -> PpgxParser.parse(url)
            "zuiyou" -> ZuiyouParser.parse(url)
            "weishi" -> WeishiParser.parse(url)
            "bilibili" -> BilibiliParser.parse(url)
            "weibo" -> WeiboParser.parse(url)
            else -> ParseResult(success = false, errorMessage = "不支持的平台")
        }
        // Logs success and errorMessage together, so failures from every parser show up under the
        // same tag.
        Log.d(TAG, "解析结束, platform=$platform, success=${result.success}, errorMessage=${result.errorMessage}")
        return result
    }
}
