/*
 * Maps the JSON key is_favorite to a flag that defaults to false.
 */
package com.evdanex.video.data.model

import com.google.gson.annotations.SerializedName

data class FavoriteInfo(
    @SerializedName("is_favorite")
    val isFavorite: Boolean = false
)
