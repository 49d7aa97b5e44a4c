/*
 * Home screen whose five buttons each open another screen. When the "work" preferences hold no
 * work ID, it first downloads the images the feed lists and watches the update work request,
 * showing an update overlay while that work runs.
 */
package uk.ac.mitedor.vikingspoi

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Observer
import androidx.work.WorkInfo
import androidx.work.WorkManager
import kotlinx.android.synthetic.main.activity_main.*
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import uk.ac.mitedor.vikingspoi.util.Feed
import uk.ac.mitedor.vikingspoi.worker.UpdateWorker

class MainActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        val sharedPreferences = getSharedPreferences("work", Activity.MODE_PRIVATE)
        // An absent key yields "", so a launch with no stored ID takes the branch below.
        val workId = sharedPreferences.getString("workID", "") ?: ""

        // No update work stored yet: fetch images and schedule the update worker
        if (workId == "") {
            // Observed with this activity as lifecycle owner, so each feed emission starts a new
            // download; a null feed passes an empty list.
            Feed(this).getFeed().observe(this, Observer {
                GlobalScope.launch {
                    UpdateWorker.downloadImages(this@MainActivity, it?.getImages() ?: listOf())
                }
            })

            // The returned ID is the request the observer below watches.
            val queueId = UpdateWorker.createOrCheckRequest(this)

            // Only RUNNING and ENQUEUED change the overlay; any other state, such as a finished or
            // failed request, leaves its last visibility.
            WorkManager.getInstance().getWorkInfoByIdLiveData(queueId).observe(this, Observer {
            if (it.state == WorkInfo.State.RUNNING) {
                runOnUiThread {
                    updateBg.visibility = View.VISIBLE
                    updateText.visibility = View.VISIBLE
                }
            } else if (it.state == WorkInfo.State.ENQUEUED) {
                runOnUiThread {
                    updateBg.visibility = View.GONE
                    updateText.visibility = View.GONE
                }
            }
        })

        }

    // Each button starts its screen without finishing this one, so back returns here.
    discoverBtn.setOnClickListener{
            val intent = Intent(this, MapsActivity::class.java)
            startActivity(intent)
        }

        listBtn.setOnClickListener{
            val intent = Intent(this, SitesListActivity::class.java)
            startActivity(intent)
        }

        aboutBtn.setOnClickListener{
            val intent = Intent(this, AboutActivity::class.java)
            startActivity(intent)
        }

        backgroundBtn.setOnClickListener{
            val intent = Intent(this, ProjectBackgroundActivity::class.java)
            startActivity(intent)
        }

        surveyBtn.setOnClickListener{
            val intent = Intent(this, SurveyActivity::class.java)
            startActivity(intent)
        }
    }
}
