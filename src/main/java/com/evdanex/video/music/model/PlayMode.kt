/*
 * Playback order choices: loop whole list, repeat one track, or shuffle.
 */
package com.evdanex.video.music.model

enum class PlayMode {
    LIST_LOOP,
    SINGLE_LOOP,
    SHUFFLE
}
