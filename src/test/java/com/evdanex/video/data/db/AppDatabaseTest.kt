/*
 * Exercises the Room DAOs and the repositories built on them against the real AppDatabase, using
 * the Robolectric application's context. Each test opens the database through getDatabase.
 * Afterwards it closes it and clears the singleton field, so no test sees another's rows. The
 * download tests cover inserts and lookups keyed by vod, episode and source. They also check which
 * status codes each recovery or cleanup query selects. The remaining tests check the ordering and
 * replace-on-same-key behaviour of the downloaded-vod, watch-history, favourite, music-task and
 * music-setting tables.
 */
package com.evdanex.video.data.db

import com.evdanex.video.data.db.entity.DownloadStatus
import com.evdanex.video.data.db.entity.DownloadTaskEntity
import com.evdanex.video.data.db.entity.DownloadedVodEntity
import com.evdanex.video.data.db.entity.FavoriteEntity
import com.evdanex.video.data.db.entity.MusicDownloadStatus
import com.evdanex.video.data.db.entity.MusicDownloadTaskEntity
import com.evdanex.video.data.db.entity.WatchHistoryEntity
import com.evdanex.video.data.repository.DownloadRepository
import com.evdanex.video.data.repository.MusicDownloadRepository
import com.evdanex.video.data.repository.MusicSettingsRepository
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AppDatabaseTest {

    /**
     * Assigned in open before every test and closed in close after it.
     */
    private lateinit var db: AppDatabase

    @Before
    fun open() {
        db = AppDatabase.getDatabase(RuntimeEnvironment.getApplication())
    }

    @After
    fun close() {
        db.close()
        // getDatabase keeps one instance per process; each test gets a fresh application and file.
        AppDatabase::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }.set(null, null)
    }

    /**
     * Every row belongs to vod 7. The episode name feeds the URL and the source id feeds the
     * source name, so rows differ only where a test needs them to.
     */
    private fun task(episode: String, status: Int, source: String = "1") = DownloadTaskEntity(
        vodId = 7, vodName = "示例影片", vodPic = null, episodeName = episode,
        episodeUrl = "https://video.example/hls/$episode.m3u8", playSourceId = source,
        playSourceName = "线路$source", status = status
    )

    @Test
    fun downloadTasksRoundTripThroughTheRepository() = runBlocking {
        val repository = DownloadRepository(db.downloadTaskDao())
        val id = db.downloadTaskDao().insert(task("第1集", DownloadStatus.PENDING))
        // The existence check matches vod, episode and source id together, so the same episode on
        // source "2" counts as absent.
        assertTrue(db.downloadTaskDao().isEpisodeExistsWithSource(7, "第1集", "1"))
        assertFalse(db.downloadTaskDao().isEpisodeExistsWithSource(7, "第1集", "2"))

        // Marks the task COMPLETED and stores its local path in one step. That is what makes it
        // count as downloaded for the episode checks below.
        repository.updateCompleted(id, "/data/第1集.mp4")
        val done = db.downloadTaskDao().getById(id)!!
        assertEquals(DownloadStatus.COMPLETED, done.status)
        assertEquals("/data/第1集.mp4", done.localPath)
        assertTrue(db.downloadTaskDao().isEpisodeDownloaded(7, "第1集"))
        assertEquals(1, db.downloadTaskDao().getDownloadedEpisodeCount(7))
        assertEquals(listOf(id), db.downloadTaskDao().getByVodId(7).first().map { it.id })
    }

    @Test
    fun statusCodesSelectRecoveryAndCleanupRows() = runBlocking {
        val dao = db.downloadTaskDao()
        // Inserts one row per status code and maps each status to its row id, so a query's result
        // can be checked by status or id.
        val all = listOf(
            DownloadStatus.PENDING, DownloadStatus.QUEUED, DownloadStatus.DOWNLOADING, DownloadStatus.PAUSED,
            DownloadStatus.COMPLETED, DownloadStatus.FAILED, DownloadStatus.CANCELLED,
            DownloadStatus.WAITING_NETWORK, DownloadStatus.WAITING_WIFI, DownloadStatus.MERGING
        ).associateWith { dao.insert(task("s$it", it)) }

        // Recovery picks only tasks that were queued, running or waiting on the network; paused,
        // pending, merging and ended tasks are left out.
        assertEquals(
            setOf(DownloadStatus.QUEUED, DownloadStatus.DOWNLOADING, DownloadStatus.WAITING_NETWORK, DownloadStatus.WAITING_WIFI),
            dao.getTasksForRecovery().map { it.status }.toSet())
        // Only the MERGING row is treated as stuck.
        assertEquals(listOf(all[DownloadStatus.MERGING]), dao.getStuckMergingTasks().map { it.id })

        dao.deleteCompleted()
        dao.deleteFailed()
        dao.deleteCancelled()
        val left = dao.getAll().first().map { it.status }.toSet()
        assertFalse(DownloadStatus.COMPLETED in left || DownloadStatus.FAILED in left || DownloadStatus.CANCELLED in left)
        // Ten statuses were inserted and the three delete calls each remove one, which leaves
        // seven distinct statuses.
        assertEquals(7, left.size)
    }

    @Test
    fun downloadedVodsAreListedNewestFirst() = runBlocking {
        val dao = db.downloadedVodDao()
        dao.insert(DownloadedVodEntity(vodId = 1, vodName = "旧片", vodPic = null, createTime = 1000))
        dao.insert(DownloadedVodEntity(vodId = 2, vodName = "新片", vodPic = null, createTime = 2000))
        dao.updateEpisodeCount(1, 12)

        // Listed by createTime in descending order, so vod 2 (2000) comes before vod 1 (1000).
        assertEquals(listOf(2, 1), dao.getAll().first().map { it.vodId })
        assertEquals(12, dao.getByVodId(1)!!.episodeCount)
        dao.deleteByVodId(2)
        assertFalse(dao.isVodDownloaded(2))
    }

    @Test
    fun watchHistoryKeepsOneRowPerFilmWhenSavedWithItsId() = runBlocking {
        val dao = db.watchHistoryDao()
        dao.insert(WatchHistoryEntity(vodId = 3, vodName = "甲", vodPic = null, episodeName = "第1集", progress = 5_000, duration = 60_000, lastWatchTime = 10))
        dao.insert(WatchHistoryEntity(vodId = 4, vodName = "乙", vodPic = null, episodeName = "第1集", lastWatchTime = 20))
        // The player saves again with the id it read back, as TvPlayerActivity does.
        val existed = dao.getByVodId(3)!!
        // The copy keeps the row's primary key, so this insert replaces the existing row instead
        // of adding a second one.
        dao.insert(existed.copy(episodeName = "第2集", progress = 1_000, lastWatchTime = 30))

        // Still two rows after three inserts, because the third replaced vod 3's row.
        assertEquals(2, dao.getCount())
        // Ordered by lastWatchTime, newest first: vod 3 was saved again at 30, ahead of vod 4 at
        // 20.
        assertEquals(listOf(3, 4), dao.getAll().first().map { it.vodId })
        assertEquals("第2集", dao.getByVodId(3)!!.episodeName)
        dao.deleteByVodId(3)
        assertNull(dao.getByVodId(3))
    }

    @Test
    fun favoritesAddCheckAndRemove() = runBlocking {
        val dao = db.favoriteDao()
        dao.insert(FavoriteEntity(vodId = 9, vodName = "丙", vodPic = "a.jpg"))
        assertTrue(dao.isFavorite(9))
        assertEquals("丙", dao.getAll().first().single().vodName)
        dao.deleteByVodId(9)
        assertFalse(dao.isFavorite(9))
    }

    @Test
    fun musicTasksCountAsCompletedOnlyAtStatusSix() = runBlocking {
        val dao = db.musicDownloadTaskDao()
        val id = dao.insert(MusicDownloadTaskEntity(
            musicId = "m1", musicName = "歌", artistName = "歌手", albumName = "专辑",
            source = "NETEASE", brType = "标准", status = MusicDownloadStatus.DOWNLOADING, canonicalId = "c1"))
        // A task in DOWNLOADING appears only among active tasks.
        assertTrue(dao.getCompletedTasks().first().isEmpty())
        assertEquals(listOf(id), dao.getActiveTasks().first().map { it.id })

        // Setting the COMPLETED status together with a local path moves the task from the active
        // list to the completed list. It also makes the task findable by its canonical id.
        dao.updateCompleted(id, MusicDownloadStatus.COMPLETED, "/music/歌.mp3")
        assertEquals("/music/歌.mp3", dao.getDownloadedPathByCanonicalId("c1")!!.localPath)
        assertEquals(listOf(id), dao.getCompletedTasks().first().map { it.id })
    }

    @Test
    fun musicTaskStatesByCanonicalIdCountPausedAsActive() = runBlocking {
        val repository = MusicDownloadRepository(db.musicDownloadTaskDao())
        fun song(canonical: String, status: Int) = MusicDownloadTaskEntity(
            musicId = canonical, musicName = "歌", artistName = "歌手", albumName = "专辑",
            source = "KUWO", brType = "标准", status = status, canonicalId = canonical)
        // The paused status here comes from the repository's own constant, not from
        // MusicDownloadStatus.
        val paused = repository.insertTask(song("a", MusicDownloadRepository.STATUS_PAUSED))
        repository.insertTask(song("b", MusicDownloadStatus.FAILED))

        // The active lookup by canonical id includes the paused task.
        assertEquals(listOf(paused), repository.getActiveTasksByCanonicalId("a").map { it.id })
        // The failed task is left out of the active lookup and is found only by the failed-task
        // check.
        assertTrue(repository.getActiveTasksByCanonicalId("b").isEmpty())
        assertTrue(repository.hasFailedTaskByCanonicalId("b"))
        assertFalse(repository.hasFailedTaskByCanonicalId("a"))
    }

    @Test
    fun musicSettingOverwritesItsKey() = runBlocking {
        val repository = MusicSettingsRepository(db.musicSettingsDao())
        repository.setInt("download_concurrent", 2)
        repository.setInt("download_concurrent", 4)
        // The stored 4 is returned, so the default of 1 is used only when the key is absent.
        assertEquals(4, repository.getInt("download_concurrent", 1))
        // The second setInt overwrote the same key, leaving one row.
        assertEquals(1, db.musicSettingsDao().getAll().first().size)
    }
}
