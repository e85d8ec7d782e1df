/*
 * Pairs a played radio station with the time it was played in milliseconds. The class annotation
 * makes Gson read it through the nested Deserializer.
 */
package com.evdanex.video.ui.radio

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonParseException
import com.google.gson.annotations.JsonAdapter
import java.lang.reflect.Type

/**
 * 一条收听历史：电台与收听时间（毫秒时间戳）
 */
@JsonAdapter(HistoryEntry.Deserializer::class)
data class HistoryEntry(
    val station: RadioStation,
    val timestamp: Long
) {
    /**
     * An object without "station" is not a history entry (the old history format stored plain
     * stations), so reading one throws and RadioHistoryManager migrates the old list instead of
     * getting entries with no station.
     */
    class Deserializer : JsonDeserializer<HistoryEntry> {
        override fun deserialize(json: JsonElement, typeOfT: Type, context: JsonDeserializationContext): HistoryEntry {
            val obj = json.asJsonObject
            val station = obj.get("station")?.takeIf { it.isJsonObject }
                ?: throw JsonParseException("not a history entry")
            // The station object is passed back to Gson's context to build a RadioStation. A
            // missing timestamp field reads as 0.
            return HistoryEntry(
                context.deserialize(station, RadioStation::class.java),
                obj.get("timestamp")?.asLong ?: 0L
            )
        }
    }
}
