/*
 * Robolectric tests of the home screen, MainActivity: its buttons, the first-launch setup and the
 * overlay shown while an update runs. The first launch is observed through its side effects:
 * feed.obj and every bundled image in the files directory, and a work id stored under "workID" in
 * the "work" shared preferences, which workId reads back. MainActivity does its copying in the
 * background, so checks poll with waitUntil rather than asserting straight after setup.
 */
package uk.ac.mitedor.vikingspoi

import android.os.Looper
import android.view.View
import android.widget.Button
import androidx.work.Configuration
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.UUID
import java.util.concurrent.Executors
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import kotlin.concurrent.thread
import uk.ac.mitedor.vikingspoi.util.ImageFunctions
import uk.ac.mitedor.vikingspoi.worker.UpdateWorker

@RunWith(RobolectricTestRunner::class)
class HomeScreenTest {
    @get:Rule val folder = TemporaryFolder()
    private val app = RuntimeEnvironment.getApplication()
    /**
     * These are the local file names of every image the bundled feed refers to. The first launch
     * must copy each one.
     */
    private val bundledImages = parseFeed(bundledFeed()).getImages().map { ImageFunctions.getFilename(it) }

    /**
     * This is null until a first launch has stored an id.
     */
    private fun workId() = app.getSharedPreferences("work", 0).getString("workID", null)

    @Test
    fun eachButtonStartsItsScreen() {
        WorkManagerTestInitHelper.initializeTestWorkManager(app)
        val home = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        mapOf(
            R.id.discoverBtn to ("Discover" to MapsActivity::class.java),
            R.id.listBtn to ("Sites" to SitesListActivity::class.java),
            R.id.aboutBtn to ("About" to AboutActivity::class.java),
            R.id.backgroundBtn to ("Background" to ProjectBackgroundActivity::class.java),
            R.id.surveyBtn to ("Survey" to SurveyActivity::class.java)
        ).forEach { (id, expected) ->
            val button = home.findViewById<Button>(id)
            assertEquals(expected.first, button.text.toString())
            button.performClick()
            // nextStartedActivity takes started intents one at a time, so one click per button
            // keeps each intent paired with its button.
            assertEquals(expected.second.name, shadowOf(home).nextStartedActivity.component!!.className)
        }
    }

    @Test
    fun firstLaunchSavesFeedCopiesImagesAndEnqueuesUpdateOnce() {
        WorkManagerTestInitHelper.initializeTestWorkManager(app)
        Robolectric.buildActivity(MainActivity::class.java).setup()
        waitUntil { File(app.filesDir, "feed.obj").exists() && bundledImages.all { File(app.filesDir, it).exists() } }
        val workManager = WorkManager.getInstance(app)
        assertEquals(WorkInfo.State.ENQUEUED, workManager.getWorkInfoById(UUID.fromString(workId())).get().state)

        // A second launch keeps the stored work and does not run the first-launch branch again.
        val id = workId()
        // If the first-launch branch ran again, it would copy repton.png back.
        File(app.filesDir, "repton.png").delete()
        Robolectric.buildActivity(MainActivity::class.java).setup()
        // This path has nothing to wait for, so the test sleeps and then drains the main looper to
        // give any stray background copy time to appear.
        Thread.sleep(500)
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(File(app.filesDir, "repton.png").exists())
        assertEquals(id, workId())
        // Exactly one work with the worker's tag exists, so relaunching did not enqueue a second
        // update.
        assertEquals(1, workManager.getWorkInfosByTag(UpdateWorker::class.java.name).get().size)
    }

    @Test
    fun updatingOverlayShowsWhileUpdateRuns() {
        val config = Configuration.Builder().setExecutor(Executors.newSingleThreadExecutor()).build()
        // A real single-thread executor with PRESERVE_EXECUTORS runs the worker in the background
        // instead of inside setAllConstraintsMet. That lets the test observe the overlay while the
        // update is still running.
        WorkManagerTestInitHelper.initializeTestWorkManager(app, config, WorkManagerTestInitHelper.ExecutorsMode.PRESERVE_EXECUTORS)
        // A feed host that takes connections and does not answer keeps the update running.
        val slowHost = ServerSocket(443, 50, InetAddress.getByName("127.0.0.1"))
        // A Vector is used because the accept thread adds to it while the test thread iterates
        // over it.
        val connections = java.util.Vector<Socket>()
        // The loop accepts forever on a background thread. accept() throws once slowHost is closed
        // in finally, and runCatching ends the loop quietly.
        thread { runCatching { while (true) connections.add(slowHost.accept()) } }
        try {
            val home = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            val updateBg = home.findViewById<View>(R.id.updateBg)
            val updateText = home.findViewById<View>(R.id.updateText)
            // The overlay is hidden before any update runs.
            assertEquals(View.GONE, updateBg.visibility)
            WorkManagerTestInitHelper.getTestDriver(app)!!.setAllConstraintsMet(UUID.fromString(workId()))
            waitUntil { updateBg.visibility == View.VISIBLE && updateText.visibility == View.VISIBLE }
            // Once the host hangs up, the update waits for its retry and the overlay goes.
            connections.forEach { it.close() }
            waitUntil { updateBg.visibility == View.GONE && updateText.visibility == View.GONE }
        } finally {
            slowHost.close()
        }
    }

    @Test
    fun firstLaunchDownloadsImagesThatAssetsLack() {
        WorkManagerTestInitHelper.initializeTestWorkManager(app)
        val server = startServer(folder.root)
        try {
            Robolectric.buildActivity(MainActivity::class.java).setup()
            // york.png is named only in the server's feed and is missing from assets, so its
            // presence proves it was downloaded. The size check confirms that the whole file
            // arrived.
            waitUntil { File(app.filesDir, "york.png").exists() }
            assertEquals(File(folder.root, "app-data/vikings-poi/york.png").length(), File(app.filesDir, "york.png").length())
        } finally {
            server.stop(0)
        }
    }
}
