/*
 * The subclass keeps List<RadioStation> as a generic type that Gson can read at runtime when
 * deserializing.
 */
package com.evdanex.video.ui.radio

import com.google.gson.reflect.TypeToken

class StationListTypeToken : TypeToken<List<RadioStation>>()
