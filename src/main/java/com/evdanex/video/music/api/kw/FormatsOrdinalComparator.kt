/*
 * Orders MusicBrType values by their enum declaration position, earlier entries first.
 */
package com.evdanex.video.music.api.kw

import com.evdanex.video.music.model.MusicBrType

class FormatsOrdinalComparator : Comparator<MusicBrType> {
    override fun compare(o1: MusicBrType, o2: MusicBrType) = compareValues(o1.ordinal, o2.ordinal)

}
