package com.evdanex.video.utils

import com.evdanex.video.ui.novel.stripHtml

/**
 * 接口返回的简介、标题常带 HTML 标签和实体，这里转成纯文本。
 * 去标签的规则与小说模块的 stripHtml 是同一份（块级标签换行、实体解码、多余空行合并）。
 */
object HtmlUtils {

    /** 去掉标签、保留段落换行，用于演员简介等多行文本；null 得到 "" */
    fun stripHtmlKeepLines(html: String?): String = stripHtml(html ?: "")

    /** 去掉标签并把所有空白（含换行）压成一个空格，用于标题等单行文本 */
    fun sanitizeText(text: String): String = stripHtml(text).replace(Regex("\\s+"), " ").trim()
}
