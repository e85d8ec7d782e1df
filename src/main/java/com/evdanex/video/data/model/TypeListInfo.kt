/*
 * Gson-mapped page of categories: a total count and its rows.
 */
package com.evdanex.video.data.model

import com.google.gson.annotations.SerializedName

data class TypeListInfo(
    @SerializedName("total") val total: Int = 0,
    @SerializedName("rows") val rows: List<VodType> = emptyList()
)
