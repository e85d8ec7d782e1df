/*
 * Turns a JSON object into a TypeListInfo, reading total and accepting rows either as an array or
 * as an object whose values are categories. Missing or null rows give an empty list, and a row
 * that fails to parse is skipped so the others still load.
 */
package com.evdanex.video.data.model

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import java.lang.reflect.Type

/**
 * 自定义反序列化器，处理 rows 字段为数组或对象的情况
 */
class TypeListInfoDeserializer : JsonDeserializer<TypeListInfo> {
    override fun deserialize(
        json: JsonElement,
        typeOfT: Type,
        context: JsonDeserializationContext
    ): TypeListInfo {
        // asJsonObject throws if the top-level element is not a JSON object.
        val jsonObject = json.asJsonObject
        val total = jsonObject.get("total")?.asInt ?: 0
        
        val rowsElement = jsonObject.get("rows") ?: return TypeListInfo(total, emptyList())
        
        val types = mutableListOf<VodType>()
        
        if (rowsElement.isJsonNull) return TypeListInfo(total, emptyList())
        
        if (rowsElement.isJsonArray) {
            // rows 是数组
            rowsElement.asJsonArray.forEach { element ->
                try {
                    types.add(context.deserialize(element, VodType::class.java))
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        } else if (rowsElement.isJsonObject) {
            // rows 是对象，取其各个值
            rowsElement.asJsonObject.entrySet().forEach { entry ->
                try {
                    // Object keys are dropped; only the values become entries, in the object's
                    // iteration order.
                    types.add(context.deserialize(entry.value, VodType::class.java))
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }
        
        return TypeListInfo(total, types)
    }
}
