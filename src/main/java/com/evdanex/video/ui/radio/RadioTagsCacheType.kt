/*
 * Subclassing Gson's TypeToken keeps List<RadioTag> at runtime for deserialization.
 */
package com.evdanex.video.ui.radio

import com.google.gson.reflect.TypeToken

class RadioTagsCacheType : TypeToken<List<RadioTag>>()
