/*
 * Seeds two favourites into the TV local database, opens the favourites grid, long-presses the
 * first item and confirms the dialog. It then checks that both the grid and the database have lost
 * that item. waitFor alternates main-looper idling with 20 ms sleeps for at most ten seconds and
 * returns silently on timeout, which is why an assertion follows each wait.
 */
package com.evdanex.video.ui.tv

import android.app.AlertDialog
import android.content.DialogInterface
import android.os.Looper
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.evdanex.video.R
import com.evdanex.video.data.local.TvLocalDatabase
import com.evdanex.video.data.model.Vod
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class TvFavoriteActivityTest {

    private fun waitFor(condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10_000
        while (!condition() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    @Test
    fun localFavouritesAreListedAndALongPressRemovesOne() {
        val local = TvLocalDatabase(RuntimeEnvironment.getApplication())
        local.addFavorite(Vod(id = 1, name = "山海", pic = null, remarks = "更新至第2集"))
        local.addFavorite(Vod(id = 2, name = "长河", pic = null, remarks = "完结"))

        val activity = Robolectric.buildActivity(TvFavoriteActivity::class.java).setup().get()
        val grid = activity.findViewById<RecyclerView>(R.id.rv_favorites)
        waitFor { grid.adapter!!.itemCount == 2 }
        assertEquals(2, grid.adapter!!.itemCount)

        // The grid must be laid out before a view holder can be fetched.
        grid.measure(0, 0); grid.layout(0, 0, 1920, 1080)
        // Newest first: 长河 was added last.
        grid.findViewHolderForAdapterPosition(0)!!.itemView.performLongClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()

        waitFor { grid.adapter!!.itemCount == 1 }
        // Only id 1 remains, which shows that position 0 held id 2, the one added last.
        assertEquals(listOf(1), local.getAllFavorites().map { it.vodId })
        assertFalse(local.isFavorite(2))
        // The clear button stays visible while one favourite is left.
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.btn_clear).visibility)
    }
}
