/*
 * Robolectric tests of the feed's update path: the periodic UpdateWorker driven through
 * WorkManager's test driver, its image download, the forEachParallel helper, and Feed's choice
 * between saved, bundled and downloaded copies. Tests that need the feed host start the local
 * HTTPS server with startServer and stop it in finally, so a failing assertion does not leave it
 * running. Tests without it see the host as unreachable. The saved feed is feed.obj in the app's
 * files directory, which the helpers read back to compare titles.
 */
package uk.ac.mitedor.vikingspoi

import androidx.lifecycle.LiveData
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import java.io.File
import java.io.IOException
import java.io.ObjectOutputStream
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import uk.ac.mitedor.vikingspoi.data.MapData
import uk.ac.mitedor.vikingspoi.util.Feed
import uk.ac.mitedor.vikingspoi.worker.UpdateWorker
import uk.ac.mitedor.vikingspoi.worker.forEachParallel

@RunWith(RobolectricTestRunner::class)
class FeedUpdateTest {
    @get:Rule val folder = TemporaryFolder()
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Both Feed and the update write this file; readSavedFeed reads the same path.
     */
    private val savedFeed = File(app.filesDir, "feed.obj")

    /**
     * Flattens a feed into its site titles in region, cluster, annotation order. The !! operators
     * make a null feed or list throw, which downloadedAndSaved turns into false.
     */
    private fun titles(feed: MapData?) = feed!!.regions!!.flatMap { it.clusters!! }.flatMap { it.annotations!! }.map { it.clusterAnnotationTitle }
    /**
     * This is true only once the LiveData holds the server's feed (York appears only in
     * serverFeed) and feed.obj holds the same titles. Any failure, such as feed.obj being missing
     * or unreadable, counts as false, so waitUntil keeps polling.
     */
    private fun downloadedAndSaved(feed: LiveData<MapData?>) = runCatching { "York" in titles(feed.value) && titles(feed.value) == titles(readSavedFeed()) }.getOrDefault(false)

    /** Runs the periodic update once, as WorkManager would with its network constraint met. */
    private fun runUpdate(): WorkInfo {
        WorkManagerTestInitHelper.initializeTestWorkManager(app)
        val id = UpdateWorker.createOrCheckRequest(app)
        // With the default test executors, setAllConstraintsMet runs the work synchronously on
        // this thread, so the WorkInfo read next already shows the finished or retried attempt.
        WorkManagerTestInitHelper.getTestDriver(app)!!.setAllConstraintsMet(id)
        return WorkManager.getInstance(app).getWorkInfoById(id).get()
    }

    @Test
    fun updateSavesTheFeedAndFetchesOnlyMissingImages() {
        // An image that already exists must not be overwritten. The end of the test checks that
        // its text is still "kept".
        File(app.filesDir, "lindisfarne.png").writeText("kept")
        val server = startServer(folder.root)
        try {
            // A success leaves runAttemptCount at 0; a retry would make it 1, as
            // updateIsRetriedWhenTheFeedCannotBeHad shows.
            assertEquals(0, runUpdate().runAttemptCount)
        } finally {
            server.stop(0)
        }
        // York in place of Jorvik shows that the server's feed, not the bundled one, was saved.
        assertEquals(listOf("Lindisfarne", "Gosforth Cross", "York", "Repton"), titles(readSavedFeed()))
        // york.png exists only on the server, so its size must match the served file. repton.png
        // is in assets, so its size must match the bundled asset.
        assertEquals(File(folder.root, "app-data/vikings-poi/york.png").length(), File(app.filesDir, "york.png").length())
        assertEquals(app.assets.open("repton.png").readBytes().size.toLong(), File(app.filesDir, "repton.png").length())
        assertEquals("kept", File(app.filesDir, "lindisfarne.png").readText())
    }

    @Test
    fun aBrokenImageDownloadLeavesNoFile() {
        val server = startServer(folder.root)
        // The host sends part of the image and the connection drops before the end.
        server.createContext("/app-data/vikings-poi/york.png") { it.sendResponseHeaders(200, 0); it.responseBody.write(ByteArray(10)); it.responseBody.flush(); error("dropped") }
        try {
            // downloadImages is not wrapped in assertThrows, so the dropped connection must not
            // escape it.
            UpdateWorker.downloadImages(app, listOf("https://poi-data.example/app-data/vikings-poi/york.png"))
        } finally {
            server.stop(0)
        }
        // A truncated york.png left behind would be kept by later runs, since existing images are
        // not overwritten.
        assertFalse(File(app.filesDir, "york.png").exists())
    }

    @Test
    fun parallelImageCopiesRethrowTheirFailureAndRunWhileEveryDefaultThreadWaits() {
        // A failure in any element surfaces from the call itself as an IOException.
        assertThrows(IOException::class.java) { listOf(1, 2).forEachParallel { throw IOException() } }
        // MainActivity copies on a Default thread for each feed emission; here as many as that pool has threads.
        val copies = List(maxOf(2, Runtime.getRuntime().availableProcessors())) { GlobalScope.async { listOf(1).forEachParallel { } } }
        // Every copy runs on GlobalScope's Default pool, filling it. If forEachParallel needed a
        // free Default thread of its own, these copies would deadlock, and the 10-second timeout
        // turns that into a failure.
        runBlocking { withTimeout(10_000) { copies.awaitAll() } }
    }

    @Test
    fun updateIsRetriedWhenTheFeedCannotBeHad() {
        // No server is running, so fetching the feed fails. The worker asks for a retry, which
        // puts the work back to ENQUEUED with one attempt counted.
        val work = runUpdate()
        assertEquals(WorkInfo.State.ENQUEUED, work.state)
        assertEquals(1, work.runAttemptCount)
    }

    @Test
    fun feedPostsSavedOrBundledCopyThenTheDownloadAndSavesIt() {
        // First use, no feed host: the bundled feed is posted and saved.
        var feed = Feed(app).getFeed()
        // The test waits for both the posted value and the saved file, since posting and saving
        // are separate steps.
        waitUntil { feed.value != null && savedFeed.exists() }
        // Jorvik rather than York marks this as the bundled feed from assets.
        assertEquals(listOf("Lindisfarne", "Gosforth Cross", "Jorvik", "Repton"), titles(feed.value))
        assertEquals(titles(feed.value), titles(readSavedFeed()))

        // The saved copy comes before the bundled one.
        ObjectOutputStream(savedFeed.outputStream()).use { it.writeObject(MapData(parseFeed(bundledFeed()).regions!!.take(1))) }
        // The saved copy holds only the first region, so seeing just its two titles proves
        // feed.obj was read before the bundled feed.
        feed = Feed(app).getFeed()
        waitUntil { feed.value != null }
        assertEquals(listOf("Lindisfarne", "Gosforth Cross"), titles(feed.value))

        // The download follows and replaces the saved copy.
        val server = startServer(folder.root)
        try {
            feed = Feed(app).getFeed()
            // The saved copy is posted first, so the wait is for a later emission that holds York
            // and also matches feed.obj.
            waitUntil { downloadedAndSaved(feed) }

            // A saved copy that can't be read is replaced by the download.
            savedFeed.writeText("not a feed")
            // feed.obj now holds plain text, which fails to deserialize. The download must still
            // arrive and overwrite it.
            feed = Feed(app).getFeed()
            waitUntil { downloadedAndSaved(feed) }
        } finally {
            server.stop(0)
        }
    }
}
