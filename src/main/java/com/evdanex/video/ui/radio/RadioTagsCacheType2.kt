/*
 * Captures the same List<RadioTag> type as RadioTagsCacheType for Gson.
 */
package com.evdanex.video.ui.radio

import com.google.gson.reflect.TypeToken

class RadioTagsCacheType2 : TypeToken<List<RadioTag>>()
