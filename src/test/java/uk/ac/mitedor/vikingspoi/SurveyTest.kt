/*
 * Robolectric tests of the visitor survey. Submitting queues a SurveyWorker upload that needs a
 * network, and the upload posts the answers to the server or asks for a retry. submit fills in the
 * form and returns the single tagged work, so each test submits once. runUpload then runs that
 * work synchronously through the test driver and returns its new state.
 */
package uk.ac.mitedor.vikingspoi

import android.widget.EditText
import android.widget.RadioButton
import android.widget.TextView
import androidx.work.NetworkType
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import uk.ac.mitedor.vikingspoi.worker.SurveyWorker

@RunWith(RobolectricTestRunner::class)
class SurveyTest {
    @get:Rule val folder = TemporaryFolder()
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Each test gets a test WorkManager before SurveyActivity enqueues any work.
     */
    @Before
    fun initWorkManager() = WorkManagerTestInitHelper.initializeTestWorkManager(app)

    /** Fills in the survey as a visitor would and submits it; returns the queued upload. */
    private fun submit(answer: Int, text: String): WorkInfo {
        val survey = Robolectric.buildActivity(SurveyActivity::class.java).setup().get()
        survey.findViewById<RadioButton>(answer).isChecked = true
        survey.findViewById<EditText>(R.id.enhancedText).setText(text)
        survey.findViewById<TextView>(R.id.submitBtn).performClick()
        assertTrue(survey.isFinishing)
        // single() throws if no upload, or more than one, was queued.
        return WorkManager.getInstance(app).getWorkInfosByTag(SurveyWorker::class.java.name).get().single()
    }

    private fun runUpload(work: WorkInfo): WorkInfo {
        WorkManagerTestInitHelper.getTestDriver(app)!!.setAllConstraintsMet(work.id)
        return WorkManager.getInstance(app).getWorkInfoById(work.id).get()
    }

    @Test
    fun submitQueuesUploadThatWaitsForANetwork() {
        val work = submit(R.id.yesBtn, "Saw the cross")
        assertEquals(WorkInfo.State.ENQUEUED, work.state)
        assertEquals(NetworkType.CONNECTED, work.constraints.requiredNetworkType)
    }

    @Test
    fun uploadPostsTheAnswersToTheSurveyHost() {
        val server = startServer(folder.root)
        try {
            val work = runUpload(submit(R.id.noBtn, "Maps & photos"))
            assertEquals(WorkInfo.State.SUCCEEDED, work.state)
        } finally {
            server.stop(0)
        }
        // The server writes the posted body to survey.txt. Comparing the fields as a set ignores
        // their order.
        val answer = File(folder.root, "survey.txt").readText().trim().split("&").toSet()
        // The body is form-encoded: spaces become + and & becomes %26, so the answer text cannot
        // split the fields.
        assertEquals(setOf("visited=No", "enhanced=Maps+%26+photos"), answer)
    }

    @Test
    fun uploadIsRetriedWhenTheHostCannotBeReached() {
        // No server is running, so the post fails. The work goes back to ENQUEUED with one attempt
        // counted.
        val work = runUpload(submit(R.id.yesBtn, "Lovely"))
        assertEquals(WorkInfo.State.ENQUEUED, work.state)
        assertEquals(1, work.runAttemptCount)
    }
}
