/*
 * Turns the loose strings and JSON of novel API responses into values the UI can use: it
 * normalizes URLs, flattens HTML to plain text, and scans JSON trees for text. requireData chains
 * parseBody and dataOrNull, so an HTTP failure, a missing body and a non-zero business code each
 * become a RuntimeException before any data is returned.
 */
package com.evdanex.video.ui.novel

import com.google.gson.JsonElement
import com.google.gson.JsonObject
import retrofit2.Response

fun normUrl(url: String): String {
    val u = url.trim()
    // Blank input or the literal text null, in any case, gives an empty string rather than a URL.
    if (u.isEmpty() || u.equals("null", ignoreCase = true)) return ""
    if (u.startsWith("//")) return "https:$u"
    if (u.startsWith("http://") || u.startsWith("https://")) return u
    return "https://$u"
}

fun stripHtml(html: String): String {
    if (html.isBlank()) return ""
    // Block tags become newlines before the catch-all tag removal, so paragraph breaks survive.
    // Runs of two or more line breaks then shrink to one blank line, and runs of spaces or tabs to
    // one space.
    return html
        .replace(Regex("<br\\s*/?>", RegexOption.IGNORE_CASE), "\n")
        .replace(Regex("<p[^>]*>", RegexOption.IGNORE_CASE), "\n")
        .replace(Regex("</p>", RegexOption.IGNORE_CASE), "\n")
        .replace(Regex("<div[^>]*>", RegexOption.IGNORE_CASE), "\n")
        .replace(Regex("</div>", RegexOption.IGNORE_CASE), "\n")
        .replace(Regex("<[^>]+>"), "")
        .replace("&nbsp;", " ")
        .replace("&amp;", "&")
        .replace("&lt;", "<")
        .replace("&gt;", ">")
        .replace("&quot;", "\"")
        .replace("&#39;", "'")
        .replace("&ldquo;", "“")
        .replace("&rdquo;", "”")
        .replace(Regex("[\\r\\n]{2,}"), "\n\n")
        .replace(Regex("[ \\t]+", RegexOption.MULTILINE), " ")
        .trim()
}

/** 统一处理：把 HTTP 错误转成统一异常 */
fun parseBody(resp: Response<JsonObject>): JsonObject? {
    // A successful response can still have a null body, which is passed on to the caller.
    if (!resp.isSuccessful) throw RuntimeException("HTTP ${resp.code()}")
    return resp.body()
}

/** data 可能是对象也可能是其他类型，尽量安全取出 */
fun JsonObject.dataOrNull(): JsonObject? = get("data")?.takeIf { !it.isJsonNull && it.isJsonObject }?.asJsonObject

/** 统一校验 Resp{code,message,data} -> data */
fun requireData(resp: Response<JsonObject>, errorHint: String = "请求失败"): JsonObject? {
    // With a null body the caller's hint becomes the exception message, and the same hint stands
    // in when the body's message is blank.
    val body = parseBody(resp) ?: throw RuntimeException(errorHint)
    val code = safeInt(body, "code")
    val msg = safeStr(body, "message").ifBlank { errorHint }
    if (code != 0) throw RuntimeException(msg) // ✅ code!=0 业务失败
    // The result can still be null when code is 0 but data is missing, JSON null, an array or a
    // primitive.
    return body.dataOrNull()
}
fun extractTextArray(root: JsonObject): List<String> {
    val out = ArrayList<String>()

    fun scan(node: JsonElement?, depth: Int) {
        if (node == null || node.isJsonNull) return
        // The depth limit bounds recursion, so text nested more than six levels below the root is
        // never collected.
        if (depth > 6) return

        when {
            node.isJsonArray -> {
                val arr = node.asJsonArray
                // 非空数组且元素全是基本类型：直接收集
                if (arr.size() > 0 && arr.all { !it.isJsonNull && it.isJsonPrimitive }) {
                    arr.forEach {
                        val s = it.asString.trim()
                        if (s.isNotEmpty()) out.add(s)
                    }
                } else {
                    arr.forEach { scan(it, depth + 1) }
                }
            }
            node.isJsonObject -> {
                val o = node.asJsonObject
                for ((k, v) in o.entrySet()) {
                    // 先看当前字段名是否像文本字段
                    if (v.isJsonPrimitive && v.asJsonPrimitive.isString) {
                        val s = v.asString.trim()
                        val key = k.lowercase()
                        // A matching field is collected and not scanned again. Example:
                        // {"list":[{"content":"hi","name":"a"}]} yields only "hi", because the
                        // primitive under "name" falls to the else branch.
                        if ((key.contains("content") || key.contains("text") || key.contains("comment") || key.contains("reply")) &&
                            s.isNotEmpty() && s.length < 2000
                        ) {
                            out.add(s)
                            continue
                        }
                    }
                    scan(v, depth + 1)
                }
            }
            else -> Unit
        }
    }

    scan(root, 0)
    // 去重，保持顺序
    return out.distinct()
}
