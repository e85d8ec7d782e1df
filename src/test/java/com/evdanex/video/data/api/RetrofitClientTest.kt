package com.evdanex.video.data.api

import android.webkit.CookieManager
import com.evdanex.video.data.repository.VodRepository
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Against the video API stand-in (stubs/), which Maven starts before the tests. */
@RunWith(RobolectricTestRunner::class)
class RetrofitClientTest {

    private val api = RetrofitClient.apiService
    private val repository = VodRepository(api)

    @Test
    fun listsFiltersAndLooksUpTheCatalogue() = runBlocking {
        val movies = repository.getVodList(limit = 20, typeId = 1).getOrThrow().rows
        assertEquals(setOf(1, 2, 3, 4), movies.map { it.id }.toSet())

        val filtered = api.getVodListNew(typeId = 2, area = "大陆", year = "2024")
        assertEquals(listOf("长安风云"), filtered.list.map { it.vodName })

        val detail = repository.getVodDetail(5).getOrThrow()
        assertEquals(2, detail.playList?.size)
        assertEquals(listOf("第1集", "第2集", "第3集"), detail.parsePlayUrls().map { it.name })
    }

    @Test
    fun pagingEndsAndMissingVideosFail() = runBlocking {
        val last = api.getVodListNew(limit = 3, page = 4)
        assertEquals(listOf(10, 4), listOf(last.total, last.pageCount))
        assertEquals(1, last.list.size)
        assertTrue(api.getVodListNew(limit = 3, page = 5).list.isEmpty())
        assertTrue(repository.getVodDetail(999).isFailure)
    }

    @Test
    fun signInCookiesFromTheWebViewReachTheApi() = runBlocking {
        assertEquals(1002, api.getUserInfo().code)
        CookieManager.getInstance().setCookie(ApiService.BASE_URL, "user_id=1")
        CookieManager.getInstance().setCookie(ApiService.BASE_URL, "user_check=c0ffee1")
        assertEquals("tester", api.getUserInfo().info?.userName)
    }
}
