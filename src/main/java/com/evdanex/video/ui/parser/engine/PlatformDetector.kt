/*
 * Maps a URL to a platform key by plain substring checks, and VideoParserEngine uses that key to
 * choose a parser.
 */
package com.evdanex.video.ui.parser.engine

object PlatformDetector {
    /**
     * Branches are tested top to bottom and the first match wins, so a URL holding markers of two
     * platforms gets the earlier key; matching is case-sensitive and ignores position, so a marker
     * inside a query string also counts.
     */
    fun detect(url: String): String {
        // Returns "unknown" when no marker appears, which also covers an empty URL.
        return when {
            "douyin.com" in url || "iesdouyin.com" in url || "v.douyin.com" in url -> "douyin"
            "kuaishou.com" in url || "chenzhongtech.com" in url ||
                    "v.kuaishou" in url || "kuaishouapp.com" in url -> "kuaishou"
            "xiaohongshu.com" in url || "xhslink.com" in url || "xhslink.cn" in url ||
                    "xhs.cn" in url -> "xiaohongshu"
            "pipix.com" in url || "pipixia" in url || "h5.pipix.com" in url -> "pipixia"
            "ppgx.com" in url || "pipigao" in url || "h5.pipigao.com" in url ||
                    "neihanshenqi.com" in url || "pipigx.com" in url || "h5.pipigx.com" in url ||
                    "ippzone.com" in url || "h5.ippzone.com" in url -> "ppgx"
            "zuiyou.com" in url || "izuiyou" in url || "h5.zuiyou.com" in url ||
                    "zuiyouxi.cn" in url || "xiaochuankeji.cn" in url ||
                    "share.xiaochuankeji.cn" in url -> "zuiyou"
            "weishi.com" in url || "weishi.qq" in url || "isee.weishi" in url -> "weishi"
            "bilibili.com" in url || "b23.tv" in url || "bili.im" in url -> "bilibili"
            "weibo.com" in url || "weibo.cn" in url -> "weibo"
            else -> "unknown"
        }
    }
}
