/*
 * Checks that MiniProgramAdapter.moveItem takes a tile out and reinserts it at the target index,
 * shifting the tiles in between.
 */
package com.evdanex.video.ui.tools

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MiniProgramAdapterTest {

    /**
     * Builds tiles in the given order, with each string as the tile's id.
     */
    private fun tiles(vararg ids: String) = ids.map { MiniProgram(it, it, 0, "") }.toMutableList()

    @Test
    fun aDragMovesOneTileAndShiftsTheOthers() {
        val adapter = MiniProgramAdapter(tiles("a", "b", "c", "d")) {}
        // Moving a from 0 to 2 gives b c a d. Moving d from 3 to 0 then gives d b c a.
        adapter.moveItem(0, 2)
        assertEquals(listOf("b", "c", "a", "d"), adapter.getItems().map { it.id })
        adapter.moveItem(3, 0)
        assertEquals(listOf("d", "b", "c", "a"), adapter.getItems().map { it.id })
    }
}
