/*
 * Captures List<KwQualityInfo> as a runtime type for Gson deserialization.
 */
package com.evdanex.video.music.api.kw

import com.google.gson.reflect.TypeToken

class QualityListType : TypeToken<List<KwQualityInfo>>()
