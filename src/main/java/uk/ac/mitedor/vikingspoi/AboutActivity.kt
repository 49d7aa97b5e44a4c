/*
 * Shows the static about page, sliding in from the right over a fade on open, and sliding back out
 * on back as the previous screen fades in.
 */
package uk.ac.mitedor.vikingspoi

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity

class AboutActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_about)
        overridePendingTransition(R.anim.slide_in_right, android.R.anim.fade_out)
    }

    override fun onBackPressed() {
        super.onBackPressed()
        // This is called after super.onBackPressed() so that it overrides the transition of the
        // finish that the call starts.
        overridePendingTransition(android.R.anim.fade_in, R.anim.slide_out_right)
    }
}
