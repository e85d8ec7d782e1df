/*
 * Null-tolerant single-field readers that never throw, for API answers that may omit or mistype a
 * value.
 */
package com.evdanex.video.ui.novel

import com.google.gson.JsonObject

/** The field as an Int; absent, null, non-numeric or non-primitive gives 0. */
fun safeInt(o: JsonObject, key: String): Int {
    val v = o.get(key) ?: return 0
    if (v.isJsonNull || !v.isJsonPrimitive) return 0
    // When a number parse fails, the text is retried trimmed: " 42 " gives 42 and "abc" gives 0.
    return runCatching { v.asInt }.getOrElse { v.asString.trim().toIntOrNull() ?: 0 }
}

/** The field as text; absent, null or non-primitive gives "". */
fun safeStr(o: JsonObject, key: String): String {
    val v = o.get(key) ?: return ""
    if (v.isJsonNull || !v.isJsonPrimitive) return ""
    return v.asString
}
