/*
 * Lists every site in the feed by title and opens the tapped one in the detail screen. The feed
 * arrives as LiveData. Each emission flattens regions, clusters and annotations into one list,
 * skipping null entries and null lists. It then replaces the list's adapter and click handler
 * together, so a tap's position always indexes the list that the shown titles came from.
 */
package uk.ac.mitedor.vikingspoi

import android.content.Intent
import android.os.Bundle
import android.widget.ArrayAdapter
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Observer
import kotlinx.android.synthetic.main.activity_sites_list.*
import uk.ac.mitedor.vikingspoi.data.Annotation
import uk.ac.mitedor.vikingspoi.util.Feed

class SitesListActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_sites_list)
        overridePendingTransition(R.anim.slide_in_right, android.R.anim.fade_out)

        Feed(this).getFeed().observe(this, Observer {
            // Every annotation of every cluster of every region is one site.
            val sites = ArrayList<Annotation>()
            it?.regions?.filterNotNull()?.forEach { region ->
                region.clusters?.filterNotNull()?.forEach { cluster ->
                    cluster.annotations?.filterNotNull()?.forEach { annotation -> sites.add(annotation) }
                }
            }
            sitesList.adapter = ArrayAdapter(this, android.R.layout.simple_list_item_1, sites.map { site -> site.clusterAnnotationTitle })
            sitesList.setOnItemClickListener { _, _, position, _ ->
                val intent = Intent(this, ShowItemActivity::class.java)
                // The annotation travels as a serialized extra under "point". No "fromMap" extra
                // is set here, so it reads as false.
                intent.putExtra("point", sites[position])
                startActivity(intent)
            }
        })
    }

    override fun onBackPressed() {
        super.onBackPressed()
        overridePendingTransition(android.R.anim.fade_in, R.anim.slide_out_right)
    }
}
