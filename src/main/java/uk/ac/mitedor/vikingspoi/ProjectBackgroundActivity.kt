/*
 * Shows the project background page with the same transitions as the about page: it slides in from
 * the right on open and slides back out on back.
 */
package uk.ac.mitedor.vikingspoi

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity

class ProjectBackgroundActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_project_background)
        overridePendingTransition(R.anim.slide_in_right, android.R.anim.fade_out)
    }

    override fun onBackPressed() {
        super.onBackPressed()
        overridePendingTransition(android.R.anim.fade_in, R.anim.slide_out_right)
    }
}
