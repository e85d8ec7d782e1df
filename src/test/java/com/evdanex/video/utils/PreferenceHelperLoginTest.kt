/*
 * Runs PreferenceHelper on Robolectric's application to fix two rules: a login needs both a
 * nonzero user id and a login time, and clearUser() ends the login and blanks the name and avatar.
 */
package com.evdanex.video.utils

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class PreferenceHelperLoginTest {

    private val helper = PreferenceHelper(RuntimeEnvironment.getApplication())

    @Test
    fun loggedInNeedsBothAUserIdAndALoginTime() {
        helper.userId = 7
        assertFalse(helper.isLoggedIn())

        helper.loginTime = 1_700_000_000_000L
        assertTrue(helper.isLoggedIn())

        // Zero counts as no user: the login time set above is still stored, yet the check turns
        // false.
        helper.userId = 0
        assertFalse(helper.isLoggedIn())
    }

    @Test
    fun clearUserLogsOutAndDropsTheStoredProfile() {
        helper.userId = 3
        helper.userName = "测试用户"
        helper.userAvatar = "https://media.example/upload/user/3.png"
        helper.loginTime = 1L
        helper.addSearchHistory("三体")

        helper.clearUser()

        assertFalse(helper.isLoggedIn())
        // Cleared fields read back as empty strings, not null.
        assertEquals("", helper.userName)
        assertEquals("", helper.userAvatar)
        // Signing out leaves the search history alone.
        assertEquals(listOf("三体"), helper.getSearchHistory())
    }
}
