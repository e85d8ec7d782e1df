/*
 * Subclassing Gson's TypeToken keeps List<RadioStation> at runtime for deserialization.
 */
package com.evdanex.video.ui.radio

import com.google.gson.reflect.TypeToken

class RadioStationsCacheType : TypeToken<List<RadioStation>>()
