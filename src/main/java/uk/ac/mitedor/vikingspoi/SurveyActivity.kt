/*
 * Collects a yes/no "visited" answer and free text from the survey screen, and packs them into
 * WorkManager input data under the keys "visited" and "text". It enqueues a one-time SurveyWorker
 * job that will not start until a network connection exists, then closes at once. Slide and fade
 * transitions are played on opening and on back.
 */
package uk.ac.mitedor.vikingspoi

import android.os.Bundle
import android.widget.EditText
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import uk.ac.mitedor.vikingspoi.worker.SurveyWorker

class SurveyActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_survey)

        overridePendingTransition(R.anim.slide_in_right, android.R.anim.fade_out)
        findViewById<TextView>(R.id.submitBtn).setOnClickListener {
            val data = Data.Builder()

            // True only when yesBtn is checked; with no button checked, checkedRadioButtonId is
            // -1, so this gives false.
            data.putBoolean("visited", findViewById<RadioGroup>(R.id.visitedGroup).checkedRadioButtonId == findViewById<RadioButton>(R.id.yesBtn).id)

            data.putString("text", findViewById<EditText>(R.id.enhancedText).text.toString())

            val builtData = data.build()

            // The request waits until the device is connected, while the activity finishes without
            // waiting for the worker.
            val constraints =
                Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build()

            val request = OneTimeWorkRequest
                .Builder(SurveyWorker::class.java)
                .setConstraints(constraints)
                .setInputData(builtData)
                .build()
            WorkManager
                .getInstance()
                .enqueue(request)

            finish()
        }
    }

    override fun onBackPressed() {
        super.onBackPressed()
        overridePendingTransition(android.R.anim.fade_in, R.anim.slide_out_right)
    }
}
